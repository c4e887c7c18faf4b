/*
 * Integration tests for the answer pipeline. They upload and vectorize documents, ask questions on
 * the streamed endpoint, then check the saved messages, references, images, feedback, FAQ entries,
 * suggestions and reports through HTTP and the mappers. One vectorized question is cached in
 * static fields and reused by two tests, since vectorizing and asking are the slow steps. Mapper
 * reads verify what the HTTP responses do not show, and mapper inserts create suggestion rows that
 * no endpoint makes.
 */
package top.tqx.demo_1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;

import top.tqx.demo_1.entity.ChatReference;
import top.tqx.demo_1.entity.FAQSuggestion;
import top.tqx.demo_1.entity.Feedback;
import top.tqx.demo_1.entity.Image;
import top.tqx.demo_1.mapper.ChatReferenceMapper;
import top.tqx.demo_1.mapper.FAQSuggestionMapper;
import top.tqx.demo_1.mapper.FeedbackMapper;
import top.tqx.demo_1.mapper.ImageMapper;

/** Jobs of issue #8: streamed answers, chat data for the AI side, feedback, FAQ, reports and images. */
class AnswersApiTest extends ApiTestSupport {

    /**
     * Fixed image bytes, sent as an upload and later compared byte for byte with what the image
     * data endpoint returns.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * These are static so the cached question outlives a single test instance.
     */
    private static String askedWord;
    private static JsonNode askedFinish;

    @Autowired
    private ChatReferenceMapper chatReferenceMapper;

    @Autowired
    private FAQSuggestionMapper faqSuggestionMapper;

    @Autowired
    private FeedbackMapper feedbackMapper;

    @Autowired
    private ImageMapper imageMapper;

    /** Posts a question to the stream and answers the last finish event (the application's own). */
    private JsonNode ask(String message, String token) {
        HttpHeaders headers = new HttpHeaders();
        // Asks for an event stream, so the body arrives as the "data:" lines read below.
        headers.setAccept(List.of(MediaType.TEXT_EVENT_STREAM));
        if (token != null) {
            headers.setBearerAuth(token);
        }
        // The message is a URI template variable, so RestTemplate encodes its spaces and question
        // marks.
        String body = rest.exchange("/file/rag/stream?message={m}", HttpMethod.POST, new HttpEntity<>(headers),
                String.class, message).getBody();
        JsonNode finish = null;
        // Keeps the last "data:" line that mentions "finish" and drops the five-character prefix
        // before parsing. A body with no such line, such as a JSON error, is parsed whole.
        for (String line : body == null ? new String[0] : body.split("\n")) {
            if (line.startsWith("data:") && line.contains("\"finish\"")) {
                finish = parse(line.substring(5));
            }
        }
        return finish == null ? parse(body) : finish;
    }

    private static JsonNode parse(String s) {
        try {
            return JSON.readTree(s);
        } catch (Exception e) {
            // Text that is not JSON becomes a text node, so the assertions read it as a string
            // instead of the test throwing here.
            return JSON.getNodeFactory().textNode(s);
        }
    }

    /** Vectorizes one unique document into public_kb and asks about it once for the whole class. */
    private synchronized JsonNode askedOnce() {
        // Runs only once; later callers get the cached finish event.
        if (askedFinish == null) {
            // A made-up unique word makes the uploaded text the only document that retrieval can
            // match.
            askedWord = "zorvat" + System.nanoTime();
            vectorize("public_kb", uploadText(askedWord + ".txt", "The " + askedWord + " pump is serviced every nine weeks."));
            askedFinish = ask("When is the " + askedWord + " pump serviced?", user());
        }
        return askedFinish;
    }

    /**
     * True when any element's field text equals value; a missing array gives false.
     */
    private static boolean any(JsonNode array, String field, String value) {
        return StreamSupport.stream(array.spliterator(), false).anyMatch(n -> value.equals(n.path(field).asText()));
    }

    private JsonNode feedback(String query, int rating) {
        // The session id is "s" plus the query, which lets a test find the row again with
        // selectBySessionId.
        return post("/feedback", Map.of("sessionId", "s" + query, "query", query, "answer", "a",
                "rating", rating, "reason", "r", "sources", List.of("x.txt")), user());
    }

    @Test
    void streamedAnswerIsSavedWithItsReferences() {
        JsonNode finish = askedOnce();
        // The answer must carry the fact from the uploaded text, come back in rag mode and cite
        // the uploaded file by name.
        assertTrue(finish.path("answer").asText().contains("nine weeks"), finish.toString());
        assertEquals("rag", finish.path("mode").asText());
        assertTrue(any(finish.path("citations"), "source", askedWord + ".txt"), finish.toString());
        // The session id from the finish event leads to the stored messages. The first message
        // holds the question and answer, and its id links to the saved references.
        JsonNode messages = get("/ai/data/session/" + finish.path("session_id").asText() + "/messages", admin()).path("data");
        assertTrue(messages.get(0).path("content").asText().contains(askedWord));
        assertTrue(messages.get(0).path("answer").asText().contains("nine weeks"));
        List<ChatReference> refs = chatReferenceMapper.selectList(new LambdaQueryWrapper<ChatReference>()
                .eq(ChatReference::getMessageId, messages.get(0).path("id").asLong()));
        assertTrue(refs.stream().anyMatch(r -> (askedWord + ".txt").equals(r.getDocName())), refs.toString());
    }

    @Test
    void citationKeepsItsPreviewWhenThePreviewLookupFails() {
        // the stand-in cannot find a document named with "%20" through its preview endpoint
        String word = "quelt" + System.nanoTime();
        // The name holds a literal "%20", which the citation must keep unchanged in its source
        // field.
        String name = "sales%20" + word + ".txt";
        String text = "The " + word + " gauge reads nine bars.";
        vectorize("public_kb", uploadText(name, text));
        JsonNode cited = StreamSupport.stream(ask("What does the " + word + " gauge read?", user()).path("citations").spliterator(), false)
                .filter(c -> name.equals(c.path("source").asText())).findFirst().orElseThrow();
        // The preview equals the full uploaded text, both in the citation and in the saved
        // reference found by chunk id.
        assertEquals(text, cited.path("preview").asText());
        List<ChatReference> refs = chatReferenceMapper.selectList(new LambdaQueryWrapper<ChatReference>()
                .eq(ChatReference::getChunkId, cited.path("chunkId").asText()));
        assertEquals(text, refs.get(0).getPreview());
    }

    @Test
    void streamWithoutLoginIsRefused() {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.TEXT_EVENT_STREAM));
        // The request carries no Authorization header at all.
        ResponseEntity<String> refused = rest.exchange("/file/rag/stream?message=anything", HttpMethod.POST,
                new HttpEntity<>(headers), String.class);
        assertFalse(refused.getStatusCode().is2xxSuccessful());
        // The refusal must not be 2xx and must not carry a finish event.
        assertFalse(String.valueOf(refused.getBody()).contains("finish"));
    }

    @Test
    void aiSideReadsHistoryAndFeedback() {
        String session = askedOnce().path("session_id").asText();
        JsonNode messages = get("/ai/data/session/" + session + "/messages", admin());
        assertTrue(ok(messages) && messages.path("data").size() >= 1, messages.toString());
        String query = "bad " + System.nanoTime();
        feedback(query, -1);
        // the AI side calls without a user token
        JsonNode bad = get("/ai/data/feedbacks?rating=-1", null).path("data");
        assertTrue(any(bad, "query", query));
        // Every returned row has rating -1, so the filter excludes other ratings.
        assertTrue(StreamSupport.stream(bad.spliterator(), false).allMatch(n -> n.path("rating").asInt() == -1));
        assertTrue(any(get("/ai/data/feedbacks/bad-cases", admin()).path("data"), "query", query));
        // An unknown session id makes the call unsuccessful.
        assertFalse(ok(get("/ai/data/session/no_such_" + System.nanoTime() + "/messages", admin())));
    }

    @Test
    void ratingAnAnswerSavesIt() {
        String query = "good " + System.nanoTime();
        JsonNode result = feedback(query, 1);
        assertTrue(result.path("success").asBoolean(), result.toString());
        // The stored sources are the JSON text of the list sent, and the response's feedbackId
        // names that same row.
        List<Feedback> saved = feedbackMapper.selectBySessionId("s" + query);
        assertEquals(1, saved.size());
        assertEquals(result.path("feedbackId").asText(), saved.get(0).getFeedbackId());
        assertEquals("[\"x.txt\"]", saved.get(0).getSources());
    }

    @Test
    void feedbackReviewComputesStatsAndBadCases() {
        String query = "review " + System.nanoTime();
        feedback(query, 1);
        feedback(query, 1);
        feedback(query, -1);
        // Stats cover all feedback in the database, so the counts are checked only as lower
        // bounds.
        JsonNode stats = get("/feedback/stats", admin()).path("data");
        int total = stats.path("total").asInt();
        int positive = stats.path("positive").asInt();
        assertTrue(total >= 3 && positive >= 2 && stats.path("negative").asInt() >= 1, stats.toString());
        // satisfaction_rate is the positive share in percent: 2 positive out of 3 total gives
        // 66.666...
        assertEquals(positive * 100.0 / total, stats.path("satisfaction_rate").asDouble(), 1e-9);
        double avg = stats.path("avg_rating").asDouble();
        // avg_rating must stay within the rating range of -1 to 1.
        assertTrue(avg >= -1 && avg <= 1, stats.toString());
        JsonNode list = get("/feedback/list?page=1&pageSize=5", admin());
        assertTrue(list.path("success").asBoolean() && list.path("total").asInt() >= 3);
        // pageSize 5 caps the page at five rows.
        assertTrue(list.path("data").size() >= 1 && list.path("data").size() <= 5);
        assertTrue(any(get("/feedback/bad-cases", admin()).path("data"), "query", query));
    }

    @Test
    void faqIsMaintained() {
        String q = "faq " + System.nanoTime();
        JsonNode created = post("/faq", Map.of("question", q, "answer", "A1", "sourceDocuments", List.of("a.pdf", "b.pdf")), admin());
        long id = created.path("data").path("id").asLong();
        // The list of source documents is stored joined by commas.
        assertEquals("a.pdf,b.pdf", get("/faq/" + id, admin()).path("data").path("sourceDocuments").asText());
        // A large pageSize keeps the new row on the first page.
        assertTrue(any(get("/faq?page=1&pageSize=1000", admin()).path("data").path("faqs"), "question", q));
        JsonNode updated = put("/faq/" + id, Map.of("answer", "A2", "status", "pending"), admin());
        assertEquals("A2", updated.path("data").path("answer").asText());
        assertTrue(any(get("/faq/list?status=pending&limit=1000", admin()).path("data"), "question", q));
        assertTrue(ok(delete("/faq/" + id, admin())));
        // After the delete, the same id answers with code 404.
        assertEquals(404, get("/faq/" + id, admin()).path("code").asInt());
        long a = post("/faq", Map.of("question", q + "a", "answer", "x"), admin()).path("data").path("id").asLong();
        long b = post("/faq", Map.of("question", q + "b", "answer", "x"), admin()).path("data").path("id").asLong();
        // Batch delete returns how many rows it removed.
        assertEquals(2, delete("/faq/batch?ids=" + a + "," + b, admin()).path("data").asInt());
    }

    @Test
    void faqRefusesEmptyFieldsAndBadIds() {
        // An empty question, a missing answer and a non-numeric id list each give 400.
        assertEquals(400, post("/faq", Map.of("question", "", "answer", "a"), admin()).path("code").asInt());
        assertEquals(400, post("/faq", Map.of("question", "q"), admin()).path("code").asInt());
        assertEquals(400, delete("/faq/batch?ids=a", admin()).path("code").asInt());
    }

    @Test
    void faqSuggestionsAreTriaged() {
        // Nothing in the application creates suggestion rows over HTTP; the AI side writes them.
        String q = "sugg " + System.nanoTime();
        // Both rows start as pending and must appear in the suggestions list.
        FAQSuggestion approve = suggestion(q + " one");
        FAQSuggestion reject = suggestion(q + " two");
        JsonNode pending = get("/faq/suggestions?page=1&pageSize=1000", admin()).path("data").path("suggestions");
        assertTrue(any(pending, "query", q + " one") && any(pending, "query", q + " two"));
        // Approving creates an FAQ from the suggestion's query and the answer in the body, linked
        // by faqId. Rejecting only changes the status, and neither row stays pending.
        assertTrue(ok(post("/faq/suggestions/" + approve.getId() + "/approve", Map.of("answer", "approved answer"), admin())));
        assertTrue(ok(post("/faq/suggestions/" + reject.getId() + "/reject", null, admin())));
        FAQSuggestion approved = faqSuggestionMapper.selectById(approve.getId());
        assertEquals("approved", approved.getStatus());
        JsonNode faq = get("/faq/" + approved.getFaqId(), admin()).path("data");
        assertEquals(q + " one", faq.path("question").asText());
        assertEquals("approved answer", faq.path("answer").asText());
        assertEquals("rejected", faqSuggestionMapper.selectById(reject.getId()).getStatus());
        pending = get("/faq/suggestions?page=1&pageSize=1000", admin()).path("data").path("suggestions");
        assertFalse(any(pending, "query", q + " one") || any(pending, "query", q + " two"));
        // Unknown suggestion ids fail for both actions.
        assertFalse(ok(post("/faq/suggestions/999999999/approve", null, admin())));
        assertFalse(ok(post("/faq/suggestions/999999999/reject", null, admin())));
    }

    private FAQSuggestion suggestion(String query) {
        FAQSuggestion s = new FAQSuggestion();
        s.setQuery(query);
        s.setAnswer("suggested answer");
        s.setFrequency(2);
        s.setAvgRating(new BigDecimal("4.50"));
        s.setStatus("pending");
        // The insert fills in the generated id, which the test then uses in the URLs.
        faqSuggestionMapper.insert(s);
        return s;
    }

    @Test
    void reportsCountTheQuestionsAskedAndTheirRatings() {
        // Snapshots are taken before asking, so the checks below compare differences and rows from
        // other tests do not matter.
        JsonNode before = get("/report/weekly", admin()).path("data");
        JsonNode statsBefore = get("/feedback/stats", admin()).path("data");
        String good = "report question " + System.nanoTime();
        String bad = "report question " + System.nanoTime();
        ask(good, user());
        ask(bad, user());
        feedback(good, 1);
        feedback(bad, -1);
        JsonNode weekly = get("/report/weekly", admin());
        JsonNode stats = get("/feedback/stats", admin()).path("data");
        assertTrue(weekly.path("success").asBoolean());
        JsonNode report = weekly.path("data");
        assertEquals("weekly", report.path("report_type").asText());
        assertTrue(report.path("total_queries").asInt() >= before.path("total_queries").asInt() + 2, weekly.toString());
        // the stand-in reads the period's ratings from /ai/data/feedbacks: they move with /feedback/stats
        String[][] pairs = {{"total_feedback", "total"}, {"positive_count", "positive"}, {"negative_count", "negative"}};
        // Each report count must move by exactly as much as the matching stats count; for example,
        // total_feedback moves by the change in total.
        for (String[] p : pairs) {
            assertEquals(stats.path(p[1]).asInt() - statsBefore.path(p[1]).asInt(),
                    report.path(p[0]).asInt() - before.path(p[0]).asInt(), p[0] + " " + weekly);
        }
        // Only the bad question adds a negative rating, so negative_count rises by one and only
        // bad is listed as low-rated.
        assertEquals(1, report.path("negative_count").asInt() - before.path("negative_count").asInt());
        assertTrue(any(report.path("low_rating_queries"), "query", bad), weekly.toString());
        assertFalse(any(report.path("low_rating_queries"), "query", good));
        JsonNode monthly = get("/report/monthly", admin()).path("data");
        assertEquals("monthly", monthly.path("report_type").asText());
        // The monthly count covers at least the weekly period's queries.
        assertTrue(monthly.path("total_queries").asInt() >= weekly.path("data").path("total_queries").asInt());
    }

    @Test
    void imagesOfAnswersAreSavedAndManaged() {
        String name = "chart" + System.nanoTime() + ".png";
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no filename by default; overriding it makes the part a file upload
        // with a .png name.
        form.add("file", new ByteArrayResource(PNG) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        form.add("isPublic", "true");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The upload's id is vectorized into public_kb so the image can be retrieved.
        vectorize("public_kb", post("/file/upload", new HttpEntity<>(form, headers), admin()).path("data").path("id").asLong());
        // Asking with the file name retrieves that upload, and the answer must list at least one
        // image with a non-empty id.
        JsonNode images = ask(name, user()).path("images");
        String imageId = images.path(0).path("id").asText();
        assertFalse(imageId.isEmpty(), images.toString());
        // The stored bytes are fetched with a plain user's token and must equal what was uploaded.
        byte[] data = rest.exchange("/image/" + imageId + "/data", HttpMethod.GET, new HttpEntity<>(auth()), byte[].class).getBody();
        assertArrayEquals(PNG, data);
        // The list endpoint names the id image_id, unlike the imageId field of a single image.
        assertTrue(any(get("/image/list?limit=100000", admin()).path("data").path("images"), "image_id", imageId));
        assertTrue(get("/image/stats", admin()).path("data").path("total").asInt() >= 1);

        String own = "own" + System.nanoTime();
        // An image row is made by hand with a path and a page number, then read, updated and
        // deleted.
        long id = post("/image", Map.of("imageId", own, "path", "img/" + own + ".jpg", "page", 3), admin()).path("data").path("id").asLong();
        assertEquals(own, get("/image/" + id, admin()).path("data").path("imageId").asText());
        assertEquals("c1", put("/image/" + id, Map.of("collection", "c1"), admin()).path("data").path("collection").asText());
        assertTrue(ok(delete("/image/" + id, admin())));
        long a = post("/image", Map.of("imageId", own + "a", "path", "p"), admin()).path("data").path("id").asLong();
        long b = post("/image", Map.of("imageId", own + "b", "path", "p"), admin()).path("data").path("id").asLong();
        assertEquals(2, delete("/image/batch?ids=" + a + "," + b, admin()).path("data").asInt());
    }

    @Test
    void imagesAreReadOnlyFromTheImageFolders() throws Exception {
        // The img folder under the temp directory holds the file that must be served; the other
        // file sits directly in the temp directory.
        Path inside = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "img"));
        Path outside = Files.createTempFile("picture", ".png");
        Path kept = Files.createTempFile(inside, "picture", ".png");
        try {
            Files.write(outside, PNG);
            Files.write(kept, PNG);
            String own = "disk" + System.nanoTime();
            post("/image", Map.of("imageId", own + "a", "path", outside.toString()), admin());
            post("/image", Map.of("imageId", own + "b", "path", kept.toString()), admin());
            // The file outside the folder is not served, while the one inside comes back byte for
            // byte.
            assertFalse(Arrays.equals(PNG, rest.exchange("/image/" + own + "a/data", HttpMethod.GET,
                    new HttpEntity<>(auth()), byte[].class).getBody()));
            assertArrayEquals(PNG, rest.exchange("/image/" + own + "b/data", HttpMethod.GET,
                    new HttpEntity<>(auth()), byte[].class).getBody());
        } finally {
            // Only the two files are removed; the folder and the image rows stay.
            Files.delete(outside);
            Files.delete(kept);
        }
    }

    @Test
    void chartWhoseImageCannotBeFetchedIsSavedByItsId() {
        // the AI side holds a chart chunk but has no image bytes for it
        String word = "qorbex" + System.nanoTime();
        // Writes a chart chunk directly into public_kb on the external service at its fixed local
        // address, without image bytes, and reads the new chunk id from the reply.
        String chunk = parse(rest.postForObject("http://127.0.0.1:5001/chunks", Map.of("collection", "public_kb",
                "content", "The " + word + " chart", "metadata", Map.of("chunk_type", "chart")), String.class))
                .path("chunk_id").asText();
        try {
            ask("What does the " + word + " chart show?", user());
            // Asking about the chart must still store an image row whose imageId is the chunk id.
            assertTrue(imageMapper.exists(new LambdaQueryWrapper<Image>().eq(Image::getImageId, chunk)));
        } finally {
            // The chunk is removed in finally so it cannot leak into other tests' retrieval.
            rest.delete("http://127.0.0.1:5001/chunks/" + chunk);
        }
    }

    /**
     * Builds Bearer headers with a plain user's token for the binary image requests made through
     * rest.exchange.
     */
    private HttpHeaders auth() {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(user());
        return headers;
    }

    @Test
    void imagesRefuseEmptyFieldsAndUnknownIds() {
        // Empty or missing fields give 400, an unknown id gives 404, and a non-numeric batch id
        // list gives 400.
        assertEquals(400, post("/image", Map.of("imageId", "", "path", "p"), admin()).path("code").asInt());
        assertEquals(400, post("/image", Map.of("imageId", "i"), admin()).path("code").asInt());
        assertEquals(404, get("/image/999999999", admin()).path("code").asInt());
        assertEquals(400, delete("/image/batch?ids=x", admin()).path("code").asInt());
    }
}
