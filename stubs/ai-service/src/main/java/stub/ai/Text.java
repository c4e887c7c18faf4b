// Stand-in for the AI (RAG/LLM) backend, written from its callers in the main program - not the real service.
package stub.ai;

import java.util.*;

/**
 * Stand-in for the AI backend (written from its callers, not the real service):
 * text helpers - tokenizing (ASCII words + CJK characters and bigrams), overlap scoring,
 * chunking and sentence splitting.
 */
final class Text {

    private static final Set<String> STOP = new HashSet<>(Arrays.asList(
            "the", "a", "an", "is", "are", "was", "of", "to", "in", "on", "and", "or", "for", "what", "how",
            "which", "who", "do", "does", "it", "this", "that", "be", "with", "as", "by", "at",
            "的", "了", "是", "在", "和", "与", "及", "或", "也", "就", "都", "而", "之", "我", "你", "他", "她", "它",
            "们", "这", "那", "有", "吗", "呢", "吧", "啊", "么", "什", "怎", "请", "一", "个", "中", "为", "对", "将", "被"));

    private Text() {
    }

    static boolean cjk(int cp) {
        return Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
    }

    /** Tokens in order: lower-case ASCII words, single CJK characters and CJK bigrams ("b:" prefixed). */
    static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        StringBuilder word = new StringBuilder();
        int prevCjk = -1;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp < 128 && Character.isLetterOrDigit(cp)) {
                word.append((char) Character.toLowerCase(cp));
                prevCjk = -1;
                continue;
            }
            flush(word, out);
            if (cjk(cp)) {
                String c = new String(Character.toChars(cp));
                if (!STOP.contains(c)) {
                    out.add(c);
                }
                if (prevCjk >= 0) {
                    out.add("b:" + new String(Character.toChars(prevCjk)) + c);
                }
                prevCjk = cp;
            } else {
                prevCjk = -1;
            }
        }
        flush(word, out);
        return out;
    }

    private static void flush(StringBuilder word, List<String> out) {
        if (word.length() > 0) {
            String w = word.toString();
            if (!STOP.contains(w)) {
                out.add(w);
            }
            word.setLength(0);
        }
    }

    static double weight(String t) {
        return t.startsWith("b:") || t.length() > 1 ? 2.0 : 1.0;
    }

    /** Share of the query's token weight found in the text, 0..1. */
    static double score(String query, String text) {
        Set<String> q = new LinkedHashSet<>(tokens(query));
        Set<String> d = new HashSet<>(tokens(text));
        double total = 0;
        double hit = 0;
        for (String t : q) {
            total += weight(t);
            if (d.contains(t)) {
                hit += weight(t);
            }
        }
        return total == 0 ? 0 : Math.round(hit / total * 10000) / 10000.0;
    }

    /** Whether a token reads like a word: an English word, or a CJK bigram without filler characters. */
    static boolean wordLike(String t) {
        if (!t.startsWith("b:")) {
            return t.length() > 1;
        }
        return t.substring(2).codePoints().noneMatch(cp -> STOP.contains(new String(Character.toChars(cp))));
    }

    /** Readable form of a token (bigram prefix removed). */
    static String plain(String t) {
        return t.startsWith("b:") ? t.substring(2) : t;
    }

    /** Sentences of a text (split at Chinese/English sentence ends and line breaks). */
    static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String s : text.split("(?<=[。！？!?；;])|(?<=\\.)\\s+|\\n+")) {
            s = s.replaceAll("^#+\\s*", "").trim();
            if (s.length() >= 6) {
                out.add(s);
            }
        }
        return out;
    }

    /** A chunk piece: text plus the page and section it starts in. */
    record Piece(String text, int page, String section) {
    }

    /** Splits text into chunks of at most max chars: pages by form feed, paragraphs, then sentences. */
    static List<Piece> chunk(String text, int max) {
        List<Piece> out = new ArrayList<>();
        String[] pages = text.replace("\r\n", "\n").replace('\r', '\n').split("\f");
        String section = "";
        for (int p = 0; p < pages.length; p++) {
            StringBuilder cur = new StringBuilder();
            String curSection = section;
            for (String para : pages[p].split("\\n\\s*\\n")) {
                para = para.trim();
                if (para.isEmpty()) {
                    continue;
                }
                if (para.startsWith("#")) {
                    flushChunk(cur, p + 1, curSection, out);
                    section = para.split("\n")[0].replaceAll("^#+\\s*", "").trim();
                    curSection = section;
                }
                List<String> parts = para.length() <= max ? List.of(para)
                        : Arrays.asList(para.split("(?<=[。！？!?；;.\\n])"));
                for (String part : parts) {
                    while (part.length() > max) {
                        flushChunk(cur, p + 1, curSection, out);
                        out.add(new Piece(part.substring(0, max).trim(), p + 1, curSection));
                        part = part.substring(max);
                    }
                    if (cur.length() + part.length() + 1 > max) {
                        flushChunk(cur, p + 1, curSection, out);
                        curSection = section;
                    }
                    if (cur.length() > 0) {
                        cur.append(parts.size() == 1 ? "\n" : "");
                    }
                    cur.append(part);
                }
            }
            flushChunk(cur, p + 1, curSection, out);
        }
        return out;
    }

    private static void flushChunk(StringBuilder cur, int page, String section, List<Piece> out) {
        String t = cur.toString().trim();
        if (!t.isEmpty()) {
            out.add(new Piece(t, page, section));
        }
        cur.setLength(0);
    }
}
