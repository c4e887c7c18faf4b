/*
 * Exposes login, logout and current-user lookups under /auth, and hands all credential and role
 * work to AuthService. Login takes the validated username and password from the JSON body. The
 * user-info and role endpoints identify the caller through the inherited getCurrentUserId and
 * answer with an error Result when it yields null. Logout instead reads the bearer token itself,
 * so it needs no user lookup first.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.annotation.RateLimit;
import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.dto.LoginRequest;
import top.tqx.demo_1.service.AuthService;
import top.tqx.demo_1.vo.LoginResponse;
import top.tqx.demo_1.vo.UserInfoVO;

/**
 * 认证管理控制器
 */
@Tag(name = "认证管理", description = "用户登录、登出、获取用户信息")
@RestController
@RequestMapping("/auth")
public class AuthController extends BaseController {

    /**
     * Assigns the inherited authService field that every handler here calls.
     */
    public AuthController(AuthService authService) {
        this.authService = authService;
    }

    /**
     * 用户登录
     *
     * @param request 登录请求
     * @return 登录响应
     */
    @Operation(summary = "用户登录", description = "使用用户名和密码登录系统")
    @PostMapping("/login")
    @RateLimit(maxRequests = 5, timeWindow = 60L, key = "ip")
    public Result<LoginResponse> login(@Valid @RequestBody LoginRequest request) {
        // Bean validation from @Valid runs before this body. The RateLimit settings allow 5
        // requests per 60 time window, keyed by "ip". Anything authService.login throws passes
        // straight out of this method, since nothing here catches it.
        LoginResponse response = authService.login(request.getUsername(), request.getPassword());
        return success(response);
    }

    /**
     * 用户登出
     *
     * @param request HTTP请求
     * @return 操作结果
     */
    @Operation(summary = "用户登出", description = "退出登录，清除Token")
    @PostMapping("/logout")
    public Result<Void> logout(HttpServletRequest request) {
        // Only a header of the form "Bearer <token>" is acted on; the 7 stripped characters are
        // exactly "Bearer ", so "Bearer abc" passes "abc" to logout.
        String token = request.getHeader("Authorization");
        if (token != null && token.startsWith("Bearer ")) {
            token = token.substring(7);
            authService.logout(token);
        }
        // A missing or non-Bearer header still returns success, so repeated or token-less logout
        // calls do not fail.
        return success();
    }

    /**
     * 获取当前登录用户信息
     *
     * @param request HTTP请求
     * @return 用户详细信息
     */
    @Operation(summary = "获取用户信息", description = "获取当前登录用户的详细信息")
    @GetMapping("/user/info")
    public Result<UserInfoVO> getUserInfo(HttpServletRequest request) {
        Long userId = getCurrentUserId(request);
        // A null id means getCurrentUserId could not resolve a logged-in user, and the service is
        // not called.
        if (userId == null) {
            return error("用户未登录");
        }

        UserInfoVO userInfo = authService.getUserInfo(userId);
        return success(userInfo);
    }

    /**
     * 获取当前用户的角色列表
     *
     * @param request HTTP请求
     * @return 角色名称列表
     */
    @Operation(summary = "获取用户角色", description = "获取当前用户的所有角色名称")
    @GetMapping("/user/roles")
    public Result<List<String>> getUserRoles(HttpServletRequest request) {
        Long userId = getCurrentUserId(request);
        if (userId == null) {
            return error("用户未登录");
        }

        // The service's list is returned as is, with no filtering or ordering added here.
        List<String> roleNames = authService.getUserRoleNames(userId);
        return success(roleNames);
    }
    
    /**
     * 获取当前用户的主要角色
     *
     * @param request HTTP请求
     * @return 主要角色名称
     */
    @Operation(summary = "获取主要角色", description = "获取当前用户的主要角色名称")
    @GetMapping("/user/main-role")
    public Result<Map<String, String>> getUserMainRole(HttpServletRequest request) {
        System.out.println("开始处理获取主要角色请求");
        Long userId = getCurrentUserId(request);
        System.out.println("获取到的用户ID: " + userId);
        if (userId == null) {
            System.out.println("用户未登录");
            return error("用户未登录");
        }

        String mainRoleName = authService.getUserMainRoleName(userId);
        System.out.println("获取到的主要角色名称: " + mainRoleName);
        // The single role name is wrapped in a map under the key "roleName"; if the service
        // returns null, the map holds a null value and the call still succeeds.
        Map<String, String> data = new HashMap<>();
        data.put("roleName", mainRoleName);
        return success(data);
    }
}
