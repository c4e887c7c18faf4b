package top.tqx.demo_1.service;

import java.util.List;

import top.tqx.demo_1.dto.FAQCreateRequest;
import top.tqx.demo_1.dto.FAQListResponse;
import top.tqx.demo_1.dto.FAQSuggestionListResponse;
import top.tqx.demo_1.dto.FAQUpdateRequest;
import top.tqx.demo_1.entity.FAQ;

/**
 * FAQ服务接口
 */
public interface FAQService {

    /**
     * 获取FAQ列表
     *
     * @param page 页码
     * @param perPage 每页数量
     * @return FAQ列表响应
     */
    FAQListResponse getFAQList(Integer page, Integer perPage);

    /**
     * 获取FAQ建议列表
     *
     * @param page 页码
     * @param perPage 每页数量
     * @return FAQ建议列表响应
     */
    FAQSuggestionListResponse getFAQSuggestions(Integer page, Integer perPage);

    /**
     * 批准FAQ建议
     *
     * @param suggestionId 建议ID
     * @param finalAnswer 最终答案
     * @return 是否成功
     */
    boolean approveSuggestion(Long suggestionId, String finalAnswer);

    /**
     * 拒绝FAQ建议
     *
     * @param suggestionId 建议ID
     * @return 是否成功
     */
    boolean rejectSuggestion(Long suggestionId);

    /**
     * 创建FAQ
     *
     * @param request 创建FAQ请求
     * @return 创建的FAQ对象
     */
    FAQ createFAQ(FAQCreateRequest request);

    /**
     * 根据ID获取FAQ
     *
     * @param faqId FAQ ID
     * @return FAQ对象
     */
    FAQ getFAQById(Long faqId);

    /**
     * 更新FAQ
     *
     * @param faqId FAQ ID
     * @param request 更新FAQ请求
     * @return 更新后的FAQ对象
     */
    FAQ updateFAQ(Long faqId, FAQUpdateRequest request);

    /**
     * 删除FAQ
     *
     * @param faqId FAQ ID
     * @return 是否成功
     */
    boolean deleteFAQ(Long faqId);

    /**
     * 批量删除FAQ
     *
     * @param ids FAQ ID列表
     * @return 删除的数量
     */
    int batchDeleteFAQs(List<Long> ids);

    /**
     * 根据关键词搜索FAQ
     *
     * @param status 状态
     * @param limit 返回条数限制
     * @return FAQ列表
     */
    List<FAQ> listFAQs(String status, Integer limit);
}
