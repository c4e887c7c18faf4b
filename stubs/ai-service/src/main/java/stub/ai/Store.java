// Stand-in for the AI (RAG/LLM) backend, written from its callers in the main program - not the real service.
package stub.ai;

import java.time.LocalDateTime;
import java.util.*;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the AI backend (written from its callers, not the real service):
 * the in-memory store of collections, documents, chunks, images and asked questions.
 */
@Component
class Store {

    static final Set<String> IMAGE_EXT = Set.of("png", "jpg", "jpeg", "gif", "webp", "bmp");

    static final class Coll {
        String name;
        Map<String, Object> info = new LinkedHashMap<>();
        String createdAt = now();
    }

    static final class Doc {
        String collection;
        String filename;
        int version = 1;
        boolean deprecated;
        long size;
        String uploadedAt = now();
        List<Map<String, Object>> history = new ArrayList<>();
    }

    static final class Chunk {
        String id;
        String collection;
        String filename;
        int index;
        int page = 1;
        String section = "";
        String type = "text";
        String content;
        Map<String, Object> extra = new LinkedHashMap<>();
        String createdAt = now();
    }

    static final class Img {
        String id;
        String filename;
        String collection;
        byte[] bytes;
        String createdAt = now();
    }

    record Query(String kind, String query, String answer, int hits, LocalDateTime time) {
    }

    record Hit(Chunk chunk, double score) {
    }

    final Map<String, Coll> collections = new LinkedHashMap<>();
    final Map<String, Doc> docs = new LinkedHashMap<>();
    final Map<String, Chunk> chunks = new LinkedHashMap<>();
    final Map<String, Img> images = new LinkedHashMap<>();
    final List<Query> queries = new ArrayList<>();

    static String now() {
        return LocalDateTime.now().withNano(0).toString();
    }

    static String ext(String filename) {
        int i = filename.lastIndexOf('.');
        return i < 0 ? "" : filename.substring(i + 1).toLowerCase();
    }

    Coll collection(String name) {
        return collections.computeIfAbsent(name, n -> {
            Coll c = new Coll();
            c.name = n;
            return c;
        });
    }

    Doc doc(String collection, String filename) {
        Doc d = docs.get(collection + "\u0000" + filename);
        if (d == null && filename.contains("+")) {
            d = docs.get(collection + "\u0000" + filename.replace('+', ' '));
        }
        return d;
    }

    List<Chunk> chunksOf(String collection, String filename) {
        return chunks.values().stream()
                .filter(c -> c.collection.equals(collection) && (filename == null || filename.equals(c.filename)))
                .collect(Collectors.toList());
    }

    /** Stores an uploaded file: an image is kept as an image (plus one image chunk); other files as UTF-8 text chunks. */
    List<Chunk> upload(String collection, String filename, byte[] bytes) {
        collection(collection);
        Doc old = doc(collection, filename);
        removeDoc(collection, filename);
        Doc d = new Doc();
        d.collection = collection;
        d.filename = filename;
        d.size = bytes.length;
        d.version = old == null ? 1 : old.version + 1;
        if (old != null) {
            d.history.addAll(old.history);
        }
        d.history.add(event(d.version, "upload", null));
        docs.put(collection + "\u0000" + filename, d);
        List<Chunk> made = new ArrayList<>();
        if (IMAGE_EXT.contains(ext(filename))) {
            Img img = new Img();
            img.id = "img_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            img.filename = filename;
            img.collection = collection;
            img.bytes = bytes;
            images.put(img.id, img);
            Chunk c = newChunk(img.id, collection, filename, 0, "[图片] " + filename);
            c.type = "image";
            c.extra.put("image_id", img.id);
            made.add(c);
        } else {
            String text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8)
                    .replaceAll("[\\uFFFD\\x00-\\x08\\x0B\\x0E-\\x1F\\x7F]", "");
            List<Text.Piece> pieces = Text.chunk(text, 500);
            for (int i = 0; i < pieces.size(); i++) {
                Chunk c = newChunk(UUID.randomUUID().toString(), collection, filename, i, pieces.get(i).text());
                c.page = pieces.get(i).page();
                c.section = pieces.get(i).section();
                made.add(c);
            }
        }
        made.forEach(c -> chunks.put(c.id, c));
        return made;
    }

    static Chunk newChunk(String id, String collection, String filename, int index, String content) {
        Chunk c = new Chunk();
        c.id = id;
        c.collection = collection;
        c.filename = filename;
        c.index = index;
        c.content = content;
        return c;
    }

    static Map<String, Object> event(int version, String action, String reason) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", version);
        m.put("action", action);
        if (reason != null && !reason.isEmpty()) {
            m.put("reason", reason);
        }
        m.put("time", now());
        return m;
    }

    /** Removes a document, its chunks and its images; answers the number of chunks removed. */
    int removeDoc(String collection, String filename) {
        Doc d = doc(collection, filename);
        String name = d != null ? d.filename : filename;
        if (d != null) {
            docs.remove(collection + "\u0000" + name);
        }
        List<Chunk> gone = chunksOf(collection, name);
        gone.forEach(c -> chunks.remove(c.id));
        images.values().removeIf(i -> i.collection.equals(collection) && i.filename.equals(name));
        return gone.size();
    }

    void removeCollection(String name) {
        collections.remove(name);
        docs.values().removeIf(d -> d.collection.equals(name));
        chunks.values().removeIf(c -> c.collection.equals(name));
        images.values().removeIf(i -> i.collection.equals(name));
    }

    boolean deprecated(Chunk c) {
        Doc d = c.filename == null ? null : docs.get(c.collection + "\u0000" + c.filename);
        return d != null && d.deprecated;
    }

    /** Ranks the live chunks of the given collections (all when empty) against the query. */
    List<Hit> search(String query, Collection<String> colls, int topK) {
        return chunks.values().stream()
                .filter(c -> (colls == null || colls.isEmpty() || colls.contains(c.collection)) && !deprecated(c))
                .map(c -> new Hit(c, Text.score(query, c.content + " " + (c.filename == null ? "" : c.filename))))
                .filter(h -> h.score() > 0)
                .sorted(Comparator.comparingDouble(Hit::score).reversed())
                .limit(topK)
                .collect(Collectors.toList());
    }

    void record(String kind, String query, String answer, int hits) {
        queries.add(new Query(kind, query, answer, hits, LocalDateTime.now()));
    }

    List<Query> queriesSince(LocalDateTime from) {
        return queries.stream().filter(q -> !q.time().isBefore(from)).collect(Collectors.toList());
    }

    /** Flat metadata of a chunk, as the callers read it. */
    Map<String, Object> meta(Chunk c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("chunk_id", c.id);
        if (c.filename != null) {
            m.put("source", c.filename);
            m.put("filename", c.filename);
            m.put("doc_type", ext(c.filename));
        }
        m.put("collection", c.collection);
        m.put("chunk_index", c.index);
        m.put("page", c.page);
        if (!c.section.isEmpty()) {
            m.put("section", c.section);
        }
        m.put("chunk_type", c.type);
        Doc d = c.filename == null ? null : docs.get(c.collection + "\u0000" + c.filename);
        m.put("version", d == null ? 1 : d.version);
        m.put("deprecated", d != null && d.deprecated);
        m.put("created_at", c.createdAt);
        m.putAll(c.extra);
        return m;
    }

    /** A chunk as listed by the chunk endpoints. */
    Map<String, Object> view(Chunk c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("chunk_id", c.id);
        m.put("chunk_index", c.index);
        m.put("content", c.content);
        m.put("metadata", meta(c));
        return m;
    }
}
