/*
 * Handles user administration: paged search, create, update, delete, password reset, status change
 * and role assignment. Each writing method runs in a transaction that rolls back on any exception.
 * Writes validate first, and updates write only the columns set on a fresh User object. Results
 * become UserVO objects, with the department name looked up per user.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.dto.UserCreateRequest;
import top.tqx.demo_1.dto.UserUpdateRequest;
import top.tqx.demo_1.entity.Department;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.entity.UserRole;
import top.tqx.demo_1.mapper.DepartmentMapper;
import top.tqx.demo_1.mapper.RoleMapper;
import top.tqx.demo_1.mapper.UserMapper;
import top.tqx.demo_1.mapper.UserRoleMapper;
import top.tqx.demo_1.service.UserService;
import top.tqx.demo_1.vo.UserVO;

/**
 * 用户管理服务实现类
 * 拒绝的操作抛出带中文消息的 RuntimeException，由 GlobalExceptionHandler 转为错误结果。
 */
@Service
public class UserServiceImpl implements UserService {

    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private DepartmentMapper departmentMapper;

    @Override
    public PageResult<UserVO> pageUsers(Integer pageNum, Integer pageSize, String keyword, Long deptId) {
        // Null or non-positive arguments fall back to page 1 with 10 rows.
        long current = (pageNum == null || pageNum < 1) ? 1L : pageNum;
        long size = (pageSize == null || pageSize < 1) ? 10L : pageSize;

        LambdaQueryWrapper<User> wrapper = new LambdaQueryWrapper<>();
        // 关键词匹配用户名或真实姓名
        if (StringUtils.hasText(keyword)) {
            // Wrapping the OR in and() keeps it in parentheses, so the department filter still
            // applies: (username LIKE or realName LIKE) AND deptId = value.
            wrapper.and(w -> w.like(User::getUsername, keyword).or().like(User::getRealName, keyword));
        }
        if (deptId != null) {
            wrapper.eq(User::getDeptId, deptId);
        }
        wrapper.orderByDesc(User::getId);

        Page<User> page = userMapper.selectPage(new Page<>(current, size), wrapper);
        // convertToVO queries the department once for each user on the page.
        List<UserVO> records = page.getRecords().stream().map(this::convertToVO).collect(Collectors.toList());
        return PageResult.of(records, page.getTotal(), page.getSize(), page.getCurrent());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void createUser(UserCreateRequest request) {
        if (!StringUtils.hasText(request.getUsername())) {
            throw new RuntimeException("用户名不能为空");
        }
        // 检查用户名是否已存在
        if (existsUsername(request.getUsername())) {
            throw new RuntimeException("用户名已存在");
        }

        User user = new User();
        // The raw password is excluded from copying, so only its bcrypt hash is ever set on the
        // entity.
        BeanUtils.copyProperties(request, user, "password");
        // 未填写密码时使用默认密码
        String rawPassword = StringUtils.hasText(request.getPassword())
                ? request.getPassword() : CommonConstant.DEFAULT_PASSWORD;
        // Whitespace-only passwords count as missing, since hasText needs a non-blank character.
        user.setPassword(passwordEncoder.encode(rawPassword));
        if (user.getUserType() == null) {
            user.setUserType(CommonConstant.RoleType.NORMAL_USER);
        }
        // New users are always enabled and get one shared time for both create and update,
        // whatever the request holds.
        user.setStatus(CommonConstant.STATUS_ENABLE);
        LocalDateTime now = LocalDateTime.now();
        user.setCreateTime(now);
        user.setUpdateTime(now);
        userMapper.insert(user);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateUser(UserUpdateRequest request) {
        if (request.getId() == null) {
            throw new RuntimeException("用户ID不能为空");
        }
        // Existence is checked separately because updateById on a missing id would simply update
        // nothing.
        if (userMapper.selectById(request.getId()) == null) {
            throw new RuntimeException("用户不存在");
        }

        // 只更新请求中非空的字段（updateById 跳过 null 字段）
        User user = new User();
        BeanUtils.copyProperties(request, user);
        // updateTime is always refreshed, even when the request changes nothing else.
        user.setUpdateTime(LocalDateTime.now());
        userMapper.updateById(user);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteUser(Long id) {
        // Checked first, so deleting an unknown id is an error rather than a no-op.
        if (userMapper.selectById(id) == null) {
            throw new RuntimeException("用户不存在");
        }
        // 先删除用户与角色的关联，再删除用户
        userRoleMapper.delete(new LambdaQueryWrapper<UserRole>().eq(UserRole::getUserId, id));
        userMapper.deleteById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void resetPassword(Long id) {
        User existing = userMapper.selectById(id);
        if (existing == null) {
            throw new RuntimeException("用户不存在");
        }
        // A fresh User carrying only id, password and update time leaves every other column as it
        // was.
        User user = new User();
        user.setId(id);
        user.setPassword(passwordEncoder.encode(CommonConstant.DEFAULT_PASSWORD));
        user.setUpdateTime(LocalDateTime.now());
        userMapper.updateById(user);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(Long id, Integer status) {
        // Status is validated before the user lookup, so a bad value is reported even for an
        // unknown id.
        if (!CommonConstant.STATUS_ENABLE.equals(status) && !CommonConstant.STATUS_DISABLE.equals(status)) {
            throw new RuntimeException("状态值无效");
        }
        if (userMapper.selectById(id) == null) {
            throw new RuntimeException("用户不存在");
        }
        User user = new User();
        user.setId(id);
        user.setStatus(status);
        user.setUpdateTime(LocalDateTime.now());
        userMapper.updateById(user);
    }

    /**
     * 用户不存在时返回 null（ExamController 依赖此行为）
     */
    @Override
    public UserVO getUserById(Long id) {
        // A null id returns null without touching the database.
        if (id == null) {
            return null;
        }
        User user = userMapper.selectById(id);
        return user != null ? convertToVO(user) : null;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void assignRoles(Long userId, List<Long> roleIds) {
        if (userMapper.selectById(userId) == null) {
            throw new RuntimeException("用户不存在");
        }

        // 去重并校验角色是否存在
        Set<Long> distinctRoleIds = new LinkedHashSet<>();
        if (roleIds != null) {
            for (Long roleId : roleIds) {
                if (roleId != null) {
                    distinctRoleIds.add(roleId);
                }
            }
        }
        // Counts are compared after de-duplication: [3, 3, null, 5] becomes {3, 5}, and both ids
        // must match a role row; disabled roles still count as existing.
        if (!distinctRoleIds.isEmpty() && roleMapper.selectBatchIds(distinctRoleIds).size() != distinctRoleIds.size()) {
            throw new RuntimeException("角色不存在");
        }

        // 整体替换：先删除原有角色，再添加新角色；空列表表示清空角色
        userRoleMapper.delete(new LambdaQueryWrapper<UserRole>().eq(UserRole::getUserId, userId));
        // Links are inserted in the first-seen order of the request list.
        for (Long roleId : distinctRoleIds) {
            UserRole userRole = new UserRole();
            userRole.setUserId(userId);
            userRole.setRoleId(roleId);
            userRole.setCreateTime(LocalDateTime.now());
            userRoleMapper.insert(userRole);
        }
    }

    /**
     * 判断用户名是否已存在
     */
    private boolean existsUsername(String username) {
        LambdaQueryWrapper<User> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(User::getUsername, username);
        // Any row with this name, whatever its status, counts as taken.
        return userMapper.selectCount(wrapper) > 0;
    }

    /**
     * 转换为VO（不含密码），并填充部门名称
     */
    private UserVO convertToVO(User user) {
        UserVO vo = new UserVO();
        BeanUtils.copyProperties(user, vo);
        if (user.getDeptId() != null) {
            Department dept = departmentMapper.selectById(user.getDeptId());
            // A department id with no row leaves deptName unset.
            if (dept != null) {
                vo.setDeptName(dept.getDeptName());
            }
        }
        return vo;
    }
}
