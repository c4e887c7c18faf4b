/*
 * Exercises login, the login rate limit, current-user lookups and logout against the running
 * application through the base helpers. Tests that count logins clear the Redis rate-limit keys
 * before and after, so the count starts at zero and the logins made here do not reach other tests.
 */
package top.tqx.demo_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class AuthApiTest extends ApiTestSupport {

    @Test
    void loginAnswersTokenAndRefusesWrongPassword() {
        assertNotNull(login("admin", "admin123456"));
        // The successful login above was itself counted, so the counter is cleared again before
        // the wrong-password attempt.
        clearRateLimits();
        JsonNode wrong = post("/auth/login", Map.of("username", "admin", "password", "nope"), null);
        assertFalse(ok(wrong));
        assertTrue(wrong.path("message").asText().contains("用户名或密码错误"));
    }

    @Test
    void sixthLoginWithinAMinuteIsRefused() {
        clearRateLimits();
        Map<String, String> body = Map.of("username", "user", "password", "123456");
        // Five logins in a row succeed and the sixth gets the too-many-requests message, which
        // puts the limit at five per window.
        for (int i = 0; i < 5; i++) {
            assertTrue(ok(post("/auth/login", body, null)));
        }
        JsonNode sixth = post("/auth/login", body, null);
        assertTrue(sixth.path("message").asText().contains("请求过于频繁"));
        clearRateLimits();
        // a counter left without expiry (its first expire failed) gets one on the next request
        String key = "rate_limit:127.0.0.1:/auth/login";
        redis.opsForValue().set(key, "1");
        assertTrue(ok(post("/auth/login", body, null)));
        // Redis reports -1 for a key with no expiry, so a positive value shows the request gave
        // the counter a time limit.
        assertTrue(redis.getExpire(key) > 0);
        clearRateLimits();
    }

    @Test
    void whoAmI() {
        JsonNode info = get("/auth/user/info", admin());
        assertEquals("admin", info.path("data").path("username").asText());
        assertTrue(get("/auth/user/roles", admin()).path("data").size() > 0);
        assertFalse(get("/auth/user/main-role", admin()).path("data").path("roleName").asText("").isEmpty());
        // Without a token the refusal shows up as 403 in the body's code field.
        assertEquals(403, get("/auth/user/info", null).path("code").asInt());
    }

    @Test
    void logoutEndsTheToken() {
        String token = login("user", "123456");
        assertTrue(ok(get("/auth/user/info", token)));
        assertTrue(ok(post("/auth/logout", null, token)));
        // The token that worked before logout is refused afterwards.
        assertEquals(403, get("/auth/user/info", token).path("code").asInt());
    }
}
