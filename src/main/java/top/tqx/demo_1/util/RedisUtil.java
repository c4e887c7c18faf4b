/*
 * Wraps StringRedisTemplate for counters: it increments a key, sets the key's time to live and
 * reads the seconds left, all on string values.
 */
package top.tqx.demo_1.util;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 工具类（限流计数）
 */
@Component
public class RedisUtil {

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * 计数加一，返回加一后的值
     */
    public Long increment(String key) {
        // Redis INCR treats a missing key as 0, so the first call returns 1 and leaves a key with
        // no expiry until expire is called.
        return redisTemplate.opsForValue().increment(key);
    }

    /**
     * 设置过期时间
     */
    public Boolean expire(String key, long timeout, TimeUnit unit) {
        return redisTemplate.expire(key, timeout, unit);
    }

    /**
     * 剩余过期时间（秒），-1 表示未设置过期，-2 表示键不存在
     */
    public Long getExpire(String key) {
        return redisTemplate.getExpire(key);
    }
}
