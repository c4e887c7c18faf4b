/*
 * Extends the Feedback CRUD with queries by user, session, rating and recency, plus an
 * average-rating aggregate.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

import top.tqx.demo_1.entity.Feedback;

@Mapper
public interface FeedbackMapper extends BaseMapper<Feedback> {

    List<Feedback> selectByUserId(Long userId);

    List<Feedback> selectBySessionId(String sessionId);

    List<Feedback> selectBadCases();

    int countByRating(@Param("rating") Integer rating);

    double avgRating();

    /**
     * limit caps how many recent rows come back.
     */
    List<Feedback> selectRecent(int limit);
}
