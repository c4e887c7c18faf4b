/*
 * Runs before each controller method and resolves the caller from a Bearer token in the
 * Authorization header through AuthService. When the method carries RequiresPermission, it asks
 * PermissionService whether that user holds the named code. Failures are thrown as
 * PermissionDeniedException rather than returned as false, so the rejection response is built by
 * exception handling.
 */
package top.tqx.demo_1.interceptor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

import top.tqx.demo_1.annotation.RequiresPermission;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.exception.PermissionDeniedException;
import top.tqx.demo_1.service.AuthService;
import top.tqx.demo_1.service.PermissionService;

@Component
public class PermissionInterceptor implements HandlerInterceptor {

    @Autowired
    private PermissionService permissionService;

    @Autowired
    private AuthService authService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Handlers that are not controller methods pass without any check.
        if (!(handler instanceof HandlerMethod method)) {
            return true;
        }

        // 从请求中获取当前用户
        User currentUser = getCurrentUser(request);
        // Every controller method needs a resolved user, whether or not it is annotated.
        if (currentUser == null) {
            throw new PermissionDeniedException("用户未登录");
        }

        // 获取方法上的权限注解
        RequiresPermission annotation = method.getMethodAnnotation(RequiresPermission.class);
        if (annotation != null) {
            String permissionCode = annotation.value();
            if (!permissionService.hasPermission(currentUser.getId(), permissionCode)) {
                throw new PermissionDeniedException("无权限访问：" + permissionCode);
            }
        }

        return true;
    }

    private User getCurrentUser(HttpServletRequest request) {
        String token = request.getHeader("Authorization");
        // The prefix is seven characters long, so "Bearer abc" passes "abc" to validateToken. A
        // missing header or any other scheme yields null.
        if (token != null && token.startsWith("Bearer ")) {
            return authService.validateToken(token.substring(7));
        }
        return null;
    }
}
