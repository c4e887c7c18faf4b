package top.tqx.demo_1.service;

import java.util.List;

import top.tqx.demo_1.entity.Permission;

/**
 * 权限服务接口
 */
public interface PermissionService {
    
    /**
     * 验证用户是否有指定权限
     */
    boolean hasPermission(Long userId, String permissionCode);
    
    /**
     * 获取用户的所有权限编码列表
     */
    List<String> getUserPermissions(Long userId);
    
    /**
     * 获取用户的权限详情列表
     */
    List<Permission> getUserPermissionDetails(Long userId);
}
