/*
 * Maps REST calls under /department onto DepartmentService, covering department CRUD, manager
 * assignment and member lookup. Each handler forwards its path variable, query parameter or JSON
 * body unchanged to one service method and wraps the outcome with Result.success, so any
 * validation and persistence happen in the service. No handler catches exceptions, so a failing
 * service call propagates out of the controller instead of producing an error Result here.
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.dto.DepartmentCreateRequest;
import top.tqx.demo_1.dto.DepartmentUpdateRequest;
import top.tqx.demo_1.service.DepartmentService;
import top.tqx.demo_1.vo.DepartmentVO;
import top.tqx.demo_1.vo.UserVO;

/**
 * 部门管理控制器
 * 提供部门的增删改查功能
 */
@Tag(name = "部门管理", description = "部门的增删改查操作")
@RestController
@RequestMapping("/department")
public class DepartmentController {

    /**
     * Supplied through the constructor and final, so the controller cannot be built without a
     * service and the reference never changes afterwards.
     */
    private final DepartmentService departmentService;

    public DepartmentController(DepartmentService departmentService) {
        this.departmentService = departmentService;
    }

    @Operation(summary = "查询部门列表", description = "获取所有部门信息")
    @GetMapping
    public Result<List<DepartmentVO>> listDepartments() {
        List<DepartmentVO> departments = departmentService.listDepartments();
        return Result.success(departments);
    }

    @Operation(summary = "创建部门", description = "创建新部门")
    @PostMapping
    public Result<Void> createDepartment(@RequestBody DepartmentCreateRequest request) {
        departmentService.createDepartment(request);
        // Write operations return success with no data; reaching this line only means the service
        // call returned without throwing.
        return Result.success();
    }

    @Operation(summary = "更新部门", description = "更新部门信息")
    @PutMapping("/{id}")
    public Result<Void> updateDepartment(
            @Parameter(description = "部门ID") @PathVariable Long id,
            @RequestBody DepartmentUpdateRequest request) {
        departmentService.updateDepartment(id, request);
        return Result.success();
    }

    @Operation(summary = "删除部门", description = "根据ID删除部门")
    @DeleteMapping("/{id}")
    public Result<Void> deleteDepartment(@Parameter(description = "部门ID") @PathVariable Long id) {
        departmentService.deleteDepartment(id);
        return Result.success();
    }

    @Operation(summary = "设置部门管理员", description = "为部门设置管理员")
    @PutMapping("/{id}/manager")
    public Result<Void> setDepartmentManager(
            @Parameter(description = "部门ID") @PathVariable Long id,
            @Parameter(description = "管理员用户ID") @RequestParam Long managerId) {
        departmentService.setDepartmentManager(id, managerId);
        return Result.success();
    }

    @Operation(summary = "查询部门用户", description = "获取部门下的所有用户")
    @GetMapping("/{id}/users")
    public Result<List<UserVO>> getDepartmentUsers(@Parameter(description = "部门ID") @PathVariable Long id) {
        List<UserVO> users = departmentService.getDepartmentUsers(id);
        return Result.success(users);
    }
}
