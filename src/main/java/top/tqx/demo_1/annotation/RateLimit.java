/*
 * Marks methods for request throttling: at most maxRequests calls per timeWindow seconds, counted
 * per client IP, per X-User-Id header, or globally, as key selects.
 */
package top.tqx.demo_1.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RateLimit {

    /**
     * 最大请求次数
     */
    int maxRequests() default 100;

    /**
     * 时间窗口(秒)
     */
    long timeWindow() default 60;

    /**
     * 限流key: ip/user/global
     */
    String key() default "ip";
}
