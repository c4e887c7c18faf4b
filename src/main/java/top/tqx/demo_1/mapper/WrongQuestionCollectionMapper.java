package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

import top.tqx.demo_1.entity.WrongQuestionCollection;

/**
 * 错题集收藏Mapper接口
 */
@Mapper
public interface WrongQuestionCollectionMapper extends BaseMapper<WrongQuestionCollection> {
}
