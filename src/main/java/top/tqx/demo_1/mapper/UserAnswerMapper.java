package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

import top.tqx.demo_1.entity.UserAnswer;

/**
 * 用户答案Mapper
 */
@Mapper
public interface UserAnswerMapper extends BaseMapper<UserAnswer> {
}
