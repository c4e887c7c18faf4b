/*
 * Resolves a user's permissions by following user-role links to enabled roles and collecting each
 * role's permissions. hasPermission and getUserPermissions both rebuild the full list from
 * getUserPermissionDetails on every call, with no caching.
 */
package top.tqx.demo_1.service.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.entity.Permission;
import top.tqx.demo_1.entity.Role;
import top.tqx.demo_1.entity.UserRole;
import top.tqx.demo_1.mapper.RoleMapper;
import top.tqx.demo_1.mapper.RolePermissionMapper;
import top.tqx.demo_1.mapper.UserRoleMapper;
import top.tqx.demo_1.service.PermissionService;

/**
 * 权限服务实现：用户的权限为其各启用角色权限的并集
 */
@Service
public class PermissionServiceImpl implements PermissionService {

    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired
    private RolePermissionMapper rolePermissionMapper;

    @Autowired
    private RoleMapper roleMapper;

    @Override
    public boolean hasPermission(Long userId, String permissionCode) {
        // Matching is an exact, case-sensitive string comparison against the codes.
        return getUserPermissions(userId).contains(permissionCode);
    }

    @Override
    public List<String> getUserPermissions(Long userId) {
        return getUserPermissionDetails(userId).stream().map(Permission::getPermissionCode).toList();
    }

    @Override
    public List<Permission> getUserPermissionDetails(Long userId) {
        List<UserRole> userRoles = userRoleMapper.selectList(
                new LambdaQueryWrapper<UserRole>().eq(UserRole::getUserId, userId));
        // With no links, the method returns here, so the role query never receives an empty id
        // list.
        if (userRoles.isEmpty()) {
            return Collections.emptyList();
        }
        // 停用的角色不授予权限
        List<Role> roles = roleMapper.selectList(new LambdaQueryWrapper<Role>()
                .in(Role::getId, userRoles.stream().map(UserRole::getRoleId).toList())
                .eq(Role::getStatus, CommonConstant.STATUS_ENABLE));
        // Keyed by permission id, so a permission shared by several roles appears once: roles with
        // permissions {1, 2} and {2, 3} yield 1, 2, 3 in first-seen order.
        Map<Long, Permission> permissions = new LinkedHashMap<>();
        for (Role role : roles) {
            for (Permission permission : rolePermissionMapper.selectPermissionsByRoleId(role.getId())) {
                permissions.putIfAbsent(permission.getId(), permission);
            }
        }
        // The result is an unmodifiable copy; callers cannot add to it.
        return List.copyOf(permissions.values());
    }
}
