/*
 * Extends the OperationLog CRUD with lookups by acting user and by target id combined with target
 * type.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

import top.tqx.demo_1.entity.OperationLog;

@Mapper
public interface OperationLogMapper extends BaseMapper<OperationLog> {

    List<OperationLog> selectByUserId(Long userId);

    List<OperationLog> selectByTargetId(Long targetId, String targetType);
}
