package top.tqx.demo_1.service;

import java.time.LocalDateTime;
import java.util.List;

import top.tqx.demo_1.dto.FilePermissionRequest;
import top.tqx.demo_1.entity.FilePermission;
import top.tqx.demo_1.entity.User;

/**
 * 文件权限服务接口
 */
public interface FilePermissionService {
    
    /**
     * 验证用户是否有权限访问文件
     * 
     * @param userId 用户ID
     * @param fileId 文件ID
     * @param permissionType 权限类型
     * @return 是否有权限
     */
    boolean checkFilePermission(Long userId, Long fileId, Integer permissionType);
    
    /**
     * 授予文件权限
     * 
     * @param request 授权请求
     */
    void grantFilePermission(FilePermissionRequest request);
    
    /**
     * 撤销文件权限
     * 
     * @param permissionId 权限ID
     */
    void revokeFilePermission(Long permissionId);
    
    /**
     * 更新权限过期时间
     * 
     * @param permissionId 权限ID
     * @param expiredAt 过期时间
     */
    void updatePermissionExpire(Long permissionId, LocalDateTime expiredAt);
    
    /**
     * 获取用户对文件的权限列表
     * 
     * @param userId 用户ID
     * @param fileId 文件ID
     * @return 权限列表
     */
    List<FilePermission> getUserFilePermissions(Long userId, Long fileId);
    
    /**
     * 获取文件的所有授权用户
     * 
     * @param fileId 文件ID
     * @return 用户列表
     */
    List<User> getFileAuthorizedUsers(Long fileId);
}
