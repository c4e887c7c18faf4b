/*
 * Drives the exam endpoints end to end as the fixed admin and user accounts: the admin creates and
 * approves questions, builds papers and publishes them to the user, and the user starts, answers
 * and is graded. Grading results then feed answer history, wrong-question lists, bookmarks, redo,
 * CSV export and integrity checks. Static fields hold two questions and one practice grading,
 * created lazily on first use so tests in any order share them. Other tests write to the same
 * database, so several checks look for a contained id or compare counts rather than expecting
 * exact totals, and titles, stems and session ids carry a nanoTime suffix to stay distinct.
 */
package top.tqx.demo_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Exams (J36-J45): practice and formal exams graded by the stand-in, records, wrong questions, integrity checks. */
class ExamApiTest extends ApiTestSupport {

    /**
     * Question ids, null until questions runs; static because JUnit builds a new instance for each
     * test method.
     */
    private static String single;
    private static String truth;
    /**
     * The whole reply of the one practice grading, kept so every test that needs it reuses the
     * same paper and answers.
     */
    private static JsonNode practice;
    /**
     * Fixed once per class load; the session query expects exactly the two answers graded under
     * it.
     */
    private static final String SESSION = "exam_" + System.nanoTime();

    /** Two approved questions of this class: a single choice (answer A, 2 points) and a true/false (answer true, 1 point, with an explanation). */
    private void questions() {
        // Both ids are set together, so checking one is enough.
        if (single == null) {
            single = question("single_choice", Map.of("stem", "exam " + System.nanoTime() + "?", "data", Map.of("options", List.of("A. x", "B. y")), "answer", "A"), 2);
            truth = question("true_false", Map.of("stem", "exam " + System.nanoTime() + "?", "answer", true, "explanation", "as generated questions carry"), 1);
        }
    }

    private String question(String type, Map<String, Object> content, int score) {
        // The question endpoint takes snake_case keys, while the answer comes back under the
        // camelCase questionId.
        JsonNode created = post("/question", Map.of("question_type", type, "difficulty", 2, "content", content, "score", score), admin());
        String id = created.path("data").path("questionId").asText();
        // Approval goes through the review endpoint with the status in the query; the creation
        // reply is the failure message so a bad create shows up here.
        assertTrue(ok(put("/question/review/" + id + "?status=approved", null, admin())), created.toString());
        return id;
    }

    private Map<String, Object> answer(String id, String type, Object expected, Object given) {
        // Each grading entry carries its own expected answer and a max_score of 2 whatever the
        // question's stored score.
        return Map.of("question_id", id, "question_type", type, "content", Map.of("stem", "s", "answer", expected), "student_answer", given, "max_score", 2);
    }

    /** The user's practice sheet: the single choice right, the true/false wrong; graded once per class. */
    private JsonNode practice() {
        questions();
        if (practice == null) {
            // The single choice is answered A against A and the true/false false against true,
            // giving one right and one wrong answer.
            practice = post("/exam/grade", Map.of("answer_type", "practice", "session_id", SESSION, "answers",
                    List.of(answer(single, "single_choice", "A", "A"), answer(truth, "true_false", true, false))), user());
            assertTrue(ok(practice), practice.toString());
        }
        return practice.path("data");
    }

    private String paper(String title) {
        questions();
        // The paper holds both questions, so its totalScore is 2 + 1 = 3.0.
        JsonNode saved = post("/admin/exam/paper/save", Map.of("title", title + System.nanoTime(), "duration", 30, "permissionScope", "department",
                "questionIds", List.of(single, truth)), admin());
        assertTrue(ok(saved), saved.toString());
        assertEquals(3.0, saved.path("data").path("totalScore").asDouble());
        return saved.path("data").path("paperId").asText();
    }

    private long userId() {
        return get("/auth/user/info", user()).path("data").path("id").asLong();
    }

    /** Publishes a new paper to the user and answers the user's record id. */
    private String published(String paperId) {
        // Published to the user alone, so the fresh paper has exactly one record, which belongs to
        // that user.
        assertTrue(ok(post("/admin/exam/paper/" + paperId + "/publish", Map.of("userIds", List.of(userId())), admin())));
        JsonNode records = get("/admin/exam/records/" + paperId, admin()).path("data").path("records");
        assertEquals(1, records.size());
        return records.get(0).path("recordId").asText();
    }

    private Map<String, Object> sheet(Object singleAnswer, Object truthAnswer) {
        // The record grading endpoints take camelCase keys, unlike the snake_case /exam/grade
        // body.
        return Map.of("answers", List.of(Map.of("questionId", single, "questionType", "single_choice", "answer", singleAnswer),
                Map.of("questionId", truth, "questionType", "true_false", "answer", truthAnswer)));
    }

    private long wrongAnswerId() {
        String paperId = practice().path("paper_id").asText();
        // Relies on answers returning in submitted order, so index 1 is the wrong true/false
        // answer.
        JsonNode answers = post("/exam/answers/query", Map.of("paper_id", paperId), user()).path("data").path("groups").get(0).path("answers");
        return answers.get(1).path("answer_id").asLong();
    }

    @Test
    void practiceExamIsGradedAndSaved() {
        JsonNode graded = practice();
        // 2 points from the correct single choice plus 0 from the wrong true/false gives 2.0.
        assertEquals(2.0, graded.path("total_score").asDouble());
        assertTrue(graded.path("results").get(0).path("correct").asBoolean());
        assertFalse(graded.path("results").get(1).path("correct").asBoolean());
        JsonNode answers = post("/exam/answers/query", Map.of("paper_id", graded.path("paper_id").asText()), user()).path("data").path("groups").get(0).path("answers");
        assertEquals(1, answers.get(0).path("is_correct").asInt());
        assertEquals(0, answers.get(1).path("is_correct").asInt());

        String paperId = paper("practice ");
        // Starting a saved paper through /exam/paper creates a practice record, as the answerType
        // check below shows.
        JsonNode started = post("/exam/paper/" + paperId + "/start", null, user());
        assertEquals("in_progress", started.path("data").path("status").asText());
        assertEquals(2, started.path("data").path("questions").size());
        String recordId = started.path("data").path("recordId").asText();
        assertEquals("practice", get("/exam/record/" + recordId + "/result", user()).path("data").path("answerType").asText());
        // The admin cannot read the user's record result and gets 403.
        assertEquals(403, get("/exam/record/" + recordId + "/result", admin()).path("code").asInt());
    }

    @Test
    void gradingRefusesInvalidTypeAndMissingMaxScore() {
        questions();
        Map<String, Object> essay = Map.of("question_id", single, "question_type", "essay", "content", Map.of("stem", "s", "answer", "A"), "student_answer", "A", "max_score", 2);
        // An essay entry is refused with 400, and below an entry without max_score is refused the
        // same way.
        assertEquals(400, post("/exam/grade", Map.of("answers", List.of(essay)), user()).path("code").asInt());
        Map<String, Object> noMax = Map.of("question_id", single, "question_type", "single_choice", "content", Map.of("stem", "s", "answer", "A"), "student_answer", "A");
        assertEquals(400, post("/exam/grade", Map.of("answers", List.of(noMax)), user()).path("code").asInt());
    }

    @Test
    void historyByPaperSessionAndType() {
        practice();
        // Querying by the shared session returns exactly the two answers of the practice sheet.
        assertEquals(2, post("/exam/answers/query", Map.of("session_id", SESSION), user()).path("data").path("total_count").asInt());
        assertTrue(ok(get("/exam/records?type=practice", user())));
        assertTrue(get("/exam/records?type=formal_exam", user()).path("data").isArray());

        // Exactly one of paper_id and session_id must be given: neither or both gets 400, as does
        // an unknown record type.
        assertEquals(400, post("/exam/answers/query", Map.of(), user()).path("code").asInt());
        assertEquals(400, post("/exam/answers/query", Map.of("paper_id", "p", "session_id", SESSION), user()).path("code").asInt());
        assertEquals(400, get("/exam/records?type=foo", user()).path("code").asInt());
    }

    @Test
    void adminPreviewsAndSavesPaper() {
        questions();
        // Asks for one single-choice question; the approved one made by questions ensures at least
        // one exists.
        JsonNode preview = post("/admin/exam/paper/preview", Map.of("single_choice_count", 1), admin());
        assertEquals(1, preview.path("data").path("questions").size(), preview.toString());
        // A subjective count far above any pool still returns the true/false pick and adds a
        // warning under the subjective key.
        JsonNode detail = post("/admin/exam/paper/preview/detail", Map.of("true_false_count", 1, "subjective_count", 100000), admin());
        assertEquals("true_false", detail.path("data").path("questions").get(0).path("question_type").asText());
        assertTrue(detail.path("data").path("warnings").has("subjective"));
        String paperId = paper("saved ");
        // A newly saved paper is in draft.
        assertEquals("draft", get("/admin/exam/paper/" + paperId, admin()).path("data").path("status").asText());
    }

    @Test
    void adminPublishesRevokesAndDeletesPaper() {
        String paperId = paper("publish ");
        published(paperId);
        JsonNode paper = get("/admin/exam/paper/" + paperId, admin()).path("data");
        assertEquals("published", paper.path("status").asText());
        assertEquals(2, paper.path("questions").size());
        assertEquals(userId(), get("/admin/exam/paper/" + paperId + "/assignment", admin()).path("data").path("userIds").get(0).asLong());
        // A page size of 100 and findValuesAsText over every paperId field let the list check find
        // this paper among others.
        assertTrue(get("/admin/exam/paper/list?status=published&page=1&pageSize=100", admin()).path("data").path("records").findValuesAsText("paperId").contains(paperId));

        // Revoking returns the paper to draft, clears publishTime and removes its records, so the
        // record total drops to 0.
        assertTrue(ok(post("/admin/exam/paper/" + paperId + "/revoke", null, admin())));
        paper = get("/admin/exam/paper/" + paperId, admin()).path("data");
        assertEquals("draft", paper.path("status").asText());
        assertTrue(paper.path("publishTime").isNull(), paper.toString());
        assertEquals(0, get("/admin/exam/records/" + paperId, admin()).path("data").path("total").asInt());
        published(paperId);
        // a published paper is revoked before it is published again; the assignment shown is the live one
        long adminId = get("/auth/user/info", admin()).path("data").path("id").asLong();
        // Publishing a paper that is already published is refused, and the paper stays readable
        // afterwards.
        assertFalse(ok(post("/admin/exam/paper/" + paperId + "/publish", Map.of("userIds", List.of(adminId)), admin())));
        assertTrue(ok(get("/admin/exam/paper/" + paperId, admin())));
        assertTrue(ok(post("/admin/exam/paper/" + paperId + "/revoke", null, admin())));
        // After a revoke, publishing to both users succeeds and the assignment reports two
        // targets.
        assertTrue(ok(post("/admin/exam/paper/" + paperId + "/publish", Map.of("userIds", List.of(userId(), adminId)), admin())));
        assertEquals(2, get("/admin/exam/paper/" + paperId + "/assignment", admin()).path("data").path("targetUserCount").asInt());

        assertTrue(ok(delete("/admin/exam/paper/" + paperId, admin())));
        // A deleted paper reads as 404, and publishing an unknown id is refused.
        assertEquals(404, get("/admin/exam/paper/" + paperId, admin()).path("code").asInt());
        assertFalse(ok(post("/admin/exam/paper/nope" + System.nanoTime() + "/publish", Map.of(), admin())));
    }

    @Test
    void userTakesFormalExamOnce() {
        String paperId = paper("formal ");
        String recordId = published(paperId);
        // Starting the formal exam hands back the record already created at publish time rather
        // than a new one.
        assertEquals(recordId, post("/formal-exam/paper/" + paperId + "/start", null, user()).path("data").path("recordId").asText());
        // B is wrong on the 2-point single choice and true is right on the 1-point true/false, so
        // the total is 1.0.
        JsonNode graded = post("/exam/record/" + recordId + "/grade", sheet("B", true), user());
        assertEquals("graded", graded.path("data").path("status").asText(), graded.toString());
        assertEquals(1.0, graded.path("data").path("totalScore").asDouble());

        JsonNode result = get("/formal-exam/record/" + recordId + "/result", user()).path("data");
        assertEquals("graded", result.path("status").asText());
        assertEquals(List.of(false, true), List.of(result.path("answers").get(0).path("isCorrect").asBoolean(), result.path("answers").get(1).path("isCorrect").asBoolean()));
        assertEquals(403, get("/formal-exam/record/" + recordId + "/result", admin()).path("code").asInt());

        // A second submission is refused with the repeat-answer message, and starting the exam
        // again is refused with a message naming the graded state.
        JsonNode again = post("/exam/record/" + recordId + "/grade", sheet("A", true), user());
        assertTrue(again.path("message").asText().contains("不允许重复做题"), again.toString());
        assertTrue(post("/formal-exam/paper/" + paperId + "/start", null, user()).path("message").asText().contains("graded"));
    }

    @Test
    void adminMonitorsAndSubmitsForUser() {
        String paperId = paper("monitor ");
        String recordId = published(paperId);
        // Before the user does anything the published record is not_started.
        assertEquals("not_started", get("/admin/exam/record/" + recordId, admin()).path("data").path("status").asText());
        // The admin submits both right answers for the user, so the total is the full 2 + 1 = 3.0.
        JsonNode submitted = post("/admin/exam/record/" + recordId + "/submit", sheet("A", true), admin());
        assertEquals(3.0, submitted.path("data").path("totalScore").asDouble(), submitted.toString());
        // the answers are the user's, not the admin's
        assertEquals(userId(), submitted.path("data").path("userId").asLong());
        assertEquals(2, get("/formal-exam/record/" + recordId + "/result", user()).path("data").path("answers").size());
        assertEquals("graded", get("/admin/exam/records/" + paperId, admin()).path("data").path("records").get(0).path("status").asText());
        // An unknown record id gets 404.
        assertEquals(404, get("/admin/exam/record/nope", admin()).path("code").asInt());
    }

    @Test
    void userBrowsesAndBookmarksWrongQuestions() {
        long answerId = wrongAnswerId();
        JsonNode list = post("/wrong-questions/list", Map.of("page", 1, "page_size", 100), user()).path("data").path("page").path("records");
        // findValuesAsText returns strings, so the numeric id is compared as text.
        assertTrue(list.findValuesAsText("answer_id").contains(String.valueOf(answerId)));

        assertTrue(ok(post("/wrong-questions/collection/toggle", Map.of("answer_id", answerId, "question_id", truth, "is_collected", true, "note", "n"), user())));
        assertTrue(get("/wrong-questions/collection/check?question_id=" + truth, user()).path("data").asBoolean());
        JsonNode collected = post("/wrong-questions/collection/list", Map.of("page_size", 100), user()).path("data").path("page").path("records");
        assertTrue(collected.findValuesAsText("answer_id").contains(String.valueOf(answerId)));

        // A toggle with neither answer_id nor question_id is refused with 400.
        assertEquals(400, post("/wrong-questions/collection/toggle", Map.of("is_collected", true), user()).path("code").asInt());
    }

    /** Grades a new practice sheet of the given user with the true/false question wrong; answers that answer's id. */
    private long wrongAgain(String token) {
        questions();
        // A new session id per call makes each grading its own paper, and the lone entry puts the
        // wrong answer at index 0.
        JsonNode graded = post("/exam/grade", Map.of("answer_type", "practice", "session_id", "again_" + System.nanoTime(),
                "answers", List.of(answer(truth, "true_false", true, false))), token);
        return post("/exam/answers/query", Map.of("paper_id", graded.path("data").path("paper_id").asText()), token)
                .path("data").path("groups").get(0).path("answers").get(0).path("answer_id").asLong();
    }

    @Test
    void bookmarksFilterBeforePagingAndToggleByQuestion() {
        // Bookmarks two wrong answers of the same question: the shared practice one and a new one.
        for (long answerId : new long[] {wrongAnswerId(), wrongAgain(user())}) {
            assertTrue(ok(post("/wrong-questions/collection/toggle", Map.of("answer_id", answerId, "question_id", truth, "is_collected", true), user())));
        }
        // A third wrong answer is left unbookmarked, so the full wrong list must total more than
        // the bookmarked list.
        wrongAgain(user());
        // With page size 1 only one record comes back while the total still counts every bookmark,
        // which needs filtering before paging.
        JsonNode collected = post("/wrong-questions/collection/list", Map.of("page_size", 1), user()).path("data").path("page");
        assertEquals(1, collected.path("records").size(), collected.toString());
        long all = post("/wrong-questions/list", Map.of("page_size", 1), user()).path("data").path("page").path("total").asLong();
        assertTrue(collected.path("total").asLong() < all, collected.toString());

        // both bookmarks of the question go at once
        assertTrue(ok(post("/wrong-questions/collection/toggle", Map.of("question_id", truth, "is_collected", false), user())));
        assertFalse(get("/wrong-questions/collection/check?question_id=" + truth, user()).path("data").asBoolean());
    }

    @Test
    void userRedoesWrongQuestions() {
        JsonNode redo = post("/wrong-questions/redo", Map.of("answer_ids", List.of(wrongAnswerId()), "question_count", 5), user()).path("data");
        // The redo paper id carries the WRONG_REDO_ prefix, and its first question is the
        // true/false the chosen answer came from.
        assertTrue(redo.path("paper_id").asText().startsWith("WRONG_REDO_"));
        assertEquals(truth, redo.path("questions").get(0).path("question_id").asText());

        // bookmarked ones only, by a user who has bookmarked none: nothing to redo
        String name = "redo" + System.nanoTime();
        // A fresh user in department 1 with a unique name and a password derived from it, so it
        // starts with no bookmarks.
        assertTrue(ok(post("/user", Map.of("username", name, "password", "pw-" + name, "realName", "R", "deptId", 1), admin())));
        String token = login(name, "pw-" + name);
        // The new user gets a wrong answer but bookmarks none, so a redo limited to bookmarked
        // answers finds nothing.
        wrongAgain(token);
        assertEquals(0, post("/wrong-questions/redo", Map.of("is_collected", true), token).path("data").path("question_count").asInt());
    }

    @Test
    void userExportsWrongQuestionsAsCsv() {
        long answerId = wrongAnswerId();
        // The export reply is CSV rather than JSON, so call hands it back as a text node and
        // asText yields the raw file.
        String csv = post("/wrong-questions/export", Map.of(), user()).asText();
        assertTrue(csv.startsWith("ID,题型"), csv);
        // The wrong answer's row starts on a new line with its id, followed by the true/false type
        // label.
        assertTrue(csv.contains("\n" + answerId + ",判断题,"), csv);
    }

    @Test
    void answerDataIntegrityIsChecked() {
        practice();
        JsonNode me = get("/data-sync/validate/me", user());
        assertTrue(ok(me), me.toString());
        // At least 2 because the shared practice sheet alone adds two answers.
        assertTrue(me.path("data").path("totalAnswers").asInt() >= 2);
        // one paper's check passes while a bookmark points at an answer on another paper
        String paperId = paper("integrity ");
        // The formal paper is graded with both answers right, so it adds no wrong answers of its
        // own.
        assertTrue(ok(post("/exam/record/" + published(paperId) + "/grade", sheet("A", true), user())));
        // The toggle's reply is not checked; it only needs to leave a bookmark on an answer from
        // the practice paper.
        post("/wrong-questions/collection/toggle", Map.of("answer_id", wrongAnswerId(), "question_id", truth, "is_collected", true), user());
        JsonNode onePaper = get("/data-sync/validate/me?paperId=" + paperId, user());
        assertTrue(ok(onePaper), onePaper.toString());
        assertTrue(ok(get("/data-sync/validate/user/" + userId(), admin())));
        // A nanoTime value sent as a user id gets 400.
        assertEquals(400, get("/data-sync/validate/user/" + System.nanoTime(), admin()).path("code").asInt());
        // The all-users check is paged by pageSize and the recent check covers the last 24 hours;
        // both must answer successfully.
        assertTrue(ok(get("/data-sync/validate/all?pageSize=10", admin())));
        assertTrue(ok(get("/data-sync/validate/recent?hoursAgo=24", admin())));
    }
}
