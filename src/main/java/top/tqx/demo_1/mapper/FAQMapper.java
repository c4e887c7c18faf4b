/*
 * Extends the FAQ CRUD with lookups by status and question text, and with single-column updates of
 * frequency and average rating by id.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

import top.tqx.demo_1.entity.FAQ;

@Mapper
public interface FAQMapper extends BaseMapper<FAQ> {

    List<FAQ> selectByStatus(String status);

    List<FAQ> searchByQuestion(String question);

    /**
     * Both update methods return the affected row count, which is zero when the id is not found.
     */
    int updateFrequency(@Param("id") Long id, @Param("frequency") Integer frequency);

    int updateAvgRating(@Param("id") Long id, @Param("avgRating") Double avgRating);
}
