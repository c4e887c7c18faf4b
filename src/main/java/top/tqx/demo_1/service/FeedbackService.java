package top.tqx.demo_1.service;

import top.tqx.demo_1.dto.FeedbackCreateRequest;
import top.tqx.demo_1.dto.FeedbackListResponse;
import top.tqx.demo_1.dto.FeedbackResponse;
import top.tqx.demo_1.dto.FeedbackStatsResponse;

/**
 * 反馈服务接口
 */
public interface FeedbackService {
    
    /**
     * 提交反馈
     */
    FeedbackResponse submitFeedback(FeedbackCreateRequest request);
    
    /**
     * 获取反馈列表
     */
    FeedbackListResponse getFeedbackList(Integer page, Integer size);
    
    /**
     * 获取反馈统计
     */
    FeedbackStatsResponse getFeedbackStats();
    
    /**
     * 获取Bad Cases
     */
    FeedbackListResponse getBadCases();
}
