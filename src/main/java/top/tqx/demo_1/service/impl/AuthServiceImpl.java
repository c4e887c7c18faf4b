/*
 * Issues and checks login tokens kept in Redis, and builds user profile data from users, roles,
 * departments and permissions. login verifies the bcrypt hash and the account status, then stores
 * the user id under a random token key that expires after a day. validateToken reads that key back
 * and reloads the user. Role names come from getUserRoles, which keeps only enabled roles and
 * sorts them so the first can serve as the main role.
 */
package top.tqx.demo_1.service.impl;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.entity.Department;
import top.tqx.demo_1.entity.Role;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.entity.UserRole;
import top.tqx.demo_1.mapper.DepartmentMapper;
import top.tqx.demo_1.mapper.RoleMapper;
import top.tqx.demo_1.mapper.UserMapper;
import top.tqx.demo_1.mapper.UserRoleMapper;
import top.tqx.demo_1.service.AuthService;
import top.tqx.demo_1.service.PermissionService;
import top.tqx.demo_1.vo.LoginResponse;
import top.tqx.demo_1.vo.UserInfoVO;

/**
 * 认证服务实现：Token 保存在 Redis 中
 */
@Service
public class AuthServiceImpl implements AuthService {

    /**
     * Each token becomes a Redis key made of this prefix plus the token, holding the user id as a
     * decimal string.
     */
    private static final String TOKEN_KEY_PREFIX = "auth:token:";

    private static final Duration TOKEN_TTL = Duration.ofHours(24);

    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired
    private DepartmentMapper departmentMapper;

    @Autowired
    private PermissionService permissionService;

    @Override
    public LoginResponse login(String username, String password) {
        User user = userMapper.selectOne(new LambdaQueryWrapper<User>().eq(User::getUsername, username));
        // A missing user and a wrong password give the same message, so the response does not
        // reveal which usernames exist.
        if (user == null || !passwordEncoder.matches(password, user.getPassword())) {
            throw new RuntimeException("用户名或密码错误");
        }
        if (!CommonConstant.STATUS_ENABLE.equals(user.getStatus())) {
            throw new RuntimeException("账号已被禁用");
        }
        // A random UUID with its four dashes removed leaves a 32-character hex token.
        String token = UUID.randomUUID().toString().replace("-", "");
        // The key expires on its own after TOKEN_TTL, so a token lasts at most 24 hours even
        // without a logout.
        redisTemplate.opsForValue().set(TOKEN_KEY_PREFIX + token, String.valueOf(user.getId()), TOKEN_TTL);

        LoginResponse response = new LoginResponse();
        response.setToken(token);
        response.setUserId(user.getId());
        response.setUsername(user.getUsername());
        response.setRealName(user.getRealName());
        response.setUserType(user.getUserType());
        response.setDeptId(user.getDeptId());
        response.setRoles(getUserRoleNames(user.getId()));
        return response;
    }

    @Override
    public void logout(String token) {
        // Deleting a key that is absent or already expired does nothing, so repeated logouts are
        // harmless.
        redisTemplate.delete(TOKEN_KEY_PREFIX + token);
    }

    @Override
    public User validateToken(String token) {
        String userId = redisTemplate.opsForValue().get(TOKEN_KEY_PREFIX + token);
        if (userId == null) {
            return null;
        }
        // Status is checked again on every validation, so disabling an account rejects its
        // outstanding tokens even though their keys stay in Redis until they expire.
        User user = userMapper.selectById(Long.valueOf(userId));
        if (user == null || !CommonConstant.STATUS_ENABLE.equals(user.getStatus())) {
            return null;
        }
        return user;
    }

    @Override
    public UserInfoVO getUserInfo(Long userId) {
        User user = userMapper.selectById(userId);
        if (user == null) {
            throw new RuntimeException("用户不存在");
        }
        UserInfoVO info = new UserInfoVO();
        info.setId(user.getId());
        info.setUsername(user.getUsername());
        info.setRealName(user.getRealName());
        info.setUserType(user.getUserType());
        info.setDeptId(user.getDeptId());
        info.setPhone(user.getPhone());
        info.setEmail(user.getEmail());
        info.setStatus(user.getStatus());
        if (user.getDeptId() != null) {
            Department dept = departmentMapper.selectById(user.getDeptId());
            // A department id with no matching row leaves deptName null.
            info.setDeptName(dept != null ? dept.getDeptName() : null);
        }
        info.setRoles(getUserRoleNames(userId));
        info.setPermissions(permissionService.getUserPermissions(userId));
        return info;
    }

    @Override
    public List<String> getUserRoleNames(Long userId) {
        return getUserRoles(userId).stream().map(Role::getRoleName).toList();
    }

    @Override
    public String getUserMainRoleName(Long userId) {
        List<Role> roles = getUserRoles(userId);
        // The first role after sorting wins: with roles of type 2 (id 7) and type 1 (id 9), the
        // main role is the type-1 role; no enabled roles gives null.
        return roles.isEmpty() ? null : roles.get(0).getRoleName();
    }

    /**
     * 用户的启用角色，按角色类型排序，类型越小权限越高
     */
    private List<Role> getUserRoles(Long userId) {
        List<Long> roleIds = userRoleMapper.selectList(new LambdaQueryWrapper<UserRole>().eq(UserRole::getUserId, userId))
                .stream().map(UserRole::getRoleId).toList();
        // A user with no role links returns here, skipping the role query.
        if (roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Disabled roles are dropped, and sorting by type then id keeps the order, and so the main
        // role, fixed when types tie.
        return roleMapper.selectList(new LambdaQueryWrapper<Role>()
                .in(Role::getId, roleIds)
                .eq(Role::getStatus, CommonConstant.STATUS_ENABLE)
                .orderByAsc(Role::getRoleType, Role::getId));
    }
}
