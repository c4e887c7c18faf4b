package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import top.tqx.demo_1.entity.ExamPaper;

/**
 * 试卷Mapper
 */
public interface ExamPaperMapper extends BaseMapper<ExamPaper> {
}
