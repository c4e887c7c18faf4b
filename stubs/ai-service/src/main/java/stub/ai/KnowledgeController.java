// Stand-in for the AI (RAG/LLM) backend, written from its callers in the main program - not the real service.
package stub.ai;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.*;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stand-in for the AI backend (written from its callers, not the real service):
 * collections, documents, chunks, sync and images, all kept in {@link Store}.
 */
@RestController
class KnowledgeController {

    private final Store store;
    private final com.fasterxml.jackson.databind.ObjectMapper json;

    KnowledgeController(Store store, com.fasterxml.jackson.databind.ObjectMapper json) {
        this.store = store;
        this.json = json;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.putAll(map(kv));
        return m;
    }

    /** An ordered map of the given key/value pairs, null values left out. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    static ResponseEntity<Map<String, Object>> fail(HttpStatus status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("error", message);
        m.put("message", message);
        return ResponseEntity.status(status).body(m);
    }

    /** Path segments after the prefix, each decoded once more if it still looks percent-encoded. */
    static List<String> segments(HttpServletRequest req, String prefix) {
        String raw = req.getRequestURI().substring(req.getContextPath().length() + prefix.length());
        List<String> out = new ArrayList<>();
        for (String s : raw.split("/")) {
            if (!s.isEmpty()) {
                out.add(decode(s));
            }
        }
        return out;
    }

    static String decode(String s) {
        String d = URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        if (d.matches("(?s).*%[0-9A-Fa-f]{2}.*")) {
            try {
                d = URLDecoder.decode(d, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                // a literal '%' in the name
            }
        }
        return d;
    }

    // ---------------------------------------------------------------- collections

    private Map<String, Object> collView(Store.Coll c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", c.name);
        m.putAll(c.info);
        m.putIfAbsent("display_name", c.name);
        m.put("document_count", store.docs.values().stream().filter(d -> d.collection.equals(c.name)).count());
        m.put("chunk_count", store.chunksOf(c.name, null).size());
        m.put("created_at", c.createdAt);
        return m;
    }

    @GetMapping("/collections")
    Map<String, Object> listCollections() {
        List<Map<String, Object>> list = store.collections.values().stream().map(this::collView).collect(Collectors.toList());
        return ok("collections", list, "total", list.size());
    }

    @PostMapping("/collections")
    ResponseEntity<Map<String, Object>> createCollection(@RequestBody Map<String, Object> body) {
        Object name = body.get("name");
        if (name == null || name.toString().isBlank()) {
            return fail(HttpStatus.BAD_REQUEST, "name is required");
        }
        boolean existed = store.collections.containsKey(name.toString());
        Store.Coll c = store.collection(name.toString());
        body.forEach((k, v) -> {
            if (!k.equals("name") && v != null) {
                c.info.put(k, v);
            }
        });
        return ResponseEntity.ok(ok("message", existed ? "collection already exists, updated" : "collection created",
                "created", !existed, "collection", collView(c)));
    }

    @PutMapping("/collections/{name}")
    Map<String, Object> updateCollection(@PathVariable String name, @RequestBody Map<String, Object> body) {
        Store.Coll c = store.collection(name);
        body.forEach((k, v) -> {
            if (v != null) {
                c.info.put(k, v);
            }
        });
        return ok("message", "collection updated", "collection", collView(c));
    }

    @DeleteMapping("/collections/{name}")
    Map<String, Object> deleteCollection(@PathVariable String name) {
        boolean existed = store.collections.containsKey(name);
        int chunks = store.chunksOf(name, null).size();
        store.removeCollection(name);
        return ok("message", existed ? "collection deleted" : "collection did not exist", "deleted", existed,
                "deleted_chunks", chunks);
    }

    @GetMapping("/collections/{name}/chunks")
    Map<String, Object> collectionChunks(@PathVariable String name,
            @RequestParam(defaultValue = "100") int limit, @RequestParam(defaultValue = "0") int offset) {
        List<Store.Chunk> all = store.chunksOf(name, null);
        List<Map<String, Object>> page = all.stream().skip(Math.max(0, offset)).limit(Math.max(0, limit))
                .map(store::view).collect(Collectors.toList());
        return ok("collection", name, "total", all.size(), "limit", limit, "offset", offset, "chunks", page);
    }

    // ---------------------------------------------------------------- documents

    @PostMapping(value = "/documents/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    ResponseEntity<Map<String, Object>> upload(@RequestParam("file") MultipartFile file,
            @RequestParam("collection") String collection) throws java.io.IOException {
        String filename = file.getOriginalFilename();
        if (filename == null || filename.isBlank()) {
            return fail(HttpStatus.BAD_REQUEST, "file has no name");
        }
        byte[] bytes = file.getBytes();
        List<Store.Chunk> made = store.upload(collection, filename, bytes);
        Map<String, Object> m = ok("message", "uploaded " + filename + " into " + collection, "collection", collection,
                "filename", filename, "chunkCount", made.size(),
                "file", Map.of("path", collection + "/" + filename, "size", bytes.length),
                "vectorization", Map.of("chunk_count", made.size()));
        if (!made.isEmpty() && "image".equals(made.get(0).type)) {
            m.put("image_id", made.get(0).id);
        }
        return ResponseEntity.ok(m);
    }

    @RequestMapping(value = "/documents/{collection}/**", method = {RequestMethod.GET, RequestMethod.DELETE})
    ResponseEntity<Map<String, Object>> documents(HttpServletRequest req,
            @RequestParam(required = false) Integer page, @RequestParam(name = "page_size", required = false) Integer pageSize,
            @RequestParam(name = "chunk_index", required = false) Integer chunkIndex,
            @RequestParam(required = false) Integer context) {
        List<String> seg = segments(req, "/documents/");
        String collection = seg.get(0);
        if ("DELETE".equals(req.getMethod())) {
            String filename = String.join("/", seg.subList(1, seg.size()));
            boolean existed = store.doc(collection, filename) != null;
            int removed = store.removeDoc(collection, filename);
            return ResponseEntity.ok(ok("message", existed ? "document deleted" : "document did not exist",
                    "collection", collection, "filename", filename, "deleted", existed, "deleted_chunks", removed));
        }
        String action = seg.size() >= 2 ? seg.get(seg.size() - 1) : "";
        if (!action.equals("chunks") && !action.equals("preview")) {
            return fail(HttpStatus.NOT_FOUND, "unknown document action");
        }
        String filename = String.join("/", seg.subList(1, seg.size() - 1));
        // an empty file name stands for the chunks added through POST /chunks (they have no document)
        Store.Doc doc = filename.isEmpty() ? null : store.doc(collection, filename);
        if (doc == null && !filename.isEmpty()) {
            return fail(HttpStatus.NOT_FOUND, "document not found: " + collection + "/" + filename);
        }
        String name = doc == null ? null : doc.filename;
        List<Store.Chunk> all = store.chunksOf(collection, name).stream()
                .filter(c -> name != null || c.filename == null).collect(Collectors.toList());
        if (action.equals("chunks")) {
            int p = page == null || page < 1 ? 1 : page;
            int size = pageSize == null || pageSize < 1 ? 20 : pageSize;
            List<Map<String, Object>> list = all.stream().skip((long) (p - 1) * size).limit(size)
                    .map(store::view).collect(Collectors.toList());
            return ResponseEntity.ok(ok("collection", collection, "filename", name, "total", all.size(),
                    "page", p, "page_size", size, "chunks", list));
        }
        int target = chunkIndex == null ? 0 : chunkIndex;
        int ctx = context == null ? 1 : Math.max(0, context);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Store.Chunk c : all) {
            if (Math.abs(c.index - target) <= ctx) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("chunk_id", c.id);
                m.put("chunk_index", c.index);
                m.put("document", c.content);
                m.put("is_target", c.index == target);
                m.put("metadata", store.meta(c));
                list.add(m);
            }
        }
        if (list.stream().noneMatch(m -> Boolean.TRUE.equals(m.get("is_target")))) {
            return fail(HttpStatus.NOT_FOUND, "chunk_index " + target + " not in " + collection + "/" + filename);
        }
        return ResponseEntity.ok(ok("collection", collection, "filename", name, "chunk_index", target,
                "context", ctx, "total_chunks", all.size(), "chunks", list));
    }

    @RequestMapping(value = "/collections/{name}/documents/**", method = {RequestMethod.GET, RequestMethod.POST})
    ResponseEntity<Map<String, Object>> documentVersions(HttpServletRequest req,
            @RequestParam(defaultValue = "10") int limit) throws java.io.IOException {
        // read by hand: /restore comes without a body and with HttpURLConnection's default form content type
        byte[] raw = req.getInputStream().readAllBytes();
        Map<?, ?> body = raw.length > 0 && new String(raw, StandardCharsets.UTF_8).trim().startsWith("{")
                ? json.readValue(raw, Map.class) : Map.of();
        List<String> seg = segments(req, "/collections/");
        if (seg.size() < 4 || !seg.get(1).equals("documents")) {
            return fail(HttpStatus.NOT_FOUND, "unknown path");
        }
        String collection = seg.get(0);
        String action = seg.get(seg.size() - 1);
        String filename = String.join("/", seg.subList(2, seg.size() - 1));
        boolean get = "GET".equals(req.getMethod());
        if (get != action.equals("versions") || !Set.of("deprecate", "restore", "versions").contains(action)) {
            return fail(HttpStatus.NOT_FOUND, "unknown document action");
        }
        Store.Doc doc = store.doc(collection, filename);
        if (doc == null) {
            return fail(HttpStatus.NOT_FOUND, "document not found: " + collection + "/" + filename);
        }
        if (!get) {
            boolean deprecate = action.equals("deprecate");
            Object reason = body.get("reason");
            doc.deprecated = deprecate;
            doc.history.add(Store.event(doc.version, action, reason == null ? null : reason.toString()));
        }
        List<Map<String, Object>> hist = new ArrayList<>(doc.history);
        Collections.reverse(hist);
        return ResponseEntity.ok(ok("message", get ? null : "document " + action + "d", "collection", collection,
                "filename", doc.filename, "version", doc.version, "deprecated", doc.deprecated,
                "chunk_count", store.chunksOf(collection, doc.filename).size(),
                "versions", get ? hist.subList(0, Math.min(Math.max(limit, 0), hist.size())) : null,
                "total", get ? hist.size() : null));
    }

    // ---------------------------------------------------------------- chunks, sync

    @PostMapping("/chunks")
    ResponseEntity<Map<String, Object>> createChunk(@RequestBody Map<String, Object> body) {
        Object coll = body.get("collection");
        Object content = body.get("content");
        if (coll == null || content == null || content.toString().isBlank()) {
            return fail(HttpStatus.BAD_REQUEST, "collection and content are required");
        }
        store.collection(coll.toString());
        int index = (int) store.chunksOf(coll.toString(), null).stream().filter(c -> c.filename == null).count();
        Store.Chunk c = Store.newChunk(UUID.randomUUID().toString(), coll.toString(), null, index, content.toString());
        applyMeta(c, body.get("metadata"));
        store.chunks.put(c.id, c);
        return ResponseEntity.ok(ok("message", "chunk created", "chunk_id", c.id, "id", c.id, "chunk", store.view(c)));
    }

    private static void applyMeta(Store.Chunk c, Object metadata) {
        if (metadata instanceof Map<?, ?> meta) {
            meta.forEach((k, v) -> {
                if ("section".equals(k)) {
                    c.section = v == null ? "" : v.toString();
                } else if (v != null) {
                    c.extra.put(k.toString(), v);
                }
            });
        }
    }

    @PutMapping("/chunks/{id}")
    ResponseEntity<Map<String, Object>> updateChunk(@PathVariable String id, @RequestBody Map<String, Object> body) {
        Store.Chunk c = store.chunks.get(id);
        if (c == null) {
            return fail(HttpStatus.NOT_FOUND, "chunk not found: " + id);
        }
        if (body.get("content") != null) {
            c.content = body.get("content").toString();
        }
        applyMeta(c, body.get("metadata"));
        return ResponseEntity.ok(ok("message", "chunk updated", "chunk_id", id, "chunk", store.view(c)));
    }

    @DeleteMapping("/chunks/{id}")
    ResponseEntity<Map<String, Object>> deleteChunk(@PathVariable String id) {
        Store.Chunk c = store.chunks.remove(id);
        if (c == null) {
            return fail(HttpStatus.NOT_FOUND, "chunk not found: " + id);
        }
        return ResponseEntity.ok(ok("message", "chunk deleted", "chunk_id", id));
    }

    @PostMapping("/sync")
    Map<String, Object> sync() {
        return ok("status", "completed", "collections", store.collections.size(), "documents", store.docs.size(),
                "chunks", store.chunks.size(), "synced_at", Store.now());
    }

    // ---------------------------------------------------------------- images

    private static String bareId(String id) {
        return id.replaceFirst("(?i)\\.(jpg|jpeg|png|gif|webp|bmp)$", "");
    }

    @GetMapping("/images/list")
    Map<String, Object> listImages(@RequestParam(defaultValue = "50") int limit,
            @RequestParam(defaultValue = "0") int offset) {
        List<Map<String, Object>> list = store.images.values().stream().skip(Math.max(0, offset)).limit(Math.max(0, limit))
                .map(i -> map("image_id", i.id, "filename", i.filename, "collection", i.collection, "page", 1,
                        "size", i.bytes.length, "created_at", i.createdAt))
                .collect(Collectors.toList());
        return ok("images", list, "total", store.images.size(), "limit", limit, "offset", offset);
    }

    @GetMapping("/images/stats")
    Map<String, Object> imageStats() {
        long size = store.images.values().stream().mapToLong(i -> i.bytes.length).sum();
        Map<String, Long> byColl = store.images.values().stream()
                .collect(Collectors.groupingBy(i -> i.collection, TreeMap::new, Collectors.counting()));
        return ok("total", store.images.size(), "total_size", size, "by_collection", byColl);
    }

    @GetMapping("/images/{id}")
    ResponseEntity<byte[]> image(@PathVariable String id) {
        Store.Img img = store.images.get(bareId(id));
        if (img == null) {
            return ResponseEntity.notFound().build();
        }
        String ext = Store.ext(img.filename);
        return ResponseEntity.ok().contentType(MediaType.parseMediaType("image/" + (ext.equals("jpg") ? "jpeg" : ext)))
                .body(img.bytes);
    }

    @GetMapping("/images/{id}/info")
    ResponseEntity<Map<String, Object>> imageInfo(@PathVariable String id) {
        Store.Img img = store.images.get(bareId(id));
        if (img == null) {
            return fail(HttpStatus.NOT_FOUND, "image not found: " + id);
        }
        Map<String, Object> m = ok("image_id", img.id, "format", Store.ext(img.filename).toUpperCase()
                .replace("JPG", "JPEG"), "size_bytes", img.bytes.length, "url", "/images/" + img.id,
                "filename", img.filename, "collection", img.collection);
        try {
            java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(new ByteArrayInputStream(img.bytes));
            if (bi != null) {
                m.put("width", bi.getWidth());
                m.put("height", bi.getHeight());
                m.put("mode", bi.getColorModel().hasAlpha() ? "RGBA" : bi.getColorModel().getNumComponents() == 1 ? "L" : "RGB");
            }
        } catch (java.io.IOException ignored) {
            // size unknown for unreadable images
        }
        return ResponseEntity.ok(m);
    }
}
