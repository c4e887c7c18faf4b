package top.tqx.demo_1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Base of the HTTP tests: the whole application on a random port, the real database and Redis,
 * and the AI stand-in of stubs/ running on its port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTestSupport {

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
        return result.path("data").path("token").asText(null);
    }

    protected void clearRateLimits() {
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

    protected JsonNode call(HttpMethod method, String path, Object body, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.setBearerAuth(token);
        }
        if (body != null && !(body instanceof HttpEntity)) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        HttpEntity<?> entity = body instanceof HttpEntity<?> e ? withAuth(e, token) : new HttpEntity<>(body, headers);
        String response = rest.exchange(path, method, entity, String.class).getBody();
        try {
            return response == null ? JSON.nullNode() : JSON.readTree(response);
        } catch (Exception e) {
            return JSON.getNodeFactory().textNode(response);
        }
    }

    private HttpEntity<?> withAuth(HttpEntity<?> entity, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.putAll(entity.getHeaders());
        if (token != null) {
            headers.setBearerAuth(token);
        }
        return new HttpEntity<>(entity.getBody(), headers);
    }

    protected static boolean ok(JsonNode result) {
        return result.path("code").asInt() == 200;
    }
}
