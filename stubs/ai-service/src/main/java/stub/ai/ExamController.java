// Stand-in for the AI (RAG/LLM) backend, written from its callers in the main program - not the real service.
package stub.ai;

import java.util.*;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.*;

/**
 * Stand-in for the AI backend (written from its callers, not the real service):
 * builds exam questions from the sentences of a stored document and grades answers.
 */
@RestController
class ExamController {

    static final List<String> TYPES = List.of("single_choice", "multiple_choice", "true_false", "fill_blank", "subjective");

    private final Store store;

    ExamController(Store store) {
        this.store = store;
    }

    /** A sentence of the document with the chunk it came from and its candidate key terms. */
    record Sent(String text, Store.Chunk chunk, List<String> terms) {
    }

    @PostMapping("/exam/generate")
    ResponseEntity<Map<String, Object>> generate(@RequestBody Map<String, Object> body) {
        return build(body, false);
    }

    @PostMapping("/exam/generate-smart")
    ResponseEntity<Map<String, Object>> generateSmart(@RequestBody Map<String, Object> body) {
        return build(body, true);
    }

    private ResponseEntity<Map<String, Object>> build(Map<String, Object> body, boolean smart) {
        String path = AnswerController.str(body, "file_path");
        String coll = AnswerController.str(body, "collection");
        String filename = path.contains("/") ? path.substring(path.indexOf('/') + 1) : path;
        if (coll.isEmpty() && path.contains("/")) {
            coll = path.substring(0, path.indexOf('/'));
        }
        Store.Doc doc = store.doc(coll, filename);
        if (doc == null) {
            return KnowledgeController.fail(HttpStatus.NOT_FOUND, "document not found: " + coll + "/" + filename);
        }
        List<Store.Chunk> chunks = store.chunksOf(coll, doc.filename).stream()
                .filter(c -> "text".equals(c.type)).collect(Collectors.toList());
        Map<String, Integer> df = new HashMap<>();
        List<Sent> sents = new ArrayList<>();
        for (Store.Chunk c : chunks) {
            for (String s : Text.sentences(c.content)) {
                List<String> terms = Text.tokens(s).stream().filter(t -> t.startsWith("b:") || t.length() >= 3)
                        .distinct().collect(Collectors.toList());
                terms.forEach(t -> df.merge(t, 1, Integer::sum));
                sents.add(new Sent(s, c, terms));
            }
        }
        // key terms: English words first, then Chinese bigrams seen in more than one sentence (likely words), rarest first
        sents.replaceAll(s -> new Sent(s.text(), s.chunk(), s.terms().stream()
                .filter(Text::wordLike)
                .sorted(Comparator.comparingInt((String t) -> t.startsWith("b:") ? (df.get(t) > 1 ? 1 : 2) : 0)
                        .thenComparingInt(df::get))
                .map(t -> original(s.text(), Text.plain(t))).collect(Collectors.toList())));
        List<String> pool = sents.stream().flatMap(s -> s.terms().stream().limit(2)).distinct().collect(Collectors.toList());
        Map<String, Integer> requested = new LinkedHashMap<>();
        Object qt = body.get("question_types");
        if (smart || qt == null) {
            int n = sents.size();
            requested.put("single_choice", Math.min(5, Math.max(1, n / 3)));
            requested.put("multiple_choice", n >= 4 ? Math.min(2, Math.max(1, n / 6)) : 0);
            requested.put("true_false", Math.min(3, Math.max(1, n / 4)));
            requested.put("fill_blank", Math.min(3, Math.max(1, n / 4)));
            requested.put("subjective", chunks.isEmpty() ? 0 : 1);
            requested.values().removeIf(v -> v == 0);
        } else if (qt instanceof Map<?, ?> m) {
            m.forEach((k, v) -> requested.put(k.toString(), v instanceof Number num ? num.intValue() : 1));
        } else {
            // a list, or the comma-separated short names of /collection/{name}/generate-exam ("single,multiple")
            AnswerController.strings(qt).stream().flatMap(s -> Arrays.stream(s.split(","))).map(String::trim)
                    .filter(t -> !t.isEmpty()).map(t -> TYPES.stream().filter(x -> x.startsWith(t)).findFirst().orElse(t))
                    .forEach(t -> requested.put(t, 2));
        }
        int difficulty = body.get("difficulty") instanceof Number d ? Math.max(1, Math.min(5, d.intValue())) : 3;
        Set<String> exclude = AnswerController.strings(body.get("exclude_stems")).stream().map(String::trim)
                .collect(Collectors.toSet());
        List<Map<String, Object>> questions = new ArrayList<>();
        Map<String, Integer> actual = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
        Set<String> usedChunks = new HashSet<>();
        for (Map.Entry<String, Integer> e : requested.entrySet()) {
            String type = e.getKey();
            int made = 0;
            if (TYPES.contains(type)) {
                List<Sent> source = type.equals("subjective") ? chunks.stream()
                        .map(c -> new Sent(c.content, c, List.of())).collect(Collectors.toList()) : sents;
                for (int i = 0; i < source.size() && made < e.getValue(); i++) {
                    Sent s = source.get((i + TYPES.indexOf(type) * 3) % source.size());
                    Map<String, Object> content = question(type, s, pool, made, doc.filename);
                    if (content == null || exclude.contains(((String) content.get("stem")).trim())) {
                        continue;
                    }
                    exclude.add(((String) content.get("stem")).trim());
                    usedChunks.add(s.chunk().id);
                    questions.add(wrap(type, difficulty, content, s, doc.filename));
                    made++;
                }
            }
            actual.put(type, made);
            if (made < e.getValue()) {
                warnings.add(type + ": 请求 " + e.getValue() + " 道，实际生成 " + made + " 道"
                        + (TYPES.contains(type) ? "（文档中可用句子不足）" : "（不支持的题型）"));
            }
        }
        Map<String, Object> analysis = KnowledgeController.map("document", doc.filename, "chunks", chunks.size(),
                "sentences", sents.size(), "method", smart ? "smart: counts from the number of sentences" : "requested types");
        Map<String, Object> res = KnowledgeController.ok("message", "generated " + questions.size() + " questions",
                "status", "completed", "request_id", UUID.randomUUID().toString(), "total", questions.size(),
                "source_chunks_used", usedChunks.size(), "questions", questions, "requested_types", requested,
                "actual_types", actual, "warnings", warnings, "ai_analysis", analysis);
        return ResponseEntity.ok(res);
    }

    /** The term as written in the sentence (tokens are lower-cased). */
    private static String original(String sentence, String term) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(term),
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(sentence);
        return m.find() ? m.group() : term;
    }

    private static String blank(String sentence, String term, String mark) {
        return sentence.replace(term, mark);
    }

    /** Question content (stem, data, answer, explanation, referenced_chunk_ids) or null if the sentence does not fit. */
    private static Map<String, Object> question(String type, Sent s, List<String> pool, int nth, String docName) {
        Map<String, Object> c = new LinkedHashMap<>();
        Random rnd = new Random(s.text().hashCode() + type.hashCode());
        List<String> keys = new ArrayList<>();
        String rest = s.text();
        for (String t : s.terms()) {
            if (rest.contains(t) && keys.size() < 2) {
                keys.add(t);
                rest = rest.replace(t, "\u0000");
            }
        }
        String key = keys.isEmpty() ? null : keys.get(0);
        List<String> others = pool.stream().filter(t -> !s.text().contains(t)).collect(Collectors.toList());
        Collections.shuffle(others, rnd);
        switch (type) {
            case "single_choice", "multiple_choice" -> {
                int right = type.equals("single_choice") ? 1 : 2;
                if (keys.size() < right || others.size() < 4 - right) {
                    return null;
                }
                List<String> correct = keys.subList(0, right);
                List<String> opts = new ArrayList<>(correct);
                opts.addAll(others.subList(0, 4 - right));
                Collections.shuffle(opts, rnd);
                String stem = s.text();
                for (String t : correct) {
                    stem = blank(stem, t, "____");
                }
                List<String> letters = new ArrayList<>();
                List<String> shown = new ArrayList<>();
                for (int i = 0; i < opts.size(); i++) {
                    String l = String.valueOf((char) ('A' + i));
                    shown.add(l + ". " + opts.get(i));
                    if (correct.contains(opts.get(i))) {
                        letters.add(l);
                    }
                }
                c.put("stem", (right == 1 ? "下列哪一项应填入空白处？" : "下列哪些词语应填入空白处？（多选）") + stem);
                c.put("data", Map.of("options", shown));
                c.put("answer", right == 1 ? letters.get(0) : letters);
            }
            case "true_false" -> {
                boolean truth = nth % 2 == 0 || key == null || others.isEmpty();
                c.put("stem", "判断正误：" + (truth ? s.text() : blank(s.text(), key, others.get(0))));
                c.put("answer", truth);
            }
            case "fill_blank" -> {
                if (key == null) {
                    return null;
                }
                c.put("stem", blank(s.text(), key, "______"));
                c.put("answer", List.of(key));
            }
            default -> {
                String first = Text.sentences(s.text()).stream().findFirst().orElse(s.text());
                String topic = !s.chunk().section.isEmpty() ? s.chunk().section : AnswerController.preview(first, 40);
                c.put("stem", "请结合《" + docName + "》简述：" + topic);
                c.put("answer", AnswerController.preview(s.text().replaceAll("(?m)^#+.*$", "").trim(), 300));
            }
        }
        c.put("explanation", "出自《" + docName + "》：" + AnswerController.preview(s.text(), 200));
        c.put("referenced_chunk_ids", List.of(s.chunk().id));
        return c;
    }

    private static Map<String, Object> wrap(String type, int difficulty, Map<String, Object> content, Sent s, String docName) {
        Map<String, Object> src = new LinkedHashMap<>();
        src.put("chunk_id", s.chunk().id);
        src.put("page", s.chunk().page);
        if (!s.chunk().section.isEmpty()) {
            src.put("section", s.chunk().section);
        }
        src.put("snippet", AnswerController.preview(s.text(), 100));
        Map<String, Object> trace = new LinkedHashMap<>();
        trace.put("document_name", docName);
        trace.put("chunk_ids", List.of(s.chunk().id));
        trace.put("chunks_count", 1);
        trace.put("page_numbers", List.of(s.chunk().page));
        trace.put("sources", List.of(src));
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("question_type", type);
        q.put("difficulty", difficulty);
        q.put("content", content);
        q.put("source_trace", trace);
        return q;
    }

    // ---------------------------------------------------------------- grading

    /** Letters or texts of a choice answer, upper-cased and sorted. */
    private static List<String> choices(Object o) {
        List<String> raw = AnswerController.strings(o);
        List<String> out = new ArrayList<>();
        for (String s : raw) {
            String t = s.trim().toUpperCase();
            if (t.matches("[A-Z]([\\s,，、;；]*[A-Z])*")) {
                t.chars().filter(Character::isLetter).forEach(ch -> out.add(String.valueOf((char) ch)));
            } else if (!t.isEmpty()) {
                out.add(t.replaceFirst("^([A-Z])[.、．)]\\s*.*", "$1"));
            }
        }
        return out.stream().distinct().sorted().collect(Collectors.toList());
    }

    private static Boolean truth(Object o) {
        String t = o == null ? "" : o.toString().trim().toLowerCase();
        if (Set.of("true", "t", "yes", "y", "1", "正确", "对", "是", "√", "✓").contains(t)) {
            return true;
        }
        if (Set.of("false", "f", "no", "n", "0", "错误", "错", "否", "×", "✗").contains(t)) {
            return false;
        }
        return null;
    }

    private static List<String> blanks(Object o, int expected) {
        List<String> l = AnswerController.strings(o);
        if (l.size() == 1 && expected > 1) {
            l = Arrays.asList(l.get(0).split("[,，;；|、]"));
        }
        return l.stream().map(String::trim).collect(Collectors.toList());
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    @PostMapping("/exam/grade")
    Map<String, Object> grade(@RequestBody Map<String, Object> body) {
        List<Map<String, Object>> results = new ArrayList<>();
        double total = 0;
        double max = 0;
        Object answers = body.get("answers");
        for (Object item : answers instanceof List<?> l ? l : List.of()) {
            Map<?, ?> a = item instanceof Map<?, ?> m ? m : Map.of();
            String type = a.get("question_type") == null ? "" : a.get("question_type").toString();
            double maxScore = a.get("max_score") instanceof Number n ? n.doubleValue() : 5;
            Object expected = a.get("content") instanceof Map<?, ?> content ? content.get("answer") : null;
            Object given = a.get("student_answer");
            Map<String, Object> details = new LinkedHashMap<>();
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("question_id", a.get("question_id"));
            r.put("question_type", type);
            r.put("max_score", maxScore);
            details.put("student_answer", given);
            details.put("correct_answer", expected);
            double score = 0;
            boolean correct = false;
            if (expected == null || AnswerController.strings(expected).isEmpty()) {
                r.put("grading_status", "failed");
                details.put("error", "题目没有参考答案，无法评分");
            } else {
                r.put("grading_status", "graded");
                switch (type) {
                    case "single_choice", "multiple_choice" -> {
                        correct = choices(expected).equals(choices(given));
                        details.put("feedback", correct ? "回答正确" : "回答错误，正确答案是 " + String.join("", choices(expected)));
                    }
                    case "true_false" -> {
                        Boolean e = truth(expected);
                        Boolean g = truth(given);
                        correct = e != null ? e.equals(g) : String.valueOf(expected).trim().equals(String.valueOf(given).trim());
                        details.put("feedback", correct ? "判断正确" : "判断错误，正确答案是 " + (e == null ? expected : e ? "正确" : "错误"));
                    }
                    case "fill_blank" -> {
                        List<String> exp = blanks(expected, 1);
                        List<String> got = blanks(given, exp.size());
                        int ok = 0;
                        for (int i = 0; i < exp.size(); i++) {
                            if (i < got.size() && exp.get(i).equalsIgnoreCase(got.get(i))) {
                                ok++;
                            }
                        }
                        correct = ok == exp.size();
                        score = maxScore * ok / exp.size();
                        details.put("total_blanks", exp.size());
                        details.put("correct_blanks", ok);
                        details.put("feedback", "答对 " + ok + "/" + exp.size() + " 个空");
                        r.put("correct_answers", exp);
                    }
                    case "subjective" -> {
                        Set<String> ref = new LinkedHashSet<>(Text.tokens(expected.toString()));
                        Set<String> got = new HashSet<>(Text.tokens(given == null ? "" : given.toString()));
                        List<String> hit = ref.stream().filter(got::contains).collect(Collectors.toList());
                        List<String> miss = ref.stream().filter(t -> !got.contains(t)).collect(Collectors.toList());
                        double recall = ref.isEmpty() ? 0 : (double) hit.size() / ref.size();
                        score = maxScore * recall;
                        correct = recall >= 0.6;
                        details.put("highlights", hit.stream().filter(Text::wordLike)
                                .map(Text::plain).limit(8).collect(Collectors.toList()));
                        details.put("shortcomings", miss.stream().filter(Text::wordLike)
                                .map(t -> "未提到：" + Text.plain(t)).limit(8).collect(Collectors.toList()));
                        details.put("overall_feedback", "与参考答案的词语重合度为 " + Math.round(recall * 100) + "%");
                        details.put("scoring_breakdown", List.of(KnowledgeController.map("point", "与参考答案的词语重合", "weight", 1.0,
                                "achieved", round(recall), "comment", hit.size() + "/" + ref.size() + " 个词语")));
                    }
                    default -> {
                        r.put("grading_status", "failed");
                        details.put("error", "不支持的题型: " + type);
                    }
                }
                if (!type.equals("fill_blank") && !type.equals("subjective")) {
                    score = correct ? maxScore : 0;
                }
            }
            score = round(score);
            details.put("correct", correct);
            r.put("score", score);
            r.put("correct", correct);
            r.put("is_correct", correct);
            r.put("details", details);
            results.add(r);
            total += score;
            max += maxScore;
        }
        return KnowledgeController.ok("request_id", body.get("request_id"), "paper_id", body.get("paper_id"),
                "total_score", round(total), "total_max_score", round(max), "score_rate", max == 0 ? 0.0 : round(total / max),
                "results", results);
    }
}
