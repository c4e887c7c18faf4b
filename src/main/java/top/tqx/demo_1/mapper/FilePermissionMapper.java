/*
 * Reads and deletes per-file access grants keyed by user, department and file id.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

import top.tqx.demo_1.entity.FilePermission;

@Mapper
public interface FilePermissionMapper extends BaseMapper<FilePermission> {

    /**
     * 根据用户ID和文件ID查询权限
     */
    FilePermission selectByUserAndFile(@Param("userId") Long userId, @Param("fileId") Long fileId);

    /**
     * 根据部门ID和文件ID查询权限
     */
    FilePermission selectByDeptAndFile(@Param("deptId") Long deptId, @Param("fileId") Long fileId);

    /**
     * 根据用户查询所有文件权限
     */
    List<FilePermission> selectByUserId(@Param("userId") Long userId);

    /**
     * 根据文件ID查询所有权限
     */
    List<FilePermission> selectByFileId(@Param("fileId") Long fileId);

    /**
     * 根据用户ID和文件ID查询权限列表
     */
    List<FilePermission> selectByUserIdAndFileId(@Param("userId") Long userId, @Param("fileId") Long fileId);

    /**
     * 根据文件ID删除权限（返回影响的行数）
     */
    int deleteByFileId(@Param("fileId") Long fileId);

    /**
     * 根据用户ID删除权限（返回影响的行数）
     */
    int deleteByUserId(@Param("userId") Long userId);
}
