/*
 * Manages roles and their permission links on top of MyBatis-Plus's ServiceImpl, which supplies
 * the list, count, save, getById, updateById and removeById calls on the role table.
 * Role-permission links live in a separate table reached through RolePermissionMapper. Both
 * deleteRole and assignPermissions clear a role's links before acting. Every write method runs in
 * a transaction that rolls back on any exception, and validation failures surface as a
 * RuntimeException with a message.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.dto.RoleCreateRequest;
import top.tqx.demo_1.dto.RoleUpdateRequest;
import top.tqx.demo_1.entity.Permission;
import top.tqx.demo_1.entity.Role;
import top.tqx.demo_1.entity.RolePermission;
import top.tqx.demo_1.mapper.PermissionMapper;
import top.tqx.demo_1.mapper.RoleMapper;
import top.tqx.demo_1.mapper.RolePermissionMapper;
import top.tqx.demo_1.service.RoleService;
import top.tqx.demo_1.vo.PermissionVO;
import top.tqx.demo_1.vo.RoleVO;

/**
 * 角色服务实现类
 */
@Service
public class RoleServiceImpl extends ServiceImpl<RoleMapper, Role> implements RoleService {

    @Autowired
    private RolePermissionMapper rolePermissionMapper;

    @Autowired
    private PermissionMapper permissionMapper;

    /**
     * Returns only enabled roles, ordered by roleType and then id, each copied property by
     * property into a VO.
     */
    @Override
    public List<RoleVO> listRoles() {
        LambdaQueryWrapper<Role> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(Role::getStatus, CommonConstant.STATUS_ENABLE);
        wrapper.orderByAsc(Role::getRoleType, Role::getId);
        List<Role> roles = list(wrapper);
        return roles.stream().map(this::convertToVO).collect(Collectors.toList());
    }

    /**
     * Rejects a request whose role code already exists; the check and the insert share one
     * transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void createRole(RoleCreateRequest request) {
        // 检查角色编码是否已存在
        LambdaQueryWrapper<Role> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(Role::getRoleCode, request.getRoleCode());
        if (count(wrapper) > 0) {
            throw new RuntimeException("角色编码已存在");
        }

        // 创建角色
        Role role = new Role();
        BeanUtils.copyProperties(request, role);
        // Set after copyProperties, so any status or createTime the request carries is
        // overwritten: new roles always start enabled and stamped with the current time.
        role.setStatus(CommonConstant.STATUS_ENABLE);
        role.setCreateTime(LocalDateTime.now());
        save(role);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateRole(Long id, RoleUpdateRequest request) {
        // 检查角色是否存在
        Role role = getById(id);
        if (role == null) {
            throw new RuntimeException("角色不存在");
        }

        // 更新角色信息
        BeanUtils.copyProperties(request, role, "createTime");
        updateById(role);
    }

    /**
     * Links go first, then the role, in one transaction, so a failure in removeById also rolls
     * back the link deletion; an unknown id raises no error here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteRole(Long id) {
        // 删除角色与权限的关联关系
        LambdaQueryWrapper<RolePermission> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(RolePermission::getRoleId, id);
        rolePermissionMapper.delete(wrapper);

        // 删除角色
        removeById(id);
    }

    /**
     * Replaces rather than merges: existing links are removed first, so a null or empty list
     * strips every permission from the role. Each id becomes its own inserted row, e.g. [3, 5]
     * yields two rows, and ids are not checked against the permission table here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void assignPermissions(Long roleId, List<Long> permissionIds) {
        // 检查角色是否存在
        Role role = getById(roleId);
        if (role == null) {
            throw new RuntimeException("角色不存在");
        }

        // 删除原有权限
        LambdaQueryWrapper<RolePermission> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(RolePermission::getRoleId, roleId);
        rolePermissionMapper.delete(wrapper);

        // 添加新权限
        if (permissionIds != null && !permissionIds.isEmpty()) {
            for (Long permissionId : permissionIds) {
                RolePermission rolePermission = new RolePermission();
                rolePermission.setRoleId(roleId);
                rolePermission.setPermissionId(permissionId);
                rolePermission.setCreateTime(LocalDateTime.now());
                rolePermissionMapper.insert(rolePermission);
            }
        }
    }

    /**
     * The mapper's own query resolves the link table into permission rows; unlike
     * assignPermissions, no role existence check is made.
     */
    @Override
    public List<PermissionVO> getRolePermissions(Long roleId) {
        List<Permission> permissions = rolePermissionMapper.selectPermissionsByRoleId(roleId);
        return permissions.stream().map(this::convertToPermissionVO).collect(Collectors.toList());
    }

    /**
     * 转换为VO
     */
    private RoleVO convertToVO(Role role) {
        // BeanUtils copies properties that match by name and compatible type; properties only one
        // side has are skipped.
        RoleVO vo = new RoleVO();
        BeanUtils.copyProperties(role, vo);
        return vo;
    }

    /**
     * 转换为权限VO
     */
    private PermissionVO convertToPermissionVO(Permission permission) {
        PermissionVO vo = new PermissionVO();
        BeanUtils.copyProperties(permission, vo);
        return vo;
    }
}
