/*
 * Read-only HTTP endpoints under /ai/data that return stored chat history and user feedback for
 * the AI side. Each handler builds a MyBatis-Plus lambda query, runs it through one of the three
 * injected mappers, and wraps the rows in a Result. Message history takes two queries. The public
 * sessionId string is first resolved to a ChatSession row, and that row's numeric id is then used
 * to find the messages. Every handler catches any exception, logs it with its stack trace, and
 * returns an error Result carrying the exception message instead of letting it propagate.
 */
package top.tqx.demo_1.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.entity.ChatMessage;
import top.tqx.demo_1.entity.ChatSession;
import top.tqx.demo_1.entity.Feedback;
import top.tqx.demo_1.mapper.ChatMessageMapper;
import top.tqx.demo_1.mapper.ChatSessionMapper;
import top.tqx.demo_1.mapper.FeedbackMapper;

/**
 * AI数据接口控制器
 * 供AI端查询会话历史、用户反馈等数据
 */
@Tag(name = "AI数据接口", description = "专门为AI端提供的数据查询接口")
@RestController
@RequestMapping("/ai/data")
public class AiDataController {
    private static final Logger log = LoggerFactory.getLogger(AiDataController.class);

    /**
     * Used only to turn the sessionId path value into the session row whose primary key links its
     * messages.
     */
    @Autowired
    private ChatSessionMapper chatSessionMapper;

    @Autowired
    private ChatMessageMapper chatMessageMapper;

    @Autowired
    private FeedbackMapper feedbackMapper;

    /**
     * 获取会话历史消息
     * AI端通过session_id获取完整的对话历史
     *
     * @param sessionId 会话ID
     * @return 消息列表
     */
    @Operation(summary = "获取会话历史消息", description = "AI端通过session_id获取完整的对话历史")
    @GetMapping("/session/{sessionId}/messages")
    public Result<List<ChatMessage>> getSessionMessages(
            @Parameter(description = "会话ID") @PathVariable String sessionId) {
        // A failure in either query becomes an error Result in the catch below, so the caller
        // always gets a Result body rather than an exception.
        try {
            log.info("AI端获取会话历史: sessionId={}", sessionId);

            // 1. 根据session_id查询会话
            ChatSession session = chatSessionMapper.selectOne(
                    new LambdaQueryWrapper<ChatSession>()
                            .eq(ChatSession::getSessionId, sessionId)
            );

            // An unknown sessionId stops here, before any message query, so messages are never
            // looked up with an id from a missing session.
            if (session == null) {
                log.warn("会话不存在: sessionId={}", sessionId);
                return Result.error("会话不存在");
            }

            // 2. 查询会话的所有消息（按时间正序）
            List<ChatMessage> messages = chatMessageMapper.selectList(
                    new LambdaQueryWrapper<ChatMessage>()
                            .eq(ChatMessage::getConversationId, session.getId())
                            .orderByAsc(ChatMessage::getCreateTime)
            );

            // An existing session with no messages still succeeds, with an empty list and count=0.
            log.info("获取会话消息成功: sessionId={}, count={}", sessionId, messages.size());
            return Result.success(messages);

        } catch (Exception e) {
            log.error("获取会话历史失败: sessionId={}, error={}", sessionId, e.getMessage(), e);
            return Result.error("获取会话历史失败: " + e.getMessage());
        }
    }

    /**
     * 获取用户反馈列表
     * AI端获取所有反馈数据用于分析
     *
     * @param rating 评分筛选：1=好评，-1=差评，null=全部
     * @return 反馈列表
     */
    @Operation(summary = "获取用户反馈列表", description = "AI端获取所有反馈数据用于分析")
    @GetMapping("/feedbacks")
    public Result<List<Feedback>> getFeedbacks(
            @Parameter(description = "评分筛选：1=好评，-1=差评") @RequestParam(required = false) Integer rating) {
        try {
            log.info("AI端获取反馈列表: rating={}", rating);

            // Starts with no conditions, so when no rating is given the query returns every
            // feedback row.
            LambdaQueryWrapper<Feedback> wrapper = new LambdaQueryWrapper<>();

            // 如果指定了评分，进行筛选
            if (rating != null) {
                // Any integer is matched exactly, not only 1 and -1; for example rating=0 returns
                // only rows whose rating is 0.
                wrapper.eq(Feedback::getRating, rating);
            }

            // 按创建时间倒序
            wrapper.orderByDesc(Feedback::getCreatedAt);

            List<Feedback> feedbacks = feedbackMapper.selectList(wrapper);

            log.info("获取反馈列表成功: count={}", feedbacks.size());
            return Result.success(feedbacks);

        } catch (Exception e) {
            log.error("获取反馈列表失败: error={}", e.getMessage(), e);
            return Result.error("获取反馈列表失败: " + e.getMessage());
        }
    }

    /**
     * 获取差评案例
     * AI端获取差评案例用于分析改进
     *
     * @return 差评反馈列表
     */
    @Operation(summary = "获取差评案例", description = "AI端获取差评案例用于分析改进")
    @GetMapping("/feedbacks/bad-cases")
    public Result<List<Feedback>> getBadCases() {
        // Gives the same rows as calling /feedbacks with rating=-1: only negative ratings, newest
        // first.
        try {
            log.info("AI端获取差评案例");

            // 查询所有差评（rating=-1）
            List<Feedback> badCases = feedbackMapper.selectList(
                    new LambdaQueryWrapper<Feedback>()
                            .eq(Feedback::getRating, -1)
                            .orderByDesc(Feedback::getCreatedAt)
            );

            log.info("获取差评案例成功: count={}", badCases.size());
            return Result.success(badCases);

        } catch (Exception e) {
            log.error("获取差评案例失败: error={}", e.getMessage(), e);
            return Result.error("获取差评案例失败: " + e.getMessage());
        }
    }
}
