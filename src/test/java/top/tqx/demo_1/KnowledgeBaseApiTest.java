/*
 * Runs the knowledge base endpoints: collections, vectorizing files into them, documents, chunks,
 * search and routing. Results are checked through the application's API and also by reading the
 * chunk service directly through stub. PER_CLASS keeps one instance, so tag, coll, fileA and fileB
 * are shared by every test. collection() creates the shared collection and vectorizes two files on
 * its first call, and later calls reuse it in whatever order tests run. dropCollections removes it
 * after all tests, and tests that make their own collections delete them themselves.
 */
package top.tqx.demo_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import com.fasterxml.jackson.databind.JsonNode;

/** Knowledge bases (J15-J20, J22, J23): collections, vectorizing, documents, chunks, search, routing. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KnowledgeBaseApiTest extends ApiTestSupport {

    /**
     * The nanoTime tag goes into names and content, so searches and chunk scans match only this
     * run's data.
     */
    private final String tag = "kb" + System.nanoTime();
    private final String coll = "i7_" + tag;
    /**
     * fileA left at 0 means the shared collection is not built yet.
     */
    private long fileA;
    private long fileB;

    /** One collection holding two vectorized files whose names have Chinese characters and spaces. */
    private String collection() {
        // Guarding on fileA makes setup happen once, whichever test first needs the collection.
        if (fileA == 0) {
            assertTrue(ok(post("/collection?name=" + coll + "&departmentId=1", null, admin())));
            // fileA repeats the query word and holds the phrase the retrieval test expects to come
            // first.
            fileA = uploadText("退货 政策" + tag + ".txt", "退货政策 七天内无理由退货 " + tag + " 退货 退货");
            fileB = uploadText("售后 说明" + tag + ".txt", "售后说明 退货需要保留发票 " + tag);
            vectorize(coll, fileA);
            vectorize(coll, fileB);
        }
        return coll;
    }

    @AfterAll
    void dropCollections() {
        // Skipped when no test called collection(), since then nothing was created.
        if (fileA != 0) {
            delete("/collection/" + coll, admin());
        }
    }

    private JsonNode stub(String path) {
        try {
            // Reads the chunk service on local port 5001 directly, bypassing the application, and
            // parses the body as JSON.
            return JSON.readTree(rest.getForObject("http://127.0.0.1:5001" + path, String.class));
        } catch (Exception e) {
            // Any failure is rethrown as AssertionError, so callers need not handle checked
            // exceptions and the test fails.
            throw new AssertionError(e);
        }
    }

    private boolean stubHasChunk(String collection, String text) {
        // limit=10000 lets one page hold every chunk; the match is a plain substring search over
        // the JSON text.
        return stub("/collections/" + collection + "/chunks?limit=10000").toString().contains(text);
    }

    @Test
    void browseCollectionsRoleScoped() {
        String personal = "i7p_" + System.nanoTime();
        // Created without departmentId, so ownerType is personal.
        JsonNode created = post("/collection?name=" + personal, null, admin());
        assertEquals("personal", created.path("data").path("ownerType").asText());
        // finally deletes the collection even if an assertion fails.
        try {
            assertTrue(get("/collection", admin()).path("data").toString().contains(personal));
            JsonNode page = get("/collection-access/page?pageNum=1&pageSize=5&name=" + personal, admin());
            long id = page.path("data").path("records").get(0).path("id").asLong();
            assertEquals(personal, get("/collection-access/" + id, admin()).path("data").path("name").asText());
            assertTrue(get("/collection-access/accessible", admin()).toString().contains(personal));
            // A normal user neither lists, pages nor opens an admin's personal collection.
            assertFalse(get("/collection-access/accessible", user()).toString().contains(personal));
            assertEquals(0, get("/collection-access/page?name=" + personal, user()).path("data").path("total").asInt());
            assertEquals("无权访问该知识库", get("/collection-access/" + id, user()).path("message").asText());
            assertEquals("知识库不存在", get("/collection-access/999999999", admin()).path("message").asText());
        } finally {
            delete("/collection/" + personal, admin());
        }
    }

    @Test
    void personalCollectionMovedIntoADepartmentOpensToItsMembers() {
        String name = "i20d_" + System.nanoTime();
        assertTrue(ok(post("/collection?name=" + name, null, admin())));
        try {
            // Assigning a department by name turns ownerType into department. After that, the
            // department's members see it, including the user here.
            assertEquals("department", put("/collection/" + name + "?department=总公司", null, admin()).path("data").path("ownerType").asText());
            assertTrue(get("/collection-access/accessible", user()).toString().contains(name));
            assertEquals(1, get("/collection-access/page?name=" + name, user()).path("data").path("total").asInt());
        } finally {
            delete("/collection/" + name, admin());
        }
    }

    @Test
    void createEditDeleteCollectionReachTheStandIn() {
        String name = "i7e_" + System.nanoTime();
        assertTrue(ok(post("/collection?name=" + name + "&displayName=测试库&departmentId=1", null, admin())));
        // The displayName parameter reaches the service as display_name.
        assertTrue(stub("/collections").toString().contains("\"display_name\":\"测试库\""));
        JsonNode edited = put("/collection/" + name + "?description=新描述", null, admin());
        assertEquals("新描述", edited.path("data").path("description").asText());
        assertTrue(stub("/collections").toString().contains("新描述"));
        assertTrue(ok(delete("/collection/" + name, admin())));
        // After deletion the collection is gone from both the service and the application's list.
        assertFalse(stub("/collections").toString().contains(name));
        assertFalse(get("/collection", admin()).toString().contains(name));
    }

    @Test
    void collectionRefusals() {
        assertEquals("向量库名称不能为空", post("/collection?name=", null, admin()).path("message").asText());
        String name = collection();
        // A duplicate name is refused, as is an edit with no parameters.
        assertTrue(post("/collection?name=" + name, null, admin()).path("message").asText().contains("向量库已存在"));
        assertEquals("至少需要提供一个修改参数", put("/collection/" + name, null, admin()).path("message").asText());
    }

    @Test
    void vectorizeIntoACollection() {
        String name = collection();
        // Chunk metadata keeps the original file name, spaces and Chinese included, as source.
        assertTrue(stubHasChunk(name, "\"source\":\"退货 政策" + tag + ".txt\""));
        JsonNode docs = get("/collection/" + name + "/documents", admin()).path("data");
        // Exactly two documents, one per file vectorized during setup.
        assertEquals(2, docs.size());
        assertTrue(docs.toString().contains("\"fileId\":" + fileA));
        assertEquals("文件不存在", post("/collection/" + name + "/vectorize?fileId=999999999", null, admin()).path("message").asText());
    }

    @Test
    void smartAndBatchVectorize() {
        long one = uploadText("智能 " + tag + ".txt", "smart " + tag);
        long two = uploadText("批量 " + tag + ".txt", "batch " + tag);
        JsonNode smart = post("/collection/vectorize/smart?fileId=" + one, null, admin()).path("data");
        // The batch holds one real id and one missing id. The missing id is listed in failedFiles
        // while the other is still submitted.
        JsonNode batch = post("/collection/vectorize/batch/smart?fileIds=" + two + ",999999999", null, admin()).path("data");
        assertEquals(1, batch.path("submittedCount").asInt());
        assertEquals(999999999L, batch.path("failedFiles").get(0).path("fileId").asLong());
        assertEquals("文件不存在", post("/collection/vectorize/smart?fileId=999999999", null, admin()).path("message").asText());
        for (long id : List.of(one, two)) {
            // Waits for both to be indexed, because smart vectorizing finishes after the response.
            await(() -> "INDEXED".equals(get("/file/info/" + id, admin()).path("data").path("processStatus").asText()));
        }
        String target = smart.path("collection").asText();
        // The batch file lands in the collection smart vectorizing picked for the first file.
        assertTrue(stubHasChunk(target, "批量 " + tag + ".txt"));
        for (long id : List.of(one, two)) {
            // Devectorizing removes this test's chunks from that collection afterwards.
            assertTrue(ok(post("/collection/" + target + "/devectorize?fileId=" + id, null, admin())));
        }
    }

    @Test
    void devectorizeRemovesChunksAndRefusesAFileWithoutVectors() {
        String name = collection();
        long id = uploadText("去向量 " + tag + ".txt", "devector " + tag + "x");
        // Devectorizing a file that was never vectorized is refused.
        assertEquals("文件没有向量化数据", post("/collection/" + name + "/devectorize?fileId=" + id, null, admin()).path("message").asText());
        vectorize(name, id);
        assertTrue(stubHasChunk(name, "devector " + tag + "x"));
        assertTrue(ok(post("/collection/" + name + "/devectorize?fileId=" + id, null, admin())));
        assertFalse(stubHasChunk(name, "devector " + tag + "x"));
        // After devectorizing, the file's status returns to PENDING and a second devectorize is
        // refused again.
        assertEquals("PENDING", get("/file/info/" + id, admin()).path("data").path("processStatus").asText());
        assertEquals("文件没有向量化数据", post("/collection/" + name + "/devectorize?fileId=" + id, null, admin()).path("message").asText());
    }

    @Test
    void manageDocuments() {
        String name = collection();
        String doc = "售后 说明" + tag + ".txt";
        String base = "/collection/" + name + "/documents/" + doc;
        // Deprecating hides the document from the listing, and restoring brings it back.
        assertTrue(post(base + "/deprecate?reason=过期", null, admin()).path("data").path("deprecated").asBoolean());
        assertFalse(get("/collection/" + name + "/documents", admin()).toString().contains(doc));
        assertTrue(post(base + "/restore", null, admin()).path("data").path("versions").isMissingNode());
        assertTrue(get("/collection/" + name + "/documents", admin()).toString().contains(doc));
        // The version history lists the newest action first.
        JsonNode versions = get(base + "/versions", admin()).path("data").path("versions");
        assertEquals("restore", versions.get(0).path("action").asText());
        assertEquals("deprecate", versions.get(1).path("action").asText());
        long id = uploadText("删除 文档" + tag + ".txt", "to delete " + tag + "y");
        vectorize(name, id);
        // Deleting a document takes its name and fileId, and also removes its chunks from the
        // service.
        assertTrue(ok(delete("/collection/" + name + "/documents/删除 文档" + tag + ".txt?fileId=" + id, admin())));
        assertFalse(stubHasChunk(name, "to delete " + tag + "y"));
        assertFalse(get("/collection/" + name + "/documents", admin()).toString().contains("删除 文档" + tag));
    }

    @Test
    void curateChunks() {
        String name = collection();
        // At least two chunks, one from each vectorized file.
        assertTrue(get("/collection/" + name + "/chunks", admin()).path("data").path("total").asInt() >= 2);
        JsonNode docChunks = get("/collection/" + name + "/documents/退货 政策" + tag + ".txt/chunks", admin());
        assertTrue(docChunks.path("data").path("chunks").get(0).path("content").asText().contains(tag));
        // chunk_id is the id the service returns; it is used for the edit and delete below.
        String chunkId = post("/collection/" + name + "/chunks?content=手工切片" + tag + "&section=S1", null, admin())
                .path("data").path("chunk_id").asText();
        assertTrue(ok(put("/collection/" + name + "/chunks/" + chunkId + "?content=改过的切片" + tag, null, admin())));
        assertTrue(stubHasChunk(name, "改过的切片" + tag));
        assertTrue(ok(delete("/collection/" + name + "/chunks/" + chunkId, admin())));
        assertFalse(stubHasChunk(name, "改过的切片" + tag));
        assertEquals("切片内容不能为空", post("/collection/" + name + "/chunks?content=", null, admin()).path("message").asText());
        // An edit with neither content nor section is refused.
        assertEquals("至少需要提供内容或章节信息", put("/collection/" + name + "/chunks/" + chunkId, null, admin()).path("message").asText());
    }

    @Test
    void retrievalTestAnswersBothFilesBestFirst() {
        String name = collection();
        // top_k is 5, yet only two results carry the tag.
        JsonNode found = post("/search", Map.of("query", "退货 " + tag, "top_k", 5, "collections", List.of(name)), admin());
        assertTrue(found.path("success").asBoolean());
        assertEquals(2, found.path("contexts").size());
        assertTrue(found.path("contexts").get(0).asText().contains("七天内无理由退货"));
        // Scores come best first.
        assertTrue(found.path("scores").get(0).asDouble() >= found.path("scores").get(1).asDouble());
        // Without a collections list, the search covers every accessible collection, including
        // this one.
        JsonNode accessible = post("/search", Map.of("query", "退货 " + tag, "top_k", 5), admin());
        assertTrue(accessible.path("metadatas").toString().contains(name));
    }

    @Test
    void failedRetrievalIsNotShownAsEmptySuccess() {
        // the stand-in answers 500 to a negative top_k
        JsonNode failed = post("/search", Map.of("query", "退货 " + tag, "top_k", -1), admin());
        // The failure must come back as success false, not as an empty successful result.
        assertFalse(failed.path("success").asBoolean(), failed.toString());
    }

    @Test
    void routeAQuery() {
        String name = collection();
        JsonNode routed = post("/kb-route", Map.of("query", "退货 " + tag), admin());
        assertTrue(routed.path("success").asBoolean());
        // The query is routed to this collection first, with intent knowledge_query.
        assertEquals(name, routed.path("targetCollections").get(0).asText());
        assertEquals("knowledge_query", routed.path("intent").asText());
    }
}
