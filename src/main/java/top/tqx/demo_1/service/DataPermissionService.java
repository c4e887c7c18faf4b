package top.tqx.demo_1.service;

import java.util.List;

/**
 * 数据权限服务接口
 */
public interface DataPermissionService {
    
    /**
     * 获取用户可访问的文件ID列表
     * @param userId 用户ID
     * @return 文件ID列表
     */
    List<Long> getUserAuthorizedFileIds(Long userId);
    
    /**
     * 获取部门及其所有子部门的ID列表
     * @param departmentId 部门ID
     * @return 部门ID列表（包含自身和所有子部门）
     */
    List<Long> getAllSubDepartmentIds(Long departmentId);
}
