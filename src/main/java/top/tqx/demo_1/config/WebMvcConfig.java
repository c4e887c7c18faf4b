/*
 * Puts the permission interceptor in front of every request path except login, paths under
 * /ai/data, the error page and the OpenAPI and Swagger UI pages.
 */
package top.tqx.demo_1.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import top.tqx.demo_1.interceptor.PermissionInterceptor;

/**
 * Web MVC 配置：注册登录与权限拦截器
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Autowired
    private PermissionInterceptor permissionInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Excluded paths skip the interceptor entirely; a new endpoint that must work without it
        // has to be added to this list.
        registry.addInterceptor(permissionInterceptor)
                .addPathPatterns("/**")
                .excludePathPatterns("/auth/login", "/ai/data/**", "/error", "/v3/api-docs/**", "/swagger-ui/**", "/swagger-ui.html");
    }
}
