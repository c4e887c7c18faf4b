/*
 * Extends the File CRUD with lookups by permission condition, department, uploader and file name.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import top.tqx.demo_1.entity.File;

@Mapper
public interface FileMapper extends BaseMapper<File> {

    /**
     * 根据权限条件查询文件
     */
    List<File> selectByPermission(@Param("condition") String condition,
                                  IPage<File> page);

    /**
     * 根据部门ID查询文件
     */
    List<File> selectByDeptId(@Param("deptId") Long deptId);

    /**
     * 根据上传用户ID查询文件
     */
    List<File> selectByUploadUserId(@Param("uploadUserId") Long uploadUserId);

    /**
     * 根据文件名查询
     */
    @Select("SELECT * FROM file WHERE file_name = #{fileName} LIMIT 1")
    File findByFileName(@Param("fileName") String fileName);
}
