/*
 * Maps the /file/permission endpoints for granting, revoking and listing file permissions and for
 * changing their expiry. Each call is delegated to FilePermissionService, and replies use the
 * success and error helpers inherited from BaseController. Only granting checks for a logged-in
 * user, and it stamps the caller's id onto the request as the granter before the service sees it.
 * No handler catches exceptions, so service failures propagate out of the controller.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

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
import top.tqx.demo_1.dto.ExpireTimeRequest;
import top.tqx.demo_1.dto.FilePermissionRequest;
import top.tqx.demo_1.entity.FilePermission;
import top.tqx.demo_1.service.FilePermissionService;

/**
 * 文件权限管理控制器
 */
@Tag(name = "文件权限管理", description = "文件权限的授权和撤销")
@RestController
@RequestMapping("/file/permission")
public class FilePermissionController extends BaseController {

    /**
     * Constructor-injected and final, so it is set once when the controller is built.
     */
    private final FilePermissionService filePermissionService;

    public FilePermissionController(FilePermissionService filePermissionService) {
        this.filePermissionService = filePermissionService;
    }

    /**
     * 授权文件权限
     */
    @Operation(summary = "授权文件权限", description = "为用户或部门授予文件访问权限")
    @PostMapping
    public Result<Void> grantPermission(
            @RequestBody FilePermissionRequest request,
            HttpServletRequest httpRequest) {
        // getCurrentUserId is inherited from BaseController. A null result stops the grant with an
        // error before the request object is modified or the service is called.
        Long userId = getCurrentUserId(httpRequest);
        if (userId == null) {
            return error("用户未登录");
        }
        // This overwrites any grantUserId the client sent, so the granter passed to the service is
        // the id resolved from the HTTP request.
        request.setGrantUserId(userId);
        filePermissionService.grantFilePermission(request);
        return success();
    }

    /**
     * 撤销文件权限
     */
    @Operation(summary = "撤销文件权限", description = "撤销用户或部门的文件访问权限")
    @DeleteMapping("/{id}")
    public Result<Void> revokePermission(
            @Parameter(description = "权限ID") @PathVariable Long id) {
        // This returns success whenever the service call completes without throwing, and the id is
        // not looked up first.
        filePermissionService.revokeFilePermission(id);
        return success();
    }

    /**
     * 查询文件权限列表
     */
    @Operation(summary = "查询文件权限列表", description = "获取文件的所有权限信息")
    @GetMapping("/file/{fileId}")
    public Result<List<FilePermission>> getFilePermissions(
            @Parameter(description = "文件ID") @PathVariable Long fileId,
            HttpServletRequest httpRequest) {
        // userId is passed through exactly as returned, null included, together with fileId. Which
        // permissions are listed is decided entirely by the service.
        Long userId = getCurrentUserId(httpRequest);
        List<FilePermission> permissions = filePermissionService.getUserFilePermissions(userId, fileId);
        return success(permissions);
    }

    /**
     * 修改权限过期时间
     */
    @Operation(summary = "更新权限过期时间", description = "修改权限的过期时间")
    @PutMapping("/{id}/expire")
    public Result<Void> updateExpireTime(
            @Parameter(description = "权限ID") @PathVariable Long id,
            @RequestBody ExpireTimeRequest request) {
        // Only expireTime is read from the body, and success is returned whenever the service call
        // completes without throwing.
        filePermissionService.updatePermissionExpire(id, request.getExpireTime());
        return success();
    }
}
