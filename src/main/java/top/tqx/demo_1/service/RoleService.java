package top.tqx.demo_1.service;

import java.util.List;

import top.tqx.demo_1.dto.RoleCreateRequest;
import top.tqx.demo_1.dto.RoleUpdateRequest;
import top.tqx.demo_1.vo.PermissionVO;
import top.tqx.demo_1.vo.RoleVO;

/**
 * 角色服务接口
 */
public interface RoleService {
    
    /**
     * 查询所有角色
     */
    List<RoleVO> listRoles();
    
    /**
     * 创建角色
     */
    void createRole(RoleCreateRequest request);
    
    /**
     * 更新角色
     */
    void updateRole(Long roleId, RoleUpdateRequest request);
    
    /**
     * 删除角色
     */
    void deleteRole(Long roleId);
    
    /**
     * 分配权限
     */
    void assignPermissions(Long roleId, List<Long> permissionIds);
    
    /**
     * 获取角色权限列表
     */
    List<PermissionVO> getRolePermissions(Long roleId);
}
