/*
 * Runs the file HTTP API end to end: uploads, browsing, reading, editing, deleting, auditing and
 * sharing. Each result is checked through the JSON responses, through raw byte responses, by
 * reading the upload folder on disk, and by running SQL through JdbcTemplate. The helpers build on
 * each other: up sends the multipart form, upId asserts success and returns the new id, info reads
 * metadata as admin, and raw keeps status, headers and bytes. Names built from System.nanoTime
 * keep each test's files apart from other tests and from earlier runs that share the same database
 * and folder.
 */
package top.tqx.demo_1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.fasterxml.jackson.databind.JsonNode;

import top.tqx.demo_1.service.FileService;

/** Issue #6: upload, browse, open, edit, delete, audit and share files. */
class FileApiTest extends ApiTestSupport {

    /**
     * Resolved from file.upload.path, falling back to ./uploads/. The tests join the relative
     * filePath values returned by the API onto it to read stored files straight from disk.
     */
    @Value("${file.upload.path:./uploads/}")
    private String uploadPath;

    /**
     * Inserts question rows and backdates permission expiry in the database, two states these
     * tests never create through HTTP.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Calls uploadStreamFromBackend in the same process, which stores an HTML file without going
     * through the multipart endpoint.
     */
    @Autowired
    private FileService fileService;

    /** Uploads with a unique X-User-Id so the upload rate limit never blocks the test. */
    private JsonNode up(String name, byte[] content, String token, String... fields) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource reports no filename, so Spring would not write one into the part's
        // Content-Disposition. The override sends the exact name under test, including bad names
        // such as "..".
        form.add("file", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        // Extra fields are read as name/value pairs, so ("description", "d1") adds description=d1.
        // An odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // System.nanoTime gives every call a different header value, even when several uploads run
        // back to back.
        headers.set("X-User-Id", "i6-" + System.nanoTime());
        return post("/file/upload", new HttpEntity<>(form, headers), token);
    }

    private long upId(String name, String text, String token, String... fields) {
        // The text is encoded as UTF-8 so that Chinese content matches the UTF-8 bytes other tests
        // compare against.
        JsonNode r = up(name, text.getBytes(StandardCharsets.UTF_8), token, fields);
        // The whole response is the assertion message, so a refused upload shows the server's
        // reason.
        assertTrue(ok(r), r.toString());
        return r.path("data").path("id").asLong();
    }

    private String uniq(String ext) {
        // Gives a name such as "i6-<nanos>.txt". The extension is kept so that each test chooses
        // the file type it uploads.
        return "i6-" + System.nanoTime() + ext;
    }

    private JsonNode info(long id) {
        // Always asked as admin, so owner checks never hide the record from the assertions that
        // read it.
        return get("/file/info/" + id, admin()).path("data");
    }

    /**
     * Unlike get, this keeps the HTTP status, the headers and a byte body. Download and preview
     * return file content, not JSON, so they need it.
     */
    private ResponseEntity<byte[]> raw(String path, String token) {
        HttpHeaders h = new HttpHeaders();
        h.setBearerAuth(token);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(h), byte[].class);
    }

    @Test
    void uploadWritesFileAndRowAndNormalUsersPublicUploadWaitsForAudit() throws Exception {
        String name = uniq(".txt");
        // An admin upload with a description field; the response echoes it back.
        JsonNode r = up(name, "hello".getBytes(StandardCharsets.UTF_8), admin(), "description", "d1");
        assertTrue(ok(r), r.toString());
        JsonNode f = r.path("data");
        assertEquals("d1", f.path("description").asText());
        // An admin's upload is expected to need no audit, so auditStatus is already 1.
        assertEquals(1, f.path("auditStatus").asInt());
        // Joins the returned relative filePath onto uploadPath and checks that the exact bytes
        // were written to disk.
        assertEquals("hello", Files.readString(Paths.get(uploadPath, f.path("filePath").asText())));

        // A normal user's public upload waits for audit with status 0 and is stored under a
        // pending folder.
        JsonNode pending = up(uniq(".txt"), "p".getBytes(), user(), "isPublic", "true").path("data");
        assertEquals(0, pending.path("auditStatus").asInt());
        assertTrue(pending.path("filePath").asText().contains("/pending/"));
        // The same user's private upload skips audit and gets status 1.
        JsonNode priv = up(uniq(".txt"), "p".getBytes(), user(), "isPublic", "false").path("data");
        assertEquals(1, priv.path("auditStatus").asInt());

        // Both a name with a backslash and a bare ".." must be refused with the invalid-filename
        // message, not stored.
        for (String bad : new String[] {"a\\b.txt", ".."}) {
            JsonNode refused = up(bad, "x".getBytes(), admin());
            assertFalse(ok(refused), bad);
            assertTrue(refused.path("message").asText().contains("文件名不合法"), refused.toString());
        }
        // a document of a few MB passes the multipart and size limits
        assertTrue(ok(up(uniq(".pdf"), new byte[3 * 1024 * 1024], admin(), "isPublic", "false")));
    }

    @Test
    void uploadWithAutoVectorizeIndexesTheFile() {
        long id = upId(uniq(".txt"), "Auto vectorized text. It has two sentences.", admin(), "autoVectorize", "true");
        // Polls info until processStatus becomes INDEXED, reading it fresh on each poll because
        // indexing runs after the upload returns.
        await(() -> "INDEXED".equals(info(id).path("processStatus").asText()));
        assertFalse(info(id).path("vectorDbAddress").isNull());
    }

    @Test
    void browseIsScopedByRole() {
        String name = uniq(".txt");
        // A private admin file with a unique name, so the name filter below can match only this
        // record.
        long adminFile = upId(name, "a", admin(), "isPublic", "false");
        long own = upId(uniq(".txt"), "u", user(), "isPublic", "false");

        // Filtering the page by that unique name makes the first record this file.
        JsonNode page = get("/file/page?pageSize=5&fileName=" + name, admin());
        assertEquals(adminFile, page.path("data").path("records").get(0).path("id").asLong());
        assertEquals(name, get("/file/" + adminFile, admin()).path("data").path("fileName").asText());
        // A normal user can open their own private file both by id and through the info endpoint.
        assertTrue(ok(get("/file/" + own, user())));
        assertTrue(ok(get("/file/info/" + own, user())));

        // a normal user cannot open someone else's file, and unknown ids are refused
        assertTrue(get("/file/" + adminFile, user()).path("message").asText().contains("无权限查看此文件"));
        // The info endpoint refuses another user's file.
        assertFalse(ok(get("/file/info/" + adminFile, user())));
        // Id 999999999 is used throughout as an id no row has.
        assertFalse(ok(get("/file/999999999", admin())));
        assertEquals("获取文件信息失败", get("/file/info/999999999", admin()).path("message").asText());
    }

    @Test
    void openDownloadPreviewAndTextGiveTheUploadedBytes() throws Exception {
        // Mixed Chinese and ASCII content shows whether any endpoint re-encodes the bytes.
        long id = upId(uniq(".txt"), "内容 bytes", admin(), "isPublic", "false");
        byte[] expected = "内容 bytes".getBytes(StandardCharsets.UTF_8);
        ResponseEntity<byte[]> dl = raw("/file/download/" + id, admin());
        assertArrayEquals(expected, dl.getBody());
        // Download marks the response as an attachment, while preview returns the same bytes.
        assertTrue(dl.getHeaders().getContentDisposition().isAttachment());
        assertArrayEquals(expected, raw("/file/preview/" + id, admin()).getBody());
        // The text endpoint returns the content as a decoded string.
        assertEquals("内容 bytes", get("/file/text/" + id, admin()).path("data").asText());
        // The content endpoint returns the same bytes as a fixed encoded string rather than raw
        // text.
        assertEquals("5YaF5a65IGJ5dGVz", get("/file/content/" + id, admin()).path("data").asText());

        // an HTML file (as a backend stream upload stores it) previews in a sandbox
        long html = fileService.uploadStreamFromBackend(new ByteArrayInputStream("<p>hi</p>".getBytes()), uniq(".html"), "text/html", 1L, 1L).getId();
        ResponseEntity<byte[]> pv = raw("/file/preview/" + html, admin());
        assertArrayEquals("<p>hi</p>".getBytes(), pv.getBody());
        // The HTML preview carries a Content-Security-Policy of sandbox, so the page is served in
        // a sandbox.
        assertEquals("sandbox", pv.getHeaders().getFirst("Content-Security-Policy"));
    }

    @Test
    void openRefusesNonTextOtherUsersFilesAndUnknownIds() {
        // Built with up rather than upId, so the id is read without asserting success; the body
        // starts with a PDF header.
        long pdf = up(uniq(".pdf"), "%PDF-1.4".getBytes(), admin(), "isPublic", "false").path("data").path("id").asLong();
        // The text endpoint refuses non-text files and points to the preview endpoint.
        assertEquals("该文件不是文本格式，请使用预览接口", get("/file/text/" + pdf, admin()).path("message").asText());

        // The byte endpoints answer another user with HTTP 403, while the JSON endpoints put a
        // message in the body.
        assertEquals(HttpStatus.FORBIDDEN, raw("/file/download/" + pdf, user()).getStatusCode());
        assertEquals(HttpStatus.FORBIDDEN, raw("/file/preview/" + pdf, user()).getStatusCode());
        assertEquals("无权限查看此文件", get("/file/content/" + pdf, user()).path("message").asText());
        // A missing id on download gives HTTP 404.
        assertEquals(HttpStatus.NOT_FOUND, raw("/file/download/999999999", admin()).getStatusCode());
    }

    @Test
    void editChangesMetadataAndMovesTheFileWhenPublicityChanges() throws Exception {
        long id = upId(uniq(".txt"), "edit me", user(), "isPublic", "false");
        String oldPath = info(id).path("filePath").asText();
        // Changing isPublic from 0 to 1 also updates the description and tags in the same request.
        JsonNode r = put("/file/" + id, Map.of("description", "new", "tags", new String[] {"t1"}, "isPublic", 1), user());
        assertTrue(ok(r), r.toString());
        String newPath = r.path("data").path("filePath").asText();
        // The file moves under a public folder.
        assertTrue(newPath.contains("/public/"), newPath);
        assertEquals("edit me", Files.readString(Paths.get(uploadPath, newPath)));
        // The old file is gone, so the move did not leave a copy behind.
        assertFalse(Files.exists(Paths.get(uploadPath, oldPath)));
        assertEquals("new", info(id).path("description").asText());
        assertEquals("t1", info(id).path("tags").get(0).asText());
        // an admin making it private again keeps it under its owner's folder
        String ownerPath = put("/file/" + id, Map.of("isPublic", 0), admin()).path("data").path("filePath").asText();
        // The new path starts with the owner's private prefix even though an admin made the
        // change.
        assertTrue(ownerPath.startsWith("resources/user/user/private/"), ownerPath);
        assertEquals("edit me", Files.readString(Paths.get(uploadPath, ownerPath)));

        // only types 1 and 2 change the audit status, and a normal user edits only own files
        assertEquals("无权限执行此操作", put("/file/" + id, Map.of("auditStatus", 0), user()).path("message").asText());
        assertTrue(ok(put("/file/" + id, Map.of("auditStatus", 0), admin())));
        long adminFile = upId(uniq(".txt"), "a", admin(), "isPublic", "false");
        assertEquals("无权限修改此文件", put("/file/" + adminFile, Map.of("description", "x"), user()).path("message").asText());
        // A missing id is reported as "文件不存在".
        assertEquals("文件不存在", put("/file/999999999", Map.of("description", "x"), admin()).path("message").asText());
    }

    /** Creates a user of the given type and department (null for none) and logs in as that user. */
    private String newUser(int userType, Integer deptId) {
        String name = "i6u" + System.nanoTime();
        // Copied into a HashMap because Map.of rejects null values, and deptId may be null.
        Map<String, Object> body = new HashMap<>(Map.of("username", name, "password", "pw123456", "realName", "R", "userType", userType));
        body.put("deptId", deptId);
        // Users are created by the admin, then the new account logs in to get its token.
        assertTrue(ok(post("/user", body, admin())));
        return login(name, "pw123456");
    }

    @Test
    void deleteSoftDeletesTheFileAndItsQuestionsOnce() {
        // a file with no department opens and deletes for its owner; a department admin is refused
        String owner = newUser(3, null);
        // A user of type 2 in department 1. They still cannot see or delete a file whose owner has
        // no department.
        String deptAdmin = newUser(2, 1);
        // The owner is a type 3 user with no department.
        long id = upId(uniq(".txt"), "del", owner, "isPublic", "false");
        assertTrue(ok(get("/file/" + id, owner)));
        assertEquals("del", get("/file/text/" + id, owner).path("data").asText());
        assertTrue(get("/file/" + id, deptAdmin).path("message").asText().contains("无权限查看此文件"));
        assertEquals("无权限删除此文件", delete("/file/" + id, deptAdmin).path("message").asText());
        // generated questions carry their file's id in document_id and the collection in knowledge_base_path
        String qid = "i6q" + System.nanoTime();
        // Inserts a question row by hand, with the file id as a string in document_id and
        // is_deleted 0, so the delete has exactly one question to cascade to.
        jdbc.update("INSERT INTO question (question_id, document_id, knowledge_base_path, status, is_deleted) VALUES (?, ?, 'public_kb', 'approved', 0)",
                qid, String.valueOf(id));
        long adminFile = upId(uniq(".txt"), "a", admin(), "isPublic", "false");
        // A normal user cannot delete an admin's file.
        assertEquals("无权限删除此文件", delete("/file/" + adminFile, user()).path("message").asText());

        JsonNode r = delete("/file/" + id, owner);
        assertTrue(ok(r), r.toString());
        // deletedQuestionCount counts the one inserted row.
        assertEquals(1, r.path("data").path("deletedQuestionCount").asInt());
        // The question row is kept with is_deleted set to 1, not removed.
        assertEquals(1, jdbc.queryForObject("SELECT is_deleted FROM question WHERE question_id = ?", Integer.class, qid));
        // The file row stays readable through info, with status 0.
        assertEquals(0, info(id).path("status").asInt());
        // A second delete is refused as already soft-deleted rather than counted again.
        assertEquals("文件已被软删除", delete("/file/" + id, owner).path("message").asText());

        // Cascade-delete through the collection endpoint marks processStatus as DELETED, and
        // repeating it gets the same refusal.
        assertTrue(ok(post("/collection/cascade-delete/" + adminFile, null, admin())));
        assertEquals("DELETED", info(adminFile).path("processStatus").asText());
        assertEquals("文件已被软删除", post("/collection/cascade-delete/" + adminFile, null, admin()).path("message").asText());
    }

    @Test
    void auditApprovesIntoPublicKbOrRejectsAndRefusesNormalUsers() {
        // Uploaded without an isPublic field. The pending list below is expected to contain this
        // file.
        long approved = upId(uniq(".txt"), "Approved text. Second sentence.", user());
        long rejected = upId(uniq(".txt"), "rejected", user());
        // Both audit actions are refused for a normal user before any admin acts.
        for (String path : new String[] {"/file/audit/approve/" + approved, "/file/audit/reject/" + rejected}) {
            assertEquals("无权限执行此操作", post(path, null, user()).path("message").asText());
        }
        assertEquals("无权限执行此操作", get("/file/audit/pending", user()).path("message").asText());
        // pageSize 500 lets a single page hold this file even when many earlier pending files
        // remain.
        JsonNode pending = get("/file/audit/pending?pageSize=500", admin()).path("data").path("records");
        // findValues collects every "id" in the tree, so the file is found anywhere in the page.
        assertTrue(pending.findValues("id").stream().anyMatch(n -> n.asLong() == approved));

        // Approval makes the file public and moves it under a public folder. Indexing then runs in
        // the background, and the vector address starts with public_kb/.
        assertTrue(ok(post("/file/audit/approve/" + approved, null, admin())));
        JsonNode f = info(approved);
        assertEquals(1, f.path("isPublic").asInt());
        assertTrue(f.path("filePath").asText().contains("/public/"));
        await(() -> "INDEXED".equals(info(approved).path("processStatus").asText()));
        assertTrue(info(approved).path("vectorDbAddress").asText().startsWith("public_kb/"));

        // Rejection sets auditStatus to 2 and also soft-deletes the file, leaving status 0.
        assertTrue(ok(post("/file/audit/reject/" + rejected, null, admin())));
        assertEquals(2, info(rejected).path("auditStatus").asInt());
        assertEquals(0, info(rejected).path("status").asInt());
        // Failures on approve are prefixed with the approve-failure message before the cause.
        assertEquals("审核通过失败: 文件不存在", post("/file/audit/approve/999999999", null, admin()).path("message").asText());
    }

    @Test
    void shareGrantsListsExpiresAndRevokesPermissions() {
        long fileId = upId(uniq(".txt"), "share", admin(), "isPublic", "false");
        // The user's numeric id is taken from uploadUserId on a file that user uploads, since the
        // test has no other way to learn it.
        long userId = get("/file/" + upId(uniq(".txt"), "u", user(), "isPublic", "false"), user())
                .path("data").path("uploadUserId").asLong();
        // permissionType 1 grants this single user access to the admin's private file.
        Map<String, Object> grant = new HashMap<>(Map.of("fileId", fileId, "userId", userId, "permissionType", 1));
        grant.put("expiredAt", "2030-01-01T00:00:00");
        // Refused before the grant, readable after it, and download is allowed too.
        assertEquals("无权限查看此文件", get("/file/text/" + fileId, user()).path("message").asText());
        assertTrue(ok(post("/file/permission", grant, admin())));
        assertEquals("share", get("/file/text/" + fileId, user()).path("data").asText());
        assertEquals(HttpStatus.OK, raw("/file/download/" + fileId, user()).getStatusCode());
        // A second grant of type 2 goes to department 1 instead of a user.
        assertTrue(ok(post("/file/permission", Map.of("fileId", fileId, "deptId", 1, "permissionType", 2), admin())));

        // The admin sees both grants, while the user sees only one.
        assertEquals(2, get("/file/permission/file/" + fileId, admin()).path("data").size());
        JsonNode mine = get("/file/permission/file/" + fileId, user()).path("data");
        assertEquals(1, mine.size());
        // The grant the user sees is the one expired and revoked below.
        long permId = mine.get(0).path("id").asLong();

        // Moving the expiry to a later time is echoed back exactly by the list endpoint.
        assertTrue(ok(put("/file/permission/" + permId + "/expire", Map.of("expireTime", "2031-02-03T04:05:06"), admin())));
        assertEquals("2031-02-03T04:05:06", get("/file/permission/file/" + fileId, user()).path("data").get(0).path("expiredAt").asText());
        // An expiry time already in the past is refused.
        assertFalse(ok(put("/file/permission/" + permId + "/expire", Map.of("expireTime", "2001-01-01T00:00:00"), admin())));

        assertTrue(ok(delete("/file/permission/" + permId, admin())));
        assertEquals(0, get("/file/permission/file/" + fileId, user()).path("data").size());
        // the department's grant still lets the user in, until it expires
        assertTrue(ok(get("/file/" + fileId, user())));
        // The department grant is backdated in SQL because the API refuses past expiry times, as
        // shown above.
        jdbc.update("UPDATE file_permission SET expired_at = '2001-01-01' WHERE file_id = ? AND dept_id = 1", fileId);
        assertEquals("无权限查看此文件", get("/file/text/" + fileId, user()).path("message").asText());
        // Once the grant has expired, both the JSON and byte endpoints refuse again.
        assertEquals(HttpStatus.FORBIDDEN, raw("/file/download/" + fileId, user()).getStatusCode());
        // Revoking an already revoked permission fails.
        assertFalse(ok(delete("/file/permission/" + permId, admin())));
        // A grant for a missing file fails, as does one with neither userId nor deptId, or one
        // sent with no token.
        assertFalse(ok(post("/file/permission", Map.of("fileId", 999999999, "userId", userId), admin())));
        assertFalse(ok(post("/file/permission", Map.of("fileId", fileId), admin())));
        assertFalse(ok(post("/file/permission", Map.of("fileId", fileId, "userId", userId), null)));
    }
}
