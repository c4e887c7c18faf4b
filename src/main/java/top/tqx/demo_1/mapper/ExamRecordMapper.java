package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import top.tqx.demo_1.entity.ExamRecord;

/**
 * 考试记录Mapper
 */
public interface ExamRecordMapper extends BaseMapper<ExamRecord> {
}
