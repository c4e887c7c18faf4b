/*
 * Stores user ratings of answers and reports on them through the feedback mapper. submitFeedback
 * turns a request into a row keyed by a fresh UUID, serialising the sources list to JSON with the
 * injected Jackson ObjectMapper. The list, stats and bad-case methods read rows back, map them to
 * FeedbackItem DTOs and wrap them in responses with a success flag. Submit, stats and bad cases
 * catch exceptions and report success=false, while the paged list lets mapper errors propagate.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import top.tqx.demo_1.dto.FeedbackCreateRequest;
import top.tqx.demo_1.dto.FeedbackItem;
import top.tqx.demo_1.dto.FeedbackListResponse;
import top.tqx.demo_1.dto.FeedbackResponse;
import top.tqx.demo_1.dto.FeedbackStatsResponse;
import top.tqx.demo_1.entity.Feedback;
import top.tqx.demo_1.mapper.FeedbackMapper;
import top.tqx.demo_1.service.FeedbackService;

/**
 * 反馈服务实现
 */
@Service
public class FeedbackServiceImpl implements FeedbackService {

    private static final Logger log = LoggerFactory.getLogger(FeedbackServiceImpl.class);

    /**
     * Injected; used for the insert, the paged select, the counts and average, and the bad-case
     * query.
     */
    @Autowired
    private FeedbackMapper feedbackMapper;

    /**
     * The Spring-managed Jackson mapper, used only to turn the sources list into a JSON string.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * The id is created before the try block so the failure response can still carry it, even
     * though no row with that id exists then. Any exception, from JSON serialisation or from the
     * insert, yields success=false rather than propagating.
     */
    @Override
    public FeedbackResponse submitFeedback(FeedbackCreateRequest request) {
        log.info("提交反馈: sessionId={}, rating={}", request.getSessionId(), request.getRating());

        String feedbackId = UUID.randomUUID().toString();

        try {
            // 保存反馈到数据库
            Feedback feedback = new Feedback();
            feedback.setFeedbackId(feedbackId);
            feedback.setSessionId(request.getSessionId());
            feedback.setQuery(request.getQuery());
            feedback.setAnswer(request.getAnswer());
            feedback.setRating(request.getRating());
            feedback.setReason(request.getReason());
            // A null or empty sources list leaves the column unset instead of storing "[]".
            if (request.getSources() != null && !request.getSources().isEmpty()) {
                feedback.setSources(objectMapper.writeValueAsString(request.getSources()));
            }
            // New feedback always starts with faqSuggested 0 and the response says false; nothing
            // in this method creates a suggestion.
            feedback.setFaqSuggested(0);

            feedbackMapper.insert(feedback);

            FeedbackResponse response = new FeedbackResponse();
            response.setSuccess(true);
            response.setFeedbackId(feedbackId);
            response.setFaqSuggested(false);

            log.info("反馈提交成功: feedbackId={}", feedbackId);
            return response;

        } catch (Exception e) {
            log.error("提交反馈失败: {}", e.getMessage(), e);
            FeedbackResponse response = new FeedbackResponse();
            response.setSuccess(false);
            response.setFeedbackId(feedbackId);
            return response;
        }
    }

    @Override
    public FeedbackListResponse getFeedbackList(Integer page, Integer pageSize) {
        log.info("获取反馈列表: page={}, pageSize={}", page, pageSize);

        // A null wrapper applies no filter and no ordering, so every feedback row is paged in
        // whatever order the database returns.
        IPage<Feedback> pageResult = feedbackMapper.selectPage(
                new Page<>(page, pageSize),
                null
        );

        FeedbackListResponse response = new FeedbackListResponse();
        response.setSuccess(true);
        response.setTotal((int) pageResult.getTotal());

        List<FeedbackItem> feedbacks = new ArrayList<>();
        for (Feedback fb : pageResult.getRecords()) {
            FeedbackItem item = new FeedbackItem();
            item.setFeedbackId(fb.getFeedbackId());
            item.setSessionId(fb.getSessionId());
            item.setQuery(fb.getQuery());
            item.setAnswer(fb.getAnswer());
            item.setRating(fb.getRating());
            item.setReason(fb.getReason());
            // A missing createdAt stays null instead of failing on toString.
            item.setCreatedAt(fb.getCreatedAt() != null ? fb.getCreatedAt().toString() : null);
            feedbacks.add(item);
        }
        response.setFeedbacks(feedbacks);

        log.info("获取反馈列表成功: total={}", response.getTotal());
        return response;
    }

    @Override
    public FeedbackStatsResponse getFeedbackStats() {
        log.info("获取反馈统计");

        FeedbackStatsResponse response = new FeedbackStatsResponse();

        // Ratings other than 1 and -1 count toward total but toward neither positive nor negative.
        try {
            int total = feedbackMapper.selectCount(null).intValue();
            int positive = feedbackMapper.countByRating(1);
            int negative = feedbackMapper.countByRating(-1);
            Double avgRating = feedbackMapper.avgRating();

            response.setTotal(total);
            response.setPositive(positive);
            response.setNegative(negative);
            // A null average, as on an empty table, is reported as 0.0.
            response.setAvgRating(avgRating != null ? avgRating : 0.0);
            // The cast to double before multiplying keeps fractions: with 3 rows and 1 positive
            // the rate is 33.33… rather than 33, and with 40 rows and 30 positive it is 75.0. The
            // total > 0 check avoids dividing by zero, so an empty table reports 0.0.
            response.setSatisfactionRate(total > 0 ? (double) positive * 100 / total : 0.0);
            response.setSuccess(true);

            log.info("获取反馈统计成功: total={}, positive={}, negative={}", total, positive, negative);
        } catch (Exception e) {
            log.error("获取反馈统计失败: {}", e.getMessage(), e);
            response.setSuccess(false);
        }

        return response;
    }

    /**
     * Which rows count as bad cases is decided by the mapper query. Items here leave out sessionId
     * and createdAt, and total is the size of the returned list rather than a paged count.
     */
    @Override
    public FeedbackListResponse getBadCases() {
        log.info("获取差评案例");

        FeedbackListResponse response = new FeedbackListResponse();

        try {
            List<Feedback> badCases = feedbackMapper.selectBadCases();
            List<FeedbackItem> items = new ArrayList<>();
            for (Feedback fb : badCases) {
                FeedbackItem item = new FeedbackItem();
                item.setFeedbackId(fb.getFeedbackId());
                item.setQuery(fb.getQuery());
                item.setAnswer(fb.getAnswer());
                item.setRating(fb.getRating());
                item.setReason(fb.getReason());
                items.add(item);
            }
            response.setFeedbacks(items);
            response.setTotal(items.size());
            response.setSuccess(true);

            log.info("获取差评案例成功: count={}", items.size());
        } catch (Exception e) {
            log.error("获取差评案例失败: {}", e.getMessage(), e);
            response.setSuccess(false);
        }

        return response;
    }
}
