package top.tqx.demo_1.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import top.tqx.demo_1.dto.DepartmentCreateRequest;
import top.tqx.demo_1.dto.DepartmentUpdateRequest;
import top.tqx.demo_1.entity.Department;
import top.tqx.demo_1.vo.DepartmentVO;
import top.tqx.demo_1.vo.UserVO;

/**
 * 部门Service接口
 */
public interface DepartmentService extends IService<Department> {

    /**
     * 获取部门列表
     */
    List<DepartmentVO> listDepartments();

    /**
     * 创建部门
     */
    void createDepartment(DepartmentCreateRequest request);

    /**
     * 更新部门
     */
    void updateDepartment(Long departmentId, DepartmentUpdateRequest request);

    /**
     * 删除部门
     */
    void deleteDepartment(Long departmentId);

    /**
     * 设置部门管理员
     */
    void setDepartmentManager(Long departmentId, Long managerId);

    /**
     * 获取部门用户列表
     */
    List<UserVO> getDepartmentUsers(Long departmentId);

    /**
     * 根据ID获取部门
     */
    Department getDepartmentById(Long departmentId);

    /**
     * 获取部门全路径
     */
    String getDepartmentFullPath(Long departmentId);

    /**
     * 获取部门的所有祖先部门列表
     */
    List<Department> getDepartmentAncestors(Long departmentId);
}
