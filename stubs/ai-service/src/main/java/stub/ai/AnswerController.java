// Stand-in for the AI (RAG/LLM) backend, written from its callers in the main program - not the real service.
package stub.ai;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.*;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.*;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the AI backend (written from its callers, not the real service):
 * retrieval (/search, /kb/route), the streamed answer (/rag) and the query reports, whose ratings
 * come from the program's /ai/data/feedbacks.
 */
@RestController
class AnswerController {

    private final Store store;
    private final ObjectMapper json;
    private final String appUrl;

    AnswerController(Store store, ObjectMapper json, @Value("${app.url}") String appUrl) {
        this.store = store;
        this.json = json;
        this.appUrl = appUrl;
    }

    @SuppressWarnings("unchecked")
    static List<String> strings(Object o) {
        if (o instanceof Collection<?> c) {
            return c.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList());
        }
        return o == null || o.toString().isBlank() ? List.of() : List.of(o.toString());
    }

    static String str(Map<String, Object> body, String... keys) {
        for (String k : keys) {
            if (body.get(k) != null) {
                return body.get(k).toString();
            }
        }
        return "";
    }

    @PostMapping("/search")
    Map<String, Object> search(@RequestBody Map<String, Object> body) {
        String query = str(body, "query");
        int topK = body.get("top_k") instanceof Number n ? n.intValue() : 5;
        List<Store.Hit> hits = store.search(query, strings(body.get("collections")), topK);
        store.record("search", query, hits.isEmpty() ? "" : preview(hits.get(0).chunk().content, 200), hits.size());
        return KnowledgeController.ok("query", query,
                "contexts", hits.stream().map(h -> h.chunk().content).collect(Collectors.toList()),
                "metadatas", hits.stream().map(h -> store.meta(h.chunk())).collect(Collectors.toList()),
                "scores", hits.stream().map(Store.Hit::score).collect(Collectors.toList()),
                "total", hits.size());
    }

    /** Scores every collection (best chunk, plus its name/description) against the query. */
    @PostMapping("/kb/route")
    Map<String, Object> route(@RequestBody Map<String, Object> body) {
        String query = str(body, "query", "message");
        List<String> allowed = strings(body.get("collections"));
        Map<String, Double> scores = new LinkedHashMap<>();
        for (Store.Coll c : store.collections.values()) {
            if (!allowed.isEmpty() && !allowed.contains(c.name)) {
                continue;
            }
            double best = store.search(query, List.of(c.name), 1).stream().mapToDouble(Store.Hit::score).max().orElse(0);
            double named = Text.score(query, c.name + " " + c.info.values());
            scores.put(c.name, Math.max(best, named));
        }
        List<String> targets = scores.entrySet().stream().filter(e -> e.getValue() > 0)
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed()).limit(3)
                .map(Map.Entry::getKey).collect(Collectors.toList());
        return KnowledgeController.ok("query", query,
                "user_role", body.get("user_role") != null ? body.get("user_role") : body.get("userRole"),
                "user_department", body.get("user_department") != null ? body.get("user_department") : body.get("userDepartment"),
                "target_collections", targets, "intent", targets.isEmpty() ? "general_chat" : "knowledge_query",
                "scores", scores);
    }

    static String preview(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n) + "...";
    }

    /** Streams an answer built from the best-matching chunks as "data: {json}" lines. */
    @PostMapping("/rag")
    void rag(@RequestBody Map<String, Object> body, HttpServletResponse res) throws IOException {
        String query = str(body, "message", "query");
        List<String> colls = strings(body.get("collections"));
        res.setStatus(200);
        res.setContentType("text/event-stream;charset=UTF-8");
        res.setHeader("Cache-Control", "no-cache");
        OutputStream out = res.getOutputStream();
        send(out, KnowledgeController.map("type", "start", "message", "开始检索: " + query));
        for (String c : colls) {
            send(out, KnowledgeController.map("type", "searching", "step", "retrieve", "collection", c));
        }
        List<Store.Hit> found = store.search(query, colls, 3);
        double top = found.isEmpty() ? 0 : found.get(0).score();
        List<Store.Hit> hits = found.stream().filter(h -> h.score() >= top / 2).collect(Collectors.toList());
        List<Map<String, Object>> citations = new ArrayList<>();
        StringBuilder answer = new StringBuilder();
        if (hits.isEmpty()) {
            answer.append("抱歉，在知识库").append(colls.isEmpty() ? "" : colls.toString())
                    .append("中没有找到与“").append(query).append("”相关的内容。");
        } else {
            record Line(String sentence, int cite, double score, int order) {
            }
            List<Line> lines = new ArrayList<>();
            for (int i = 0; i < hits.size(); i++) {
                Store.Chunk c = hits.get(i).chunk();
                Map<String, Object> cit = store.meta(c);
                cit.put("content", c.content);
                cit.put("preview", preview(c.content, 200));
                cit.put("page_end", c.page);
                cit.put("section_chunk_id", c.index);
                cit.put("score", hits.get(i).score());
                citations.add(cit);
                List<String> sents = Text.sentences(c.content);
                if (sents.isEmpty()) {
                    sents = List.of(c.content);
                }
                for (String s : sents) {
                    lines.add(new Line(s, i + 1, Text.score(query, s), lines.size()));
                }
            }
            double bestLine = lines.stream().mapToDouble(Line::score).max().orElse(0);
            List<Line> best = lines.stream().filter(l -> l.score() > 0 && l.score() >= bestLine / 2)
                    .sorted(Comparator.comparingDouble(Line::score).reversed()).limit(3)
                    .sorted(Comparator.comparingInt(Line::order)).collect(Collectors.toList());
            answer.append("根据知识库中的资料：\n");
            for (Line l : best) {
                answer.append(l.sentence()).append(" [").append(l.cite()).append("]\n");
            }
            answer.append("（来源：").append(citations.stream().map(c -> "《" + c.get("source") + "》")
                    .distinct().collect(Collectors.joining("、"))).append("）");
        }
        send(out, KnowledgeController.map("type", "sources", "sources", citations));
        String text = answer.toString();
        for (int i = 0; i < text.length(); i += 16) {
            send(out, KnowledgeController.map("type", "chunk", "content", text.substring(i, Math.min(text.length(), i + 16))));
        }
        send(out, KnowledgeController.map("type", "finish", "answer", text, "citations", citations,
                "session_id", body.get("session_id")));
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        store.record("rag", query, text, hits.size());
    }

    private void send(OutputStream out, Object event) throws IOException {
        out.write(("data: " + json.writeValueAsString(event) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @GetMapping("/reports/weekly")
    Map<String, Object> weekly() {
        return report("weekly", 7);
    }

    @GetMapping("/reports/monthly")
    Map<String, Object> monthly() {
        return report("monthly", 30);
    }

    /** The period's ratings, read from the program's /ai/data/feedbacks; none when it can't be reached. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> feedbacksSince(LocalDateTime from) {
        try {
            Map<String, Object> res = new RestTemplate().getForObject(appUrl + "/ai/data/feedbacks", Map.class);
            List<Map<String, Object>> all = res != null && res.get("data") instanceof List<?> l ? (List<Map<String, Object>>) l : List.of();
            return all.stream().filter(f -> f.get("createdAt") == null
                    || !LocalDateTime.parse(f.get("createdAt").toString().replace(' ', 'T')).isBefore(from))
                    .collect(Collectors.toList());
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    private static Integer rating(Map<String, Object> feedback) {
        return feedback.get("rating") instanceof Number n ? n.intValue() : null;
    }

    /** Counts the /rag and /search questions of the last days, and the ratings the program holds for them. */
    private Map<String, Object> report(String type, int days) {
        LocalDateTime from = LocalDate.now().minusDays(days - 1L).atStartOfDay();
        List<Store.Query> qs = store.queriesSince(from);
        List<Map<String, Object>> feedbacks = feedbacksSince(from);
        long positive = feedbacks.stream().filter(f -> Objects.equals(rating(f), 1)).count();
        long negative = feedbacks.stream().filter(f -> Objects.equals(rating(f), -1)).count();
        List<Map<String, Object>> low = feedbacks.stream().filter(f -> rating(f) != null && rating(f) < 0)
                .map(f -> KnowledgeController.map("query", f.get("query"), "rating", rating(f), "reason", f.get("reason")))
                .collect(Collectors.toList());
        Map<String, List<Store.Query>> byText = qs.stream()
                .collect(Collectors.groupingBy(q -> q.query().trim(), LinkedHashMap::new, Collectors.toList()));
        List<Map<String, Object>> high = byText.entrySet().stream()
                .sorted((a, b) -> b.getValue().size() - a.getValue().size()).limit(10)
                .map(e -> KnowledgeController.map("query", e.getKey(), "frequency", e.getValue().size(),
                        "sample_answer", preview(e.getValue().get(e.getValue().size() - 1).answer(), 300)))
                .collect(Collectors.toList());
        List<String> suggestions = new ArrayList<>();
        byText.forEach((q, list) -> {
            if (list.stream().allMatch(x -> x.hits() == 0)) {
                suggestions.add("知识库中没有与“" + q + "”相关的内容（被问 " + list.size() + " 次），建议补充相关文档");
            }
        });
        if (qs.isEmpty()) {
            suggestions.add("本期没有收到提问");
        }
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("report_type", type);
        report.put("start_date", from.toLocalDate().toString());
        report.put("end_date", LocalDate.now().toString());
        report.put("total_queries", qs.size());
        report.put("total_feedback", feedbacks.size());
        report.put("positive_count", positive);
        report.put("negative_count", negative);
        report.put("satisfaction_rate", feedbacks.isEmpty() ? 0.0 : positive * 100.0 / feedbacks.size());
        report.put("avg_rating", feedbacks.stream().map(AnswerController::rating).filter(Objects::nonNull)
                .mapToInt(Integer::intValue).average().orElse(0.0));
        report.put("created_at", Store.now());
        report.put("high_freq_queries", high);
        report.put("low_rating_queries", low);
        report.put("improvement_suggestions", suggestions);
        return KnowledgeController.ok("report", report);
    }
}
