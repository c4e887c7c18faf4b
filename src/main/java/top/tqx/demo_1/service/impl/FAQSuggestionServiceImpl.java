/*
 * Records user queries as FAQ suggestions and moves them between pending, approved and rejected,
 * using the suggestion mapper throughout and the FAQ mapper only when approving. findOrCreate
 * either counts a repeat of an existing query or inserts a new pending suggestion with frequency
 * 1. Both mappers arrive through the Lombok-generated constructor.
 */
package top.tqx.demo_1.service.impl;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import top.tqx.demo_1.entity.FAQ;
import top.tqx.demo_1.entity.FAQSuggestion;
import top.tqx.demo_1.mapper.FAQMapper;
import top.tqx.demo_1.mapper.FAQSuggestionMapper;
import top.tqx.demo_1.service.FAQSuggestionService;

/**
 * FAQ建议服务实现
 */
@Service
@RequiredArgsConstructor
public class FAQSuggestionServiceImpl implements FAQSuggestionService {

    private static final Logger log = LoggerFactory.getLogger(FAQSuggestionServiceImpl.class);

    private final FAQSuggestionMapper faqSuggestionMapper;
    private final FAQMapper faqMapper;

    @Override
    public FAQSuggestion save(FAQSuggestion suggestion) {
        faqSuggestionMapper.insert(suggestion);
        log.info("保存FAQ建议: id={}", suggestion.getId());
        return suggestion;
    }

    @Override
    public FAQSuggestion findById(Long id) {
        return faqSuggestionMapper.selectById(id);
    }

    @Override
    public List<FAQSuggestion> findByStatus(String status) {
        return faqSuggestionMapper.selectByStatus(status);
    }

    /**
     * Returns null and writes nothing when the id has no row. The FAQ is inserted before the
     * suggestion update because the suggestion stores the new FAQ's id. Only question, answer and
     * status are set on the FAQ, so rating, frequency and timestamps are left unset here.
     */
    @Override
    public FAQSuggestion approve(Long id, String answer) {
        FAQSuggestion suggestion = faqSuggestionMapper.selectById(id);
        if (suggestion != null) {
            // 创建FAQ
            FAQ faq = new FAQ();
            faq.setQuestion(suggestion.getQuery());
            // An empty or null answer falls back to the suggestion's own answer, which is then kept
            // on the suggestion below.
            faq.setAnswer(answer != null && !answer.isEmpty() ? answer : suggestion.getAnswer());
            faq.setStatus("approved");
            faqMapper.insert(faq);

            // 更新建议状态
            suggestion.setStatus("approved");
            suggestion.setFaqId(faq.getId());
            suggestion.setAnswer(faq.getAnswer());
            faqSuggestionMapper.updateById(suggestion);
            log.info("审批通过FAQ建议: suggestionId={}, faqId={}", id, faq.getId());
        }
        return suggestion;
    }

    /**
     * The mapper updates the status by id with no lookup first, so an unknown id is still logged
     * as rejected.
     */
    @Override
    public void reject(Long id) {
        faqSuggestionMapper.updateStatus(id, "rejected");
        log.info("拒绝FAQ建议: id={}", id);
    }

    @Override
    public void updateFrequency(Long id, Integer frequency) {
        faqSuggestionMapper.updateFrequency(id, frequency);
    }

    /**
     * An exact query match counts as a repeat: a suggestion at frequency 3 becomes 4, and its
     * stored answer is kept while the answer argument is ignored. Only a query seen for the first
     * time gets a new row.
     */
    @Override
    public FAQSuggestion findOrCreate(String query, String answer) {
        FAQSuggestion existing = faqSuggestionMapper.selectByQuery(query);
        if (existing != null) {
            // 增加频率
            existing.setFrequency(existing.getFrequency() + 1);
            faqSuggestionMapper.updateById(existing);
            return existing;
        }

        FAQSuggestion newSuggestion = new FAQSuggestion();
        newSuggestion.setQuery(query);
        newSuggestion.setAnswer(answer);
        newSuggestion.setFrequency(1);
        newSuggestion.setStatus("pending");

        faqSuggestionMapper.insert(newSuggestion);
        return newSuggestion;
    }
}
