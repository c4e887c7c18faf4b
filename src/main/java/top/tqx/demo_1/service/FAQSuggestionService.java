package top.tqx.demo_1.service;

import java.util.List;

import top.tqx.demo_1.entity.FAQSuggestion;

/**
 * FAQ建议服务接口
 */
public interface FAQSuggestionService {
    
    /**
     * 保存FAQ建议
     */
    FAQSuggestion save(FAQSuggestion suggestion);
    
    /**
     * 根据ID查询FAQ建议
     */
    FAQSuggestion findById(Long id);
    
    /**
     * 根据状态查询FAQ建议列表
     */
    List<FAQSuggestion> findByStatus(String status);
    
    /**
     * 批准FAQ建议
     */
    FAQSuggestion approve(Long id, String answer);
    
    /**
     * 拒绝FAQ建议
     */
    void reject(Long id);
    
    /**
     * 更新FAQ建议的频率
     */
    void updateFrequency(Long id, Integer frequency);
    
    /**
     * 查找或创建FAQ建议
     */
    FAQSuggestion findOrCreate(String question, String recommendedAnswer);
}
