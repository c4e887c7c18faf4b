/*
 * Inherits MyBatis-Plus generic CRUD for DeptAdmin rows, with no added methods.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

import top.tqx.demo_1.entity.DeptAdmin;

@Mapper
public interface DeptAdminMapper extends BaseMapper<DeptAdmin> {
}
