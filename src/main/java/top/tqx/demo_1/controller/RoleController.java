/*
 * Exposes role management under /role as thin pass-throughs to RoleService, which is supplied
 * through the constructor. Listing roles and reading a role's permissions return the service's
 * view objects. Creating, updating, deleting and assigning permissions return an empty success
 * Result once the service call returns. No handler validates input or catches exceptions, so any
 * exception from the service leaves the handler uncaught.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.dto.RoleCreateRequest;
import top.tqx.demo_1.dto.RoleUpdateRequest;
import top.tqx.demo_1.service.RoleService;
import top.tqx.demo_1.vo.PermissionVO;
import top.tqx.demo_1.vo.RoleVO;

/**
 * 角色管理控制器
 */
@Tag(name = "角色管理", description = "角色和权限的管理接口")
@RestController
@RequestMapping("/role")
public class RoleController {

    /**
     * Final and set once by the constructor, so the controller holds no other state.
     */
    private final RoleService roleService;

    public RoleController(RoleService roleService) {
        this.roleService = roleService;
    }

    /**
     * 查询角色列表
     */
    @Operation(summary = "查询角色列表", description = "获取所有角色信息")
    @GetMapping
    public Result<List<RoleVO>> listRoles() {
        List<RoleVO> roles = roleService.listRoles();
        return Result.success(roles);
    }

    /**
     * 创建角色
     */
    @Operation(summary = "创建角色", description = "创建新角色")
    @PostMapping
    public Result<Void> createRole(@RequestBody RoleCreateRequest request) {
        // Success is returned unconditionally after the call; a failure only shows up if the
        // service throws.
        roleService.createRole(request);
        return Result.success();
    }

    /**
     * 更新角色
     */
    @Operation(summary = "更新角色", description = "更新角色信息")
    @PutMapping("/{id}")
    public Result<Void> updateRole(
            @Parameter(description = "角色ID") @PathVariable Long id,
            @RequestBody RoleUpdateRequest request) {
        // The path id and the request body are handed over separately. Any id carried inside the
        // body is not compared with the path id here.
        roleService.updateRole(id, request);
        return Result.success();
    }

    /**
     * 删除角色
     */
    @Operation(summary = "删除角色", description = "根据ID删除角色")
    @DeleteMapping("/{id}")
    public Result<Void> deleteRole(@Parameter(description = "角色ID") @PathVariable Long id) {
        roleService.deleteRole(id);
        return Result.success();
    }

    /**
     * 分配权限
     */
    @Operation(summary = "分配权限", description = "为角色分配权限")
    @PutMapping("/{id}/permissions")
    public Result<Void> assignPermissions(
            @Parameter(description = "角色ID") @PathVariable Long id,
            @RequestBody List<Long> permissionIds) {
        // The body is a bare JSON array of permission ids, such as [1, 2, 5]. The list is passed
        // on unchanged, and whether it replaces or adds to the role's current permissions is
        // decided in the service.
        roleService.assignPermissions(id, permissionIds);
        return Result.success();
    }

    /**
     * 查询角色权限
     */
    @Operation(summary = "查询角色权限", description = "获取角色的所有权限")
    @GetMapping("/{id}/permissions")
    public Result<List<PermissionVO>> getRolePermissions(
            @Parameter(description = "角色ID") @PathVariable Long id) {
        // Whatever list the service returns is wrapped as is, including an empty one for a role
        // with no permissions.
        List<PermissionVO> permissions = roleService.getRolePermissions(id);
        return Result.success(permissions);
    }
}
