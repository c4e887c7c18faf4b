/*
 * Gives the HTTP tests a shared base in which each helper sends a request through the autowired
 * TestRestTemplate to the running application and parses the reply body into a Jackson tree, so
 * tests check its code, message and data fields. Tokens for the two fixed accounts come from one
 * login each and are cached in a static map that every test class in the JVM shares. Login first
 * deletes the Redis rate-limit counters so repeated logins are not refused. Upload, vectorize and
 * await build on call to create files and then poll until background indexing reports completion.
 */
package top.tqx.demo_1;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Base of the HTTP tests: the whole application on its own port (8080, where the AI stand-in of
 * stubs/ reads the ratings for its reports), the real database and Redis, and the stand-in running
 * on its port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class ApiTestSupport {

    /**
     * Static so the cache outlives the per-test instances JUnit creates, keyed by username;
     * computeIfAbsent stores nothing when login yields null, so a failed login is retried on the
     * next call instead of being cached.
     */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    protected static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected StringRedisTemplate redis;

    protected String admin() {
        return TOKENS.computeIfAbsent("admin", u -> login(u, "admin123456"));
    }

    protected String user() {
        return TOKENS.computeIfAbsent("user", u -> login(u, "123456"));
    }

    /** Logs in through /auth/login after clearing the login rate-limit counter. */
    protected String login(String username, String password) {
        clearRateLimits();
        JsonNode result = call(HttpMethod.POST, "/auth/login", Map.of("username", username, "password", password), null);
        // path never returns null; when the reply has no data.token, asText(null) answers null
        // rather than an empty string.
        return result.path("data").path("token").asText(null);
    }

    protected void clearRateLimits() {
        // Removes every counter under the prefix, for all clients and paths, so logins made by
        // earlier tests do not count toward this one.
        redis.delete(redis.keys("rate_limit:*"));
    }

    protected JsonNode get(String path, String token) {
        return call(HttpMethod.GET, path, null, token);
    }

    protected JsonNode post(String path, Object body, String token) {
        return call(HttpMethod.POST, path, body, token);
    }

    protected JsonNode put(String path, Object body, String token) {
        return call(HttpMethod.PUT, path, body, token);
    }

    protected JsonNode delete(String path, String token) {
        return call(HttpMethod.DELETE, path, null, token);
    }

    /**
     * TestRestTemplate does not throw on error statuses, so a 400 or 403 reply still arrives here
     * as a body whose code field the tests read.
     */
    protected JsonNode call(HttpMethod method, String path, Object body, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.setBearerAuth(token);
        }
        // A prebuilt HttpEntity, such as the multipart form from upload, carries its own content
        // type and must not be forced to JSON.
        if (body != null && !(body instanceof HttpEntity)) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        HttpEntity<?> entity = body instanceof HttpEntity<?> e ? withAuth(e, token) : new HttpEntity<>(body, headers);
        String response = rest.exchange(path, method, entity, String.class).getBody();
        try {
            // An empty body becomes a null node, so later path calls yield missing nodes and ok
            // answers false; a body that is not JSON, such as the CSV export, falls to the catch
            // and comes back as a text node holding the raw string.
            return response == null ? JSON.nullNode() : JSON.readTree(response);
        } catch (Exception e) {
            return JSON.getNodeFactory().textNode(response);
        }
    }

    private HttpEntity<?> withAuth(HttpEntity<?> entity, String token) {
        // Spring exposes an HttpEntity's headers read-only, so they are copied into a fresh
        // HttpHeaders before the bearer token is added.
        HttpHeaders headers = new HttpHeaders();
        headers.putAll(entity.getHeaders());
        if (token != null) {
            headers.setBearerAuth(token);
        }
        return new HttpEntity<>(entity.getBody(), headers);
    }

    /** Uploads a text file through /file/upload with extra form fields; answers the whole result. */
    protected JsonNode upload(String fileName, String content, String token, Map<String, String> fields) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource reports no filename by default, and without one the multipart writer
        // sends the part as a plain field rather than a file, so the name is supplied here.
        form.add("file", new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        fields.forEach(form::add);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // Goes through post and call, so the token is added by withAuth while the multipart
        // content type set here is kept.
        return post("/file/upload", new HttpEntity<>(form, headers), token);
    }

    /** Uploads a public text file as admin and answers its id. */
    protected long uploadText(String fileName, String content) {
        JsonNode result = upload(fileName, content, admin(), Map.of("isPublic", "true"));
        if (!ok(result)) {
            throw new AssertionError("upload failed: " + result);
        }
        // The ok check above guarantees a successful reply, so data.id is expected to be present
        // here.
        return result.path("data").path("id").asLong();
    }

    /** Vectorizes a file into a collection and waits until the file is indexed. */
    protected void vectorize(String collection, long fileId) {
        JsonNode result = post("/collection/" + collection + "/vectorize?fileId=" + fileId, null, admin());
        if (!ok(result)) {
            throw new AssertionError("vectorize failed: " + result);
        }
        // Re-reads the file info every 200 ms; any status other than INDEXED, including a failure
        // status, keeps waiting until the 30 s limit throws.
        await(() -> "INDEXED".equals(get("/file/info/" + fileId, admin()).path("data").path("processStatus").asText()));
    }

    /** Waits up to 30 s for a condition that background work makes true. */
    protected static void await(Supplier<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 30000;
        // The condition is checked before any sleep, so one that already holds returns at once;
        // the total wait can pass 30 s by at most one sleep plus one check.
        while (!condition.get()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in 30 s");
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing so callers up the stack still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    protected static boolean ok(JsonNode result) {
        // Compares the code field of the body, not the HTTP status; a missing code reads as 0 and
        // counts as failure.
        return result.path("code").asInt() == 200;
    }
}
