/*
 * Works out which file ids a user may access, based on the user's type. A super admin gets every
 * enabled file. A department admin gets the enabled files of their own department and all of its
 * enabled descendant departments. Any other user gets their own enabled uploads plus the files
 * named in their permission grants. The department tree is walked recursively, with one query per
 * department reached.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.entity.Department;
import top.tqx.demo_1.entity.File;
import top.tqx.demo_1.entity.FilePermission;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.mapper.FileMapper;
import top.tqx.demo_1.mapper.FilePermissionMapper;
import top.tqx.demo_1.mapper.UserMapper;
import top.tqx.demo_1.service.DataPermissionService;
import top.tqx.demo_1.service.DepartmentService;

/**
 * 数据权限服务实现类
 * 负责文件级别的数据权限控制
 */
@Service
public class DataPermissionServiceImpl implements DataPermissionService {

    @Autowired
    private FileMapper fileMapper;

    @Autowired
    private FilePermissionMapper filePermissionMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private DepartmentService departmentService;

    @Override
    public List<Long> getUserAuthorizedFileIds(Long userId) {
        List<Long> authorizedFileIds = new ArrayList<>();

        // 获取用户信息
        User user = userMapper.selectById(userId);
        // An unknown user id yields an empty list, not null, so callers can treat it as having no
        // access.
        if (user == null) {
            return authorizedFileIds;
        }

        // 超级管理员：返回所有文件
        if (CommonConstant.RoleType.SUPER_ADMIN.equals(user.getUserType())) {
            LambdaQueryWrapper<File> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(File::getStatus, CommonConstant.STATUS_ENABLE);
            List<File> files = fileMapper.selectList(wrapper);
            for (File file : files) {
                authorizedFileIds.add(file.getId());
            }
            return authorizedFileIds;
        }

        // 部门管理员：返回本部门及所有下级部门的文件
        if (CommonConstant.RoleType.DEPT_ADMIN.equals(user.getUserType())) {
            // getAllSubDepartmentIds returns a new list that can be added to. For example, if
            // department 1 has child 2 and grandchild 3, the walk returns [2, 3], and adding the
            // own department gives [2, 3, 1].
            List<Long> deptIds = getAllSubDepartmentIds(user.getDeptId());
            deptIds.add(user.getDeptId()); // 包含本部门

            LambdaQueryWrapper<File> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(File::getStatus, CommonConstant.STATUS_ENABLE);
            wrapper.in(File::getDeptId, deptIds);
            List<File> files = fileMapper.selectList(wrapper);
            for (File file : files) {
                authorizedFileIds.add(file.getId());
            }
        } else {
            // 普通用户：返回自己上传的文件 + 被授权访问的文件
            
            // 1. 返回用户自己上传的文件
            LambdaQueryWrapper<File> ownFilesWrapper = new LambdaQueryWrapper<>();
            ownFilesWrapper.eq(File::getStatus, CommonConstant.STATUS_ENABLE);
            // Own uploads are filtered to enabled files only.
            ownFilesWrapper.eq(File::getUploadUserId, userId);
            List<File> ownFiles = fileMapper.selectList(ownFilesWrapper);
            for (File file : ownFiles) {
                authorizedFileIds.add(file.getId());
            }
            
            // 2. 返回被授权访问的文件
            LambdaQueryWrapper<FilePermission> permissionWrapper = new LambdaQueryWrapper<>();
            // Granted file ids are added as they are, without a status check. An id can appear
            // twice if the user both uploaded the file and was granted it.
            permissionWrapper.eq(FilePermission::getUserId, userId);
            List<FilePermission> permissions = filePermissionMapper.selectList(permissionWrapper);

            for (FilePermission permission : permissions) {
                authorizedFileIds.add(permission.getFileId());
            }
        }

        return authorizedFileIds;
    }

    @Override
    public List<Long> getAllSubDepartmentIds(Long deptId) {
        List<Long> subDeptIds = new ArrayList<>();
        findSubDepartments(deptId, subDeptIds);
        return subDeptIds;
    }

    /**
     * 递归查询所有下级部门ID
     *
     * @param deptId 当前部门ID
     * @param subDeptIds 下级部门ID列表
     */
    private void findSubDepartments(Long deptId, List<Long> subDeptIds) {
        // The walk is depth-first and follows only enabled departments. The children of a disabled
        // department are therefore never reached, even when those children are enabled themselves.
        LambdaQueryWrapper<Department> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(Department::getParentId, deptId);
        wrapper.eq(Department::getStatus, CommonConstant.STATUS_ENABLE);
        List<Department> subDepartments = departmentService.list(wrapper);

        for (Department dept : subDepartments) {
            subDeptIds.add(dept.getId());
            // 递归查询下级的下级
            findSubDepartments(dept.getId(), subDeptIds);
        }
    }
}
