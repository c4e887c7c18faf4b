package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

import top.tqx.demo_1.entity.Permission;
import top.tqx.demo_1.entity.RolePermission;

/**
 * 角色权限关联Mapper接口
 */
@Mapper
public interface RolePermissionMapper extends BaseMapper<RolePermission> {

    /**
     * 查询角色拥有的权限（SQL 见 RolePermissionMapper.xml）
     */
    List<Permission> selectPermissionsByRoleId(Long roleId);
}
