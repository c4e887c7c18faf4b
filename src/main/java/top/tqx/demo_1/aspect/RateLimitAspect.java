/*
 * Enforces @RateLimit on annotated methods during web requests with a fixed-window counter. around
 * takes the Redis path when a RedisUtil bean is present and the in-memory map otherwise, and the
 * Redis path also falls back to the map when a Redis call throws. Both paths build the same
 * counter key with generateKey and count the current call before checking it. Once the count
 * passes maxRequests they throw a RuntimeException before the target method runs.
 */
package top.tqx.demo_1.aspect;

import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import top.tqx.demo_1.annotation.RateLimit;
import top.tqx.demo_1.util.IpUtil;
import top.tqx.demo_1.util.RedisUtil;

@Aspect
@Component
public class RateLimitAspect {

    private static final Logger log = LoggerFactory.getLogger(RateLimitAspect.class);

    /**
     * Optional injection: with no RedisUtil bean the field stays null and every call goes to
     * localCache.
     */
    @Autowired(required = false)
    private RedisUtil redisUtil;

    /**
     * Per-process counters using the same keys as Redis; an entry is created on first use and
     * reset in place when its window lapses.
     */
    private final ConcurrentHashMap<String, RateLimitInfo> localCache = new ConcurrentHashMap<>();

    @Around("@annotation(rateLimit)")
    public Object around(ProceedingJoinPoint joinPoint, RateLimit rateLimit) throws Throwable {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // No servlet request is bound to the current thread, so there is nothing to build a key
        // from and the method runs unthrottled.
        if (attributes == null) {
            return joinPoint.proceed();
        }

        HttpServletRequest request = attributes.getRequest();

        // 使用Redis分布式限流
        if (redisUtil != null) {
            return handleWithRedis(joinPoint, rateLimit, request);
        }

        return handleWithLocalCache(joinPoint, rateLimit, request);
    }

    private Object handleWithRedis(ProceedingJoinPoint joinPoint, RateLimit rateLimit,
                                    HttpServletRequest request) throws Throwable {
        String key = generateKey(request, rateLimit);

        Long count;
        try {
            // A count of 1 marks the first call of a window; once the key expires, counting
            // restarts from 1.
            count = redisUtil.increment(key);

            // 首次计数或上次设置过期失败（键无过期时间）时设置过期
            if (count == 1 || redisUtil.getExpire(key) == -1) {
                redisUtil.expire(key, rateLimit.timeWindow(), TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // 降级使用本地缓存
            log.warn("Redis 限流失败，降级使用本地缓存: {}", e.getMessage());
            // The fallback is per call: the next request tries Redis again.
            return handleWithLocalCache(joinPoint, rateLimit, request);
        }

        // Example with maxRequests 100: calls 1 to 100 in a window proceed and call 101 onward
        // throws, and rejected calls still raise the counter. The check sits outside the try, so
        // this exception is not turned into a local fallback.
        if (count > rateLimit.maxRequests()) {
            log.warn("IP: {} 触发限流, 接口: {}", IpUtil.getIpAddress(request), request.getRequestURI());
            throw new RuntimeException("请求过于频繁，请稍后再试");
        }

        return joinPoint.proceed();
    }

    private Object handleWithLocalCache(ProceedingJoinPoint joinPoint, RateLimit rateLimit,
                                         HttpServletRequest request) throws Throwable {
        String key = generateKey(request, rateLimit);
        long now = System.currentTimeMillis();

        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first requests for one key
        // share a single RateLimitInfo and its lock.
        RateLimitInfo info = localCache.computeIfAbsent(key, k -> new RateLimitInfo());

        synchronized (info) {
            // A new RateLimitInfo has windowStart 0, so its first request always opens a window.
            // Example with timeWindow 60: a window opened at t ms resets on the first request
            // after t + 60000 ms, restarting lazily rather than on a timer.
            if (now - info.windowStart > rateLimit.timeWindow() * 1000) {
                info.windowStart = now;
                info.count = 0;
            }

            // Counting and checking share the lock so two threads cannot both pass at the limit;
            // rejected calls are counted too.
            info.count++;

            if (info.count > rateLimit.maxRequests()) {
                log.warn("IP: {} 触发限流(本地), 接口: {}", IpUtil.getIpAddress(request), request.getRequestURI());
                throw new RuntimeException("请求过于频繁，请稍后再试");
            }
        }

        // The target runs outside the lock, so a slow handler does not block other callers with
        // the same key.
        return joinPoint.proceed();
    }

    private String generateKey(HttpServletRequest request, RateLimit rateLimit) {
        String prefix = "rate_limit:";

        // Unknown key values fall into the global branch. Example: global on
        // /admin/exam/paper/list gives rate_limit:global:/admin/exam/paper/list. The ip and user
        // modes put the client IP or the X-User-Id header (anonymous when absent) in place of
        // global, so counts are kept per client per URI.
        switch (rateLimit.key()) {
            case "ip":
                return prefix + IpUtil.getIpAddress(request) + ":" + request.getRequestURI();
            case "user":
                String userId = request.getHeader("X-User-Id");
                return prefix + (userId != null ? userId : "anonymous") + ":" + request.getRequestURI();
            case "global":
            default:
                return prefix + "global:" + request.getRequestURI();
        }
    }

    /**
     * Mutable window state for one key, read and written only while synchronized on the instance.
     */
    static class RateLimitInfo {
        long windowStart;
        long count;
    }
}
