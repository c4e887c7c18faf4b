/*
 * Manages FAQ records and the suggestions that feed them, through one MyBatis-Plus mapper for FAQ
 * rows and one for suggestion rows. The paged list methods each query one table, filter on an
 * exact status string, sort newest first and copy entity fields into DTO items. Approving a
 * suggestion inserts a new approved FAQ built from it, then writes that FAQ's id back onto the
 * suggestion, so the insert must come first. The remaining methods are direct create, read, update
 * and delete calls on FAQ rows.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import top.tqx.demo_1.dto.FAQCreateRequest;
import top.tqx.demo_1.dto.FAQItem;
import top.tqx.demo_1.dto.FAQListResponse;
import top.tqx.demo_1.dto.FAQSuggestionItem;
import top.tqx.demo_1.dto.FAQSuggestionListResponse;
import top.tqx.demo_1.dto.FAQUpdateRequest;
import top.tqx.demo_1.entity.FAQ;
import top.tqx.demo_1.entity.FAQSuggestion;
import top.tqx.demo_1.mapper.FAQMapper;
import top.tqx.demo_1.mapper.FAQSuggestionMapper;
import top.tqx.demo_1.service.FAQService;

/**
 * FAQ服务实现
 */
@Service
public class FAQServiceImpl implements FAQService {

    private static final Logger log = LoggerFactory.getLogger(FAQServiceImpl.class);

    /**
     * Injected by Spring; reads and writes FAQ rows for every FAQ method, including the insert
     * done during approval.
     */
    @Autowired
    private FAQMapper faqMapper;

    /**
     * Injected by Spring; serves the pending-suggestion page and the read-then-write steps of
     * approve and reject.
     */
    @Autowired
    private FAQSuggestionMapper faqSuggestionMapper;

    /**
     * Returns one page of FAQs whose status is exactly "approved", newest createdAt first; rows
     * with any other status only come back through listFAQs. Page number and size go straight into
     * a MyBatis-Plus Page, which counts pages from 1.
     */
    @Override
    public FAQListResponse getFAQList(Integer page, Integer pageSize) {
        log.info("获取FAQ列表: page={}, pageSize={}", page, pageSize);

        IPage<FAQ> pageResult = faqMapper.selectPage(
                new Page<>(page, pageSize),
                new LambdaQueryWrapper<FAQ>()
                        .eq(FAQ::getStatus, "approved")
                        .orderByDesc(FAQ::getCreatedAt)
        );

        FAQListResponse response = new FAQListResponse();
        response.setSuccess(true);

        List<FAQItem> faqs = new ArrayList<>();
        // Only id, question, answer, rating, frequency and status are copied; source documents and
        // timestamps stay off the items.
        for (FAQ faq : pageResult.getRecords()) {
            FAQItem item = new FAQItem();
            item.setId(faq.getId());
            item.setQuestion(faq.getQuestion());
            item.setAnswer(faq.getAnswer());
            item.setAvgRating(faq.getAvgRating());
            item.setFrequency(faq.getFrequency());
            item.setStatus(faq.getStatus());
            faqs.add(item);
        }
        response.setFaqs(faqs);
        // The total comes from the page object rather than faqs.size(), so it can be larger than
        // the number of items on this page.
        response.setTotal((int) pageResult.getTotal());

        log.info("获取FAQ列表成功: count={}", faqs.size());
        return response;
    }

    /**
     * Same shape as getFAQList but over suggestions with status "pending", so a suggestion leaves
     * this list once approve or reject changes its status.
     */
    @Override
    public FAQSuggestionListResponse getFAQSuggestions(Integer page, Integer pageSize) {
        log.info("获取FAQ建议列表: page={}, pageSize={}", page, pageSize);

        IPage<FAQSuggestion> pageResult = faqSuggestionMapper.selectPage(
                new Page<>(page, pageSize),
                new LambdaQueryWrapper<FAQSuggestion>()
                        .eq(FAQSuggestion::getStatus, "pending")
                        .orderByDesc(FAQSuggestion::getCreatedAt)
        );

        FAQSuggestionListResponse response = new FAQSuggestionListResponse();
        response.setSuccess(true);

        List<FAQSuggestionItem> suggestions = new ArrayList<>();
        // Items carry no status field; every row here is pending by the query filter.
        for (FAQSuggestion suggestion : pageResult.getRecords()) {
            FAQSuggestionItem item = new FAQSuggestionItem();
            item.setId(suggestion.getId());
            item.setQuery(suggestion.getQuery());
            item.setAnswer(suggestion.getAnswer());
            item.setAvgRating(suggestion.getAvgRating());
            item.setFrequency(suggestion.getFrequency());
            suggestions.add(item);
        }
        response.setSuggestions(suggestions);
        response.setTotal((int) pageResult.getTotal());

        log.info("获取FAQ建议列表成功: count={}", suggestions.size());
        return response;
    }

    /**
     * Returns false and writes nothing when the id has no row; otherwise returns true after one
     * insert and one update. The current status is not checked, so approving the same id twice
     * inserts a second FAQ and points faqId at the newer one.
     */
    @Override
    public boolean approveSuggestion(Long id, String answer) {
        log.info("批准FAQ建议: id={}", id);

        FAQSuggestion suggestion = faqSuggestionMapper.selectById(id);
        if (suggestion == null) {
            log.warn("FAQ建议不存在: id={}", id);
            return false;
        }

        // 创建FAQ记录
        FAQ faq = new FAQ();
        // The query text becomes the question, and rating and frequency carry over, so the new FAQ
        // starts with the usage figures the suggestion gathered.
        faq.setQuestion(suggestion.getQuery());
        // A non-empty answer argument wins; null or "" falls back to the stored answer. The chosen
        // answer is not written back to the suggestion here.
        faq.setAnswer(answer != null && !answer.isEmpty() ? answer : suggestion.getAnswer());
        faq.setStatus("approved");
        faq.setAvgRating(suggestion.getAvgRating());
        faq.setFrequency(suggestion.getFrequency());
        faq.setCreatedAt(LocalDateTime.now());
        faq.setUpdatedAt(LocalDateTime.now());
        // faq.getId() is read after this call to link the suggestion, so the insert has to happen
        // before the update below.
        faqMapper.insert(faq);

        // 更新建议记录
        suggestion.setStatus("approved");
        suggestion.setFaqId(faq.getId());
        faqSuggestionMapper.updateById(suggestion);

        log.info("批准FAQ建议成功: id={}, faqId={}", id, faq.getId());
        return true;
    }

    /**
     * Returns false for an unknown id. There is no status check, so an approved suggestion can be
     * set to rejected while its FAQ row remains.
     */
    @Override
    public boolean rejectSuggestion(Long id) {
        log.info("拒绝FAQ建议: id={}", id);

        FAQSuggestion suggestion = faqSuggestionMapper.selectById(id);
        if (suggestion == null) {
            log.warn("FAQ建议不存在: id={}", id);
            return false;
        }

        suggestion.setStatus("rejected");
        faqSuggestionMapper.updateById(suggestion);

        log.info("拒绝FAQ建议成功: id={}", id);
        return true;
    }

    /**
     * Creates an FAQ that is approved at once, with rating zero and frequency zero. Source names
     * are joined with commas, e.g. ["a.pdf","b.pdf"] becomes "a.pdf,b.pdf"; a null or empty list
     * leaves sourceDocuments unset.
     */
    @Override
    public FAQ createFAQ(FAQCreateRequest request) {
        FAQ faq = new FAQ();
        faq.setQuestion(request.getQuestion());
        faq.setAnswer(request.getAnswer());
        faq.setStatus("approved");
        faq.setAvgRating(BigDecimal.ZERO);
        faq.setFrequency(0);
        if (request.getSourceDocuments() != null && !request.getSourceDocuments().isEmpty()) {
            faq.setSourceDocuments(String.join(",", request.getSourceDocuments()));
        }
        faq.setCreatedAt(LocalDateTime.now());
        faq.setUpdatedAt(LocalDateTime.now());
        faqMapper.insert(faq);
        log.info("创建FAQ成功: id={}", faq.getId());
        return faq;
    }

    /**
     * Returns null when no row has this id.
     */
    @Override
    public FAQ getFAQById(Long id) {
        return faqMapper.selectById(id);
    }

    /**
     * Partial update: each null request field keeps the stored value, so no field can be cleared
     * to null here. An unknown id throws IllegalArgumentException; updatedAt is refreshed on every
     * successful call.
     */
    @Override
    public FAQ updateFAQ(Long id, FAQUpdateRequest request) {
        FAQ faq = faqMapper.selectById(id);
        if (faq == null) {
            throw new IllegalArgumentException("FAQ不存在");
        }
        if (request.getQuestion() != null) faq.setQuestion(request.getQuestion());
        if (request.getAnswer() != null) faq.setAnswer(request.getAnswer());
        if (request.getAvgRating() != null) faq.setAvgRating(request.getAvgRating());
        if (request.getFrequency() != null) faq.setFrequency(request.getFrequency());
        if (request.getStatus() != null) faq.setStatus(request.getStatus());
        // An empty list is not null, so it joins to "" and replaces the stored sources, whereas
        // createFAQ skips empty lists.
        if (request.getSourceDocuments() != null) {
            faq.setSourceDocuments(String.join(",", request.getSourceDocuments()));
        }
        faq.setUpdatedAt(LocalDateTime.now());
        faqMapper.updateById(faq);
        return faq;
    }

    /**
     * True when at least one row was removed, false when the id matched nothing.
     */
    @Override
    public boolean deleteFAQ(Long id) {
        return faqMapper.deleteById(id) > 0;
    }

    /**
     * Returns the number of rows removed; ids with no row add nothing to the count.
     */
    @Override
    public int batchDeleteFAQs(List<Long> ids) {
        return faqMapper.deleteBatchIds(ids);
    }

    /**
     * Lists FAQs of any status, narrowed to an exact status only when one is given, newest first.
     * The row cap is appended as raw SQL via last(), defaulting to 100 when limit is null; since
     * limit is an Integer, only a number is concatenated.
     */
    @Override
    public List<FAQ> listFAQs(String status, Integer limit) {
        LambdaQueryWrapper<FAQ> wrapper = new LambdaQueryWrapper<>();
        if (status != null && !status.isEmpty()) {
            wrapper.eq(FAQ::getStatus, status);
        }
        wrapper.orderByDesc(FAQ::getCreatedAt);
        wrapper.last("LIMIT " + (limit != null ? limit : 100));
        return faqMapper.selectList(wrapper);
    }
}
