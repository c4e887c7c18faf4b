/*
 * Tags a method with the permission code a caller must hold; runtime retention keeps the code
 * readable by reflection while requests are handled.
 */
package top.tqx.demo_1.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresPermission {

    /**
     * 权限编码
     */
    String value();
}
