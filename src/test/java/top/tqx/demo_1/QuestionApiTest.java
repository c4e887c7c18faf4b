/*
 * Exercises the question features end to end over HTTP, as an admin and as an ordinary user:
 * generating questions from a vectorized file, refusing bad generation and question input,
 * maintaining and reviewing the bank, counting stock, and building a practice paper. Two tests
 * share one uploaded and vectorized file, created lazily by the first caller and cached in static
 * fields because it is slow to make. The other tests create questions under a fresh knowledge-base
 * path so that their counts and visibility checks see only their own rows. Generation runs
 * asynchronously, so the tests poll with await until the expected pending questions appear.
 */
package top.tqx.demo_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Issue 9: questions generated from a vectorized file, the question bank, review, stock, practice papers. */
class QuestionApiTest extends ApiTestSupport {

    /**
     * Eight short sentences that each name a different tool, so the text splits into several
     * distinct sentences to build questions from. The same text is reused for the file that is
     * never vectorized.
     */
    private static final String TEXT = "Tomcat connector handles HTTP requests. The Kubernetes scheduler assigns pods to nodes. "
            + "Redis stores session tokens in memory. MariaDB keeps the question table durable. "
            + "The Gradle daemon speeds up builds considerably. Nginx terminates TLS connections for clients. "
            + "Prometheus scrapes metrics from exporters periodically. Grafana renders dashboards from stored metrics.\n";

    /**
     * Static because each test method gets a fresh instance; null until generatedFile() has run
     * once in this JVM.
     */
    private static Long generatedFile;
    private static String generatedName;

    /** Letters only, so a role filter on the department id ("1") never matches it by chance. */
    private static String unique(String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        // Each digit of the nanosecond clock becomes a letter ('0' to 'a', '9' to 'j'), so 1203
        // gives "bcad".
        Long.toString(System.nanoTime()).chars().forEach(c -> sb.append((char) (c - '0' + 'a')));
        return sb.toString();
    }

    /** A file uploaded and vectorized once; vectorizing goes on by itself into smart generation. */
    private synchronized long generatedFile() {
        // Whichever shared-file test runs first pays for the upload and vectorizing; later calls
        // return the cached id.
        if (generatedFile == null) {
            generatedName = unique("q9doc_") + ".txt";
            long id = uploadText(generatedName, TEXT);
            vectorize("public_kb", id);
            // Done only when the file reports GENERATED and at least one pending question carries
            // its id, since the status alone could change before the questions are listed.
            await(() -> "GENERATED".equals(fileInfo(id).path("examStatus").asText()) && !pendingOf(id).isEmpty());
            generatedFile = id;
        }
        return generatedFile;
    }

    private JsonNode fileInfo(long fileId) {
        return get("/file/info/" + fileId, admin()).path("data");
    }

    /**
     * Only pending questions are listed, so anything already approved or rejected drops out of
     * this list and out of countOf.
     */
    private List<JsonNode> pendingOf(long fileId) {
        List<JsonNode> list = new ArrayList<>();
        get("/question/pending", admin()).path("data").forEach(q -> {
            // Compared as text so the match holds whether documentId is serialized as a number or
            // a string.
            if (String.valueOf(fileId).equals(q.path("documentId").asText())) {
                list.add(q);
            }
        });
        return list;
    }

    private long countOf(long fileId, int difficulty) {
        return pendingOf(fileId).stream().filter(q -> q.path("difficulty").asInt() == difficulty).count();
    }

    private JsonNode create(String type, int difficulty, String kbPath) {
        JsonNode r = post("/question", Map.of("question_type", type, "difficulty", difficulty,
                "content", Map.of("stem", "stem " + kbPath, "answer", "A"), "knowledge_base_path", kbPath), admin());
        // Fails the calling test at once, so callers can rely on the returned data being a created
        // question.
        assertEquals(200, r.path("code").asInt(), r.toString());
        return r.path("data");
    }

    @Test
    void generatesQuestionsFromVectorizedFile() {
        long id = generatedFile();
        JsonNode r = post("/exam/generate", Map.of("file_id", id, "question_types", Map.of("true_false", 1, "fill_blank", 1),
                "difficulty", 4), admin());
        assertTrue(ok(r), r.toString());
        // One true_false and one fill_blank were asked for at difficulty 4, hence exactly two. The
        // message check waits until the file's process message records the true/false count.
        await(() -> countOf(id, 4) == 2 && fileInfo(id).path("processMessage").asText().contains("判断题: 1道"));
        assertEquals("GENERATED", fileInfo(id).path("examStatus").asText());
        assertTrue(pendingOf(id).stream().allMatch(q -> "public_kb".equals(q.path("knowledgeBasePath").asText())));

        // Without question_types the server chooses the types itself, so only the presence of some
        // difficulty-2 question is checked.
        assertTrue(ok(post("/exam/generate", Map.of("file_id", id, "difficulty", 2), admin())));
        await(() -> countOf(id, 2) > 0);

        // Same generation through the collection endpoint, with parameters in the query string and
        // no body.
        r = post("/collection/public_kb/generate-exam?fileId=" + id + "&questionTypes=single_choice&difficulty=5", null, admin());
        assertTrue(ok(r), r.toString());
        await(() -> countOf(id, 5) > 0);

        // the file's questions are found through document_id: by name, in the stock, and no stem twice
        JsonNode all = get("/question/list?limit=1000&documentName=" + generatedName, admin()).path("data");
        assertFalse(all.isEmpty());
        assertTrue(all.findValuesAsText("documentId").stream().allMatch(String.valueOf(id)::equals));
        List<String> stems = all.findValues("content").stream().map(c -> c.path("stem").asText()).toList();
        assertEquals(stems.size(), stems.stream().distinct().count(), stems.toString());
        assertEquals(all.size(), post("/question/stats", Map.of("file_ids", List.of(id)), admin()).path("data").path("total_count").asInt());
        // An id with no file must count zero rather than fall back to all questions.
        assertEquals(0, post("/question/stats", Map.of("file_ids", List.of(999999999)), admin()).path("data").path("total_count").asInt());
        assertEquals(0, get("/question/list?documentName=no_such_file" + System.nanoTime(), admin()).path("data").size());

        // answers to them show the file's name
        String tf = all.findParents("questionType").stream().filter(n -> "true_false".equals(n.path("questionType").asText()))
                .findFirst().orElseThrow().path("questionId").asText();
        // The expected answer is true and the student answer false, so this answer can be fed to
        // the wrong-question redo below. The unique session id keeps runs apart.
        JsonNode graded = post("/exam/grade", Map.of("answer_type", "practice", "session_id", unique("q9s_"), "answers", List.of(Map.of(
                "question_id", tf, "question_type", "true_false", "content", Map.of("stem", "s", "answer", true),
                "student_answer", false, "max_score", 2))), user());
        JsonNode answers = post("/exam/answers/query", Map.of("paper_id", graded.path("data").path("paper_id").asText()), user());
        // Checks the file name on the first answer of the first group; the paper holds only the
        // one answer graded above.
        assertEquals(generatedName, answers.path("data").path("groups").get(0).path("answers").get(0).path("document_name").asText(), answers.toString());
        long answerId = answers.path("data").path("groups").get(0).path("answers").get(0).path("answer_id").asLong();
        JsonNode redo = post("/wrong-questions/redo", Map.of("answer_ids", List.of(answerId)), user());
        assertEquals(generatedName, redo.path("data").path("questions").get(0).path("document_name").asText(), redo.toString());
    }

    @Test
    void refusesGenerationWithoutFileTooManyOrNotVectorized() {
        // No file_id, so validation rejects the request before anything else is checked.
        JsonNode r = post("/exam/generate", Map.of("difficulty", 3), admin());
        assertEquals(400, r.path("code").asInt());
        assertEquals("参数验证失败", r.path("message").asText());
        // 15 + 6 = 21 questions exceeds the cap of 20. The limit error is expected even though
        // file 1 is arbitrary.
        r = post("/exam/generate", Map.of("file_id", 1, "question_types", Map.of("single_choice", 15, "true_false", 6)), admin());
        assertEquals("总题数不能超过20道", r.path("data").path("errorDetail").asText());

        // Uploaded but never vectorized, so both generation endpoints must refuse it.
        long raw = uploadText(unique("q9raw_") + ".txt", TEXT);
        r = post("/exam/generate", Map.of("file_id", raw, "question_types", Map.of("single_choice", 1)), admin());
        assertEquals(400, r.path("code").asInt());
        assertEquals("NOT_VECTORIZED", r.path("data").path("fileMatchStatus").asText());
        r = post("/collection/public_kb/generate-exam?fileId=" + raw, null, admin());
        assertEquals("文件未完成向量化，请先进行向量化处理", r.path("message").asText());
        // The refusals must not have created any questions for the file.
        assertTrue(pendingOf(raw).isEmpty());
    }

    @Test
    void maintainsQuestionBank() {
        // A fresh letters-only path is neither public, personal nor the user's department, which
        // the scoping check below relies on.
        String kb = unique("q9bank_");
        JsonNode q = create("single_choice", 2, kb);
        long id = q.path("id").asLong();
        assertEquals("pending", q.path("status").asText());
        assertEquals(kb, get("/question/" + id, admin()).path("data").path("knowledgeBasePath").asText());
        assertTrue(ok(get("/question/page?pageNum=1&pageSize=5&questionType=single_choice&status=pending", admin())));

        // Updates use the string questionId while reads use the numeric id; both must address the
        // same row.
        JsonNode u = put("/question/" + q.path("questionId").asText(), Map.of("difficulty", 4, "score", 3), admin());
        assertEquals(4, u.path("data").path("difficulty").asInt());
        assertEquals(4, get("/question/" + id, admin()).path("data").path("difficulty").asInt());

        // role scoping: a path that is neither public, personal nor the user's department is the admin's only
        String path = "/question/list?difficulty=4&limit=100000";
        assertTrue(get(path, admin()).path("data").findValuesAsText("knowledgeBasePath").contains(kb));
        JsonNode userList = get(path, user());
        assertTrue(ok(userList));
        assertFalse(userList.path("data").findValuesAsText("knowledgeBasePath").contains(kb));

        long a = create("true_false", 1, kb).path("id").asLong();
        long b = create("fill_blank", 1, kb).path("id").asLong();
        // The batch delete returns how many rows it removed: two here.
        assertEquals(2, delete("/question/batch?ids=" + a + "," + b, admin()).path("data").asInt());
        assertTrue(ok(delete("/question/" + id, admin())));
        for (long gone : new long[] {id, a, b}) {
            // Every deleted id, single or batch, must now be not found.
            assertEquals(404, get("/question/" + gone, admin()).path("code").asInt());
        }
    }

    @Test
    void refusesBadQuestionInput() {
        // Difficulty 9 is outside the allowed range of 1 to 5.
        JsonNode r = post("/question", Map.of("question_type", "single_choice", "difficulty", 9, "content", Map.of("stem", "x")), admin());
        assertEquals("难度等级必须在1-5之间", r.path("message").asText());
        r = post("/question", Map.of("question_type", "", "difficulty", 2, "content", Map.of("stem", "x")), admin());
        assertEquals("题目类型不能为空", r.path("message").asText());
        // A non-numeric id in the batch list must give 400 rather than a partial delete.
        r = delete("/question/batch?ids=a", admin());
        assertEquals(400, r.path("code").asInt());
    }

    @Test
    void reviewsGeneratedQuestions() {
        List<JsonNode> pending = pendingOf(generatedFile());
        // Needs at least two pending questions from the shared file; any already reviewed no
        // longer count.
        assertTrue(pending.size() >= 2);
        String first = pending.get(0).path("questionId").asText();
        String second = pending.get(1).path("questionId").asText();
        long firstId = pending.get(0).path("id").asLong();

        // "ok" is not a valid review status, so the call must be refused.
        assertEquals(400, put("/question/review/" + first + "?status=ok", null, admin()).path("code").asInt());
        assertTrue(ok(put("/question/review/" + first + "?status=approved&reviewerComment=fine", null, admin())));
        assertTrue(ok(put("/question/review/" + second + "?status=rejected", null, admin())));
        JsonNode q = get("/question/" + firstId, admin()).path("data");
        assertEquals("approved", q.path("status").asText());
        assertEquals("fine", q.path("reviewerComment").asText());
        // Reads the static field directly; it was set by the generatedFile() call at the start of
        // this test.
        List<String> still = pendingOf(generatedFile).stream().map(p -> p.path("questionId").asText()).toList();
        assertFalse(still.contains(first) || still.contains(second));
    }

    @Test
    void countsQuestionStock() {
        // A fresh path makes the totals below depend only on the three questions created here.
        String kb = unique("q9stock_");
        create("single_choice", 3, kb);
        create("single_choice", 3, kb);
        String tf = create("true_false", 3, kb).path("questionId").asText();
        // Only the true_false question is approved; the two single_choice questions stay pending.
        put("/question/review/" + tf + "?status=approved", null, admin());

        JsonNode s = post("/question/stats", Map.of("collection", kb), admin()).path("data");
        assertEquals(3, s.path("total_count").asInt());
        assertEquals(2, s.path("single_choice_count").asInt());
        assertEquals(1, s.path("true_false_count").asInt());
        // Both filters together leave just the approved true_false question.
        s = post("/question/stats", Map.of("collection", kb, "status", "approved", "question_types", List.of("true_false")), admin()).path("data");
        assertEquals(1, s.path("total_count").asInt());
        assertEquals(1, s.path("true_false_count").asInt());
        // A type that was not requested may be left out or returned as null; either is accepted.
        assertTrue(s.path("single_choice_count").isMissingNode() || s.path("single_choice_count").isNull());
    }

    @Test
    void generatesPracticePaperWithWarningWhenShort() {
        String kb = unique("q9paper_");
        String qid = create("single_choice", 3, kb).path("questionId").asText();
        put("/question/review/" + qid + "?status=approved", null, admin());

        // Asking for 100000 subjective questions makes the paper come up short, so a warning must
        // be returned while the call still succeeds.
        JsonNode r = post("/exam/paper/generate", Map.of("single_choice_count", 1, "subjective_count", 100000), user());
        assertTrue(ok(r), r.toString());
        JsonNode paper = r.path("data");
        assertFalse(paper.path("paper_id").asText().isEmpty());
        assertTrue(paper.path("question_count").asInt() >= 1);
        assertEquals("single_choice", paper.path("questions").get(0).path("question_type").asText());
        assertTrue(paper.path("warnings").path("subjective").asText().contains("数量不足"));
    }
}
