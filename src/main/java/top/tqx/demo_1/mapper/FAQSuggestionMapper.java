/*
 * Extends the FAQSuggestion CRUD with lookups by status or query, and with updates of frequency
 * and status by id.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

import top.tqx.demo_1.entity.FAQSuggestion;

@Mapper
public interface FAQSuggestionMapper extends BaseMapper<FAQSuggestion> {

    List<FAQSuggestion> selectByStatus(String status);

    /**
     * Returns one suggestion, so MyBatis throws if more than one row matches.
     */
    FAQSuggestion selectByQuery(String query);

    int updateFrequency(@Param("id") Long id, @Param("frequency") Integer frequency);

    int updateStatus(@Param("id") Long id, @Param("status") String status);
}
