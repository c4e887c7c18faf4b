/*
 * Gives controllers the current user's ID, read from the bearer token, and short builders for
 * Result responses; all subclasses share the injected AuthService.
 */
package top.tqx.demo_1.controller;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.service.AuthService;

/**
 * 控制器基类
 */
public abstract class BaseController {

    @Autowired
    protected AuthService authService;

    /**
     * 从 Authorization 请求头的 Token 中取当前用户ID，未登录时返回 null
     */
    protected Long getCurrentUserId(HttpServletRequest request) {
        // A missing header and a header without the prefix both count as not logged in.
        String token = request.getHeader(CommonConstant.TOKEN_HEADER);
        if (token == null || !token.startsWith(CommonConstant.TOKEN_PREFIX)) {
            return null;
        }
        // The prefix is stripped before validation; a null user from validateToken also yields
        // null.
        User user = authService.validateToken(token.substring(CommonConstant.TOKEN_PREFIX.length()));
        return user != null ? user.getId() : null;
    }

    protected <T> Result<T> success() {
        return Result.success();
    }

    protected <T> Result<T> success(T data) {
        // Calls the two-argument form explicitly, because a single String argument would resolve
        // to Result.success(String) and become the message instead of the data.
        return Result.success("操作成功", data);
    }

    protected <T> Result<T> error(String message) {
        return Result.error(message);
    }
}
