package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import top.tqx.demo_1.entity.ExamAssignment;

/**
 * 考试分配Mapper
 */
public interface ExamAssignmentMapper extends BaseMapper<ExamAssignment> {
}
