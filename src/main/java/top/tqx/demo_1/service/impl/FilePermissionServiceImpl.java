/*
 * Manages per-file access grants and answers whether a user may read or write a file. A check
 * gathers the user's direct grants for the file plus the grant held by the user's department, and
 * passes if any unexpired one reaches the required level. Granting validates the target, then
 * updates the one existing row for that user or department or inserts a new one. Revocation
 * deletes by id, and an expiry can be changed or cleared. The listing methods expand department
 * grants into enabled members, or limit what a non-owner sees.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.dto.FilePermissionRequest;
import top.tqx.demo_1.entity.File;
import top.tqx.demo_1.entity.FilePermission;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.mapper.DepartmentMapper;
import top.tqx.demo_1.mapper.FileMapper;
import top.tqx.demo_1.mapper.FilePermissionMapper;
import top.tqx.demo_1.mapper.UserMapper;
import top.tqx.demo_1.service.FilePermissionService;

/**
 * 文件权限服务实现类
 * 权限可以授予单个用户（userId）或整个部门（deptId），二者选一；expiredAt 为空表示永久有效。
 */
@Service
public class FilePermissionServiceImpl implements FilePermissionService {

    @Autowired
    private FilePermissionMapper filePermissionMapper;

    @Autowired
    private FileMapper fileMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private DepartmentMapper departmentMapper;

    /**
     * 读写权限包含只读权限；已过期的授权不计入
     */
    @Override
    public boolean checkFilePermission(Long userId, Long fileId, Integer permissionType) {
        // Missing ids deny access instead of failing.
        if (userId == null || fileId == null) {
            return false;
        }
        // A null permissionType means the check asks for read-only access.
        int required = permissionType != null ? permissionType : CommonConstant.FilePermissionType.READ_ONLY;
        List<FilePermission> permissions = new ArrayList<>(filePermissionMapper.selectByUserIdAndFileId(userId, fileId));
        User user = userMapper.selectById(userId);
        if (user != null && user.getDeptId() != null) {
            // Only the grant to the user's own department is added; a user without a department
            // relies on direct grants alone.
            FilePermission deptPermission = filePermissionMapper.selectByDeptAndFile(user.getDeptId(), fileId);
            if (deptPermission != null) {
                permissions.add(deptPermission);
            }
        }
        LocalDateTime now = LocalDateTime.now();
        for (FilePermission permission : permissions) {
            // An expiry equal to now already counts as expired, since isAfter is strict.
            boolean notExpired = permission.getExpiredAt() == null || permission.getExpiredAt().isAfter(now);
            // Levels are compared as numbers: a grant passes when its type is at least the
            // required value, and a grant with no type never passes.
            if (notExpired && permission.getPermissionType() != null && permission.getPermissionType() >= required) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void grantFilePermission(FilePermissionRequest request) {
        if (request.getFileId() == null) {
            throw new RuntimeException("文件ID不能为空");
        }
        if (fileMapper.selectById(request.getFileId()) == null) {
            throw new RuntimeException("文件不存在");
        }
        boolean hasUser = request.getUserId() != null;
        boolean hasDept = request.getDeptId() != null;
        // Equal flags reject two cases at once: both ids set, or neither set.
        if (hasUser == hasDept) {
            throw new RuntimeException("必须且只能指定被授权用户或部门之一");
        }
        if (hasUser && userMapper.selectById(request.getUserId()) == null) {
            throw new RuntimeException("被授权用户不存在");
        }
        if (hasDept && departmentMapper.selectById(request.getDeptId()) == null) {
            throw new RuntimeException("被授权部门不存在");
        }
        Integer permissionType = request.getPermissionType() != null
                ? request.getPermissionType() : CommonConstant.FilePermissionType.READ_ONLY;
        // After defaulting, only the two known types are accepted; any other number is rejected
        // before anything is written.
        if (!CommonConstant.FilePermissionType.READ_ONLY.equals(permissionType)
                && !CommonConstant.FilePermissionType.READ_WRITE.equals(permissionType)) {
            throw new RuntimeException("权限类型无效");
        }
        // The expiry must be strictly in the future, so a grant cannot be created already expired.
        if (request.getExpiredAt() != null && !request.getExpiredAt().isAfter(LocalDateTime.now())) {
            throw new RuntimeException("过期时间必须晚于当前时间");
        }

        // 同一对象对同一文件只保留一条授权，已存在时更新
        FilePermission existing = hasUser
                ? filePermissionMapper.selectByUserAndFile(request.getUserId(), request.getFileId())
                : filePermissionMapper.selectByDeptAndFile(request.getDeptId(), request.getFileId());
        // The update sets grantUserId and expiredAt exactly as given, null included, so
        // re-granting without an expiry makes an existing grant permanent; fileId, target and
        // createTime stay unchanged.
        if (existing != null) {
            LambdaUpdateWrapper<FilePermission> wrapper = new LambdaUpdateWrapper<>();
            wrapper.set(FilePermission::getPermissionType, permissionType)
                    .set(FilePermission::getGrantUserId, request.getGrantUserId())
                    .set(FilePermission::getExpiredAt, request.getExpiredAt())
                    .eq(FilePermission::getId, existing.getId());
            filePermissionMapper.update(null, wrapper);
            return;
        }

        FilePermission permission = new FilePermission();
        permission.setFileId(request.getFileId());
        permission.setUserId(request.getUserId());
        permission.setDeptId(request.getDeptId());
        permission.setPermissionType(permissionType);
        permission.setGrantUserId(request.getGrantUserId());
        permission.setExpiredAt(request.getExpiredAt());
        permission.setCreateTime(LocalDateTime.now());
        filePermissionMapper.insert(permission);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void revokeFilePermission(Long permissionId) {
        // Checking first turns a missing id into an error rather than a silent zero-row delete.
        if (filePermissionMapper.selectById(permissionId) == null) {
            throw new RuntimeException("权限记录不存在");
        }
        filePermissionMapper.deleteById(permissionId);
    }

    /**
     * expiredAt 为空表示改为永久有效
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updatePermissionExpire(Long permissionId, LocalDateTime expiredAt) {
        if (filePermissionMapper.selectById(permissionId) == null) {
            throw new RuntimeException("权限记录不存在");
        }
        // Same future-only rule as granting; a null value skips the check and clears the expiry.
        if (expiredAt != null && !expiredAt.isAfter(LocalDateTime.now())) {
            throw new RuntimeException("过期时间必须晚于当前时间");
        }
        // 使用 UpdateWrapper 以便可以写入 NULL
        LambdaUpdateWrapper<FilePermission> wrapper = new LambdaUpdateWrapper<>();
        wrapper.set(FilePermission::getExpiredAt, expiredAt).eq(FilePermission::getId, permissionId);
        filePermissionMapper.update(null, wrapper);
    }

    /**
     * 超级管理员或文件上传者可查看该文件的全部授权；其他用户只看到授予自己的记录
     */
    @Override
    public List<FilePermission> getUserFilePermissions(Long userId, Long fileId) {
        if (userId == null || fileId == null) {
            return Collections.emptyList();
        }
        User user = userMapper.selectById(userId);
        File file = fileMapper.selectById(fileId);
        boolean isSuperAdmin = user != null && CommonConstant.RoleType.SUPER_ADMIN.equals(user.getUserType());
        // A missing user or file does not deny the request; it only falls through to the caller's
        // own direct grants.
        boolean isUploader = file != null && userId.equals(file.getUploadUserId());
        if (isSuperAdmin || isUploader) {
            return filePermissionMapper.selectByFileId(fileId);
        }
        return filePermissionMapper.selectByUserIdAndFileId(userId, fileId);
    }

    /**
     * 直接授权的用户加上被授权部门中的启用用户；已过期的授权不计入
     */
    @Override
    public List<User> getFileAuthorizedUsers(Long fileId) {
        List<FilePermission> permissions = filePermissionMapper.selectByFileId(fileId);
        LocalDateTime now = LocalDateTime.now();
        // The LinkedHashSet collapses a user granted both directly and through a department into
        // one entry, keeping first-seen order.
        Set<Long> userIds = new LinkedHashSet<>();
        Set<Long> deptIds = new LinkedHashSet<>();
        for (FilePermission permission : permissions) {
            // Expired grants are skipped by the same strict rule against now as in
            // checkFilePermission.
            if (permission.getExpiredAt() != null && !permission.getExpiredAt().isAfter(now)) {
                continue;
            }
            // A row naming a user counts as a direct grant; a row with neither id is ignored.
            if (permission.getUserId() != null) {
                userIds.add(permission.getUserId());
            } else if (permission.getDeptId() != null) {
                deptIds.add(permission.getDeptId());
            }
        }
        if (!deptIds.isEmpty()) {
            LambdaQueryWrapper<User> wrapper = new LambdaQueryWrapper<>();
            // Only enabled members of granted departments are added, while directly granted users
            // are kept whatever their status.
            wrapper.in(User::getDeptId, deptIds).eq(User::getStatus, CommonConstant.STATUS_ENABLE);
            for (User user : userMapper.selectList(wrapper)) {
                userIds.add(user.getId());
            }
        }
        // With no grants at all, the method returns before the batch lookup, which would otherwise
        // get an empty id set.
        if (userIds.isEmpty()) {
            return Collections.emptyList();
        }
        return userMapper.selectBatchIds(userIds);
    }
}
