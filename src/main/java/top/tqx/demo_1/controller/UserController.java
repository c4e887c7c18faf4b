/*
 * Maps the /user REST endpoints for paging, reading, creating, updating and deleting users,
 * resetting passwords, switching status and assigning roles. Each handler passes its path, query
 * or body values straight to UserService and wraps the outcome with the success helpers inherited
 * from BaseController. No handler catches exceptions, so any failure thrown by the service
 * propagates out of the handler. Create and update bodies carry @Valid, so bean validation runs on
 * them before the handler body.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.dto.UserCreateRequest;
import top.tqx.demo_1.dto.UserUpdateRequest;
import top.tqx.demo_1.service.UserService;
import top.tqx.demo_1.vo.UserVO;

/**
 * 用户管理控制器
 * 负责用户的增删改查操作
 */
@Tag(name = "用户管理", description = "用户的增删改查操作")
@RestController
@RequestMapping("/user")
public class UserController extends BaseController {

    /**
     * This is the only collaborator, and each endpoint makes exactly one call on it.
     */
    @Autowired
    private UserService userService;

    /**
     * 分页查询用户
     *
     * @param pageNum 页码
     * @param pageSize 每页大小
     * @param username 用户名筛选
     * @param deptId 部门ID筛选
     * @return 分页结果
     */
    @Operation(summary = "分页查询用户", description = "根据条件分页查询用户列表")
    @GetMapping("/page")
    public Result<PageResult<UserVO>> pageUsers(
            @Parameter(description = "页码", example = "1") @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "每页大小", example = "10") @RequestParam(defaultValue = "10") Integer pageSize,
            @Parameter(description = "用户名") @RequestParam(required = false) String username,
            @Parameter(description = "部门ID") @RequestParam(required = false) Long deptId) {
        // pageNum and pageSize fall back to 1 and 10 only when the parameters are absent. Values
        // such as 0 or -5 are not checked here and reach the service unchanged, as do null
        // username and deptId filters.
        PageResult<UserVO> result = userService.pageUsers(pageNum, pageSize, username, deptId);
        return success(result);
    }

    /**
     * 查询用户详情
     *
     * @param id 用户ID
     * @return 用户详情
     */
    @Operation(summary = "查询用户详情", description = "根据ID查询用户详细信息")
    @GetMapping("/{id}")
    public Result<UserVO> getUserById(@Parameter(description = "用户ID") @PathVariable Long id) {
        // No null check is made here; whatever the service returns is handed to success as is.
        UserVO user = userService.getUserById(id);
        return success(user);
    }

    /**
     * 创建用户
     *
     * @param request 创建请求
     * @return 操作结果
     */
    @Operation(summary = "创建用户", description = "创建新用户，默认密码为123456")
    @PostMapping
    public Result<Void> createUser(@Valid @RequestBody UserCreateRequest request) {
        // Because of @Valid, Spring rejects a body that fails its constraints before this line
        // runs.
        userService.createUser(request);
        return success();
    }

    /**
     * 更新用户
     *
     * @param request 更新请求
     * @return 操作结果
     */
    @Operation(summary = "更新用户", description = "更新用户基本信息")
    @PutMapping
    public Result<Void> updateUser(@Valid @RequestBody UserUpdateRequest request) {
        userService.updateUser(request);
        return success();
    }

    /**
     * 删除用户
     *
     * @param id 用户ID
     * @return 操作结果
     */
    @Operation(summary = "删除用户", description = "根据ID删除用户")
    @DeleteMapping("/{id}")
    public Result<Void> deleteUser(@Parameter(description = "用户ID") @PathVariable Long id) {
        // An empty success is returned once the service call completes without throwing.
        userService.deleteUser(id);
        return success();
    }

    /**
     * 重置密码
     *
     * @param id 用户ID
     * @return 操作结果
     */
    @Operation(summary = "重置密码", description = "重置用户密码为默认密码123456")
    @PutMapping("/{id}/reset-password")
    public Result<Void> resetPassword(@Parameter(description = "用户ID") @PathVariable Long id) {
        userService.resetPassword(id);
        return success();
    }

    /**
     * 更新用户状态
     *
     * @param id 用户ID
     * @param status 状态
     * @return 操作结果
     */
    @Operation(summary = "更新用户状态", description = "启用或禁用用户")
    @PutMapping("/{id}/status")
    public Result<Void> updateStatus(
            @Parameter(description = "用户ID") @PathVariable Long id,
            @Parameter(description = "状态：1启用 0禁用") @RequestParam Integer status) {
        // status is a required query parameter, so a request without it is rejected before this
        // method runs. Values other than 1 and 0 are not filtered here.
        userService.updateStatus(id, status);
        return success();
    }

    /**
     * 分配用户角色
     *
     * @param id 用户ID
     * @param roleIds 角色ID列表
     * @return 操作结果
     */
    @Operation(summary = "分配用户角色", description = "为用户分配角色")
    @PutMapping("/{id}/roles")
    public Result<Void> assignRoles(
            @Parameter(description = "用户ID") @PathVariable Long id,
            @Parameter(description = "角色ID列表") @RequestBody List<Long> roleIds) {
        // roleIds is read from a JSON array body, and an empty array is passed on unchanged.
        userService.assignRoles(id, roleIds);
        return success();
    }
}
