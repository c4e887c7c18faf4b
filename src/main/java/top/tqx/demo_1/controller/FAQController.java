/*
 * Exposes REST endpoints under /faq that check or parse request input, delegate each operation to
 * the injected FAQService, and wrap the outcome in a Result. Each handler wraps its service calls
 * in a try block and turns any exception into a Result with code 500 and the exception text, so
 * failures come back as Result values rather than propagating. Update and delete first look the
 * FAQ up by id and answer 404 when it is absent, so each makes two service calls in that order.
 * The suggestion endpoints approve or reject suggestions, and approval takes an optional
 * replacement answer.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.dto.FAQCreateRequest;
import top.tqx.demo_1.dto.FAQListResponse;
import top.tqx.demo_1.dto.FAQSuggestionListResponse;
import top.tqx.demo_1.dto.FAQUpdateRequest;
import top.tqx.demo_1.entity.FAQ;
import top.tqx.demo_1.service.FAQService;

/**
 * FAQ控制器
 */
@Tag(name = "FAQ管理", description = "常见问题及建议管理接口")
@RestController
@RequestMapping("/faq")
public class FAQController {

    private static final Logger log = LoggerFactory.getLogger(FAQController.class);

    /**
     * Field-injected by Spring; every handler shares this one service instance, and the controller
     * holds no other state.
     */
    @Autowired
    private FAQService faqService;

    /**
     * 创建FAQ
     */
    @Operation(summary = "创建FAQ", description = "创建新的常见问题")
    @PostMapping
    public Result<FAQ> createFAQ(@RequestBody FAQCreateRequest request) {
        // The check is isEmpty, not a blank check. A question of "   " passes and reaches the
        // service; only null or "" is rejected with code 400.
        if (request.getQuestion() == null || request.getQuestion().isEmpty()) {
            return Result.error(400, "问题不能为空");
        }
        // This check runs after the question check, so a request missing both fields reports only
        // the question error.
        if (request.getAnswer() == null || request.getAnswer().isEmpty()) {
            return Result.error(400, "答案不能为空");
        }

        // Only the service call is guarded here. The validation above returns before it, so
        // rejected input never reaches the service.
        try {
            FAQ faq = faqService.createFAQ(request);
            log.info("创建FAQ成功: id={}", faq.getId());
            return Result.success("FAQ创建成功", faq);
        } catch (Exception e) {
            log.error("创建FAQ失败: {}", e.getMessage(), e);
            return Result.error(500, "创建FAQ失败: " + e.getMessage());
        }
    }

    /**
     * 获取FAQ列表（分页）
     */
    @Operation(summary = "获取FAQ列表", description = "分页获取常见问题列表")
    @GetMapping
    public Result<FAQListResponse> getFAQList(
            @Parameter(description = "页码，默认1") @RequestParam(defaultValue = "1") Integer page,
            @Parameter(description = "每页大小，默认20") @RequestParam(defaultValue = "20") Integer pageSize) {
        // page and pageSize are passed on unchecked. Zero or negative values go to the service as
        // given, and the defaults of 1 and 20 apply only when a parameter is absent.
        try {
            FAQListResponse response = faqService.getFAQList(page, pageSize);
            return Result.success(response);
        } catch (Exception e) {
            log.error("获取FAQ列表失败", e);
            return Result.error(500, "获取FAQ列表失败: " + e.getMessage());
        }
    }

    /**
     * 获取FAQ详情
     */
    @Operation(summary = "获取FAQ详情", description = "根据ID获取FAQ详细信息")
    @GetMapping("/{id}")
    public Result<FAQ> getFAQById(@Parameter(description = "FAQ ID") @PathVariable Long id) {
        try {
            FAQ faq = faqService.getFAQById(id);
            // A null from the service means the FAQ was not found; it maps to code 404 rather than
            // to a success with empty data.
            if (faq == null) {
                return Result.error(404, "FAQ不存在");
            }
            return Result.success(faq);
        } catch (Exception e) {
            log.error("获取FAQ详情失败: {}", e.getMessage(), e);
            return Result.error(500, "获取FAQ详情失败: " + e.getMessage());
        }
    }

    /**
     * 更新FAQ
     */
    @Operation(summary = "更新FAQ", description = "更新FAQ信息，支持部分字段更新")
    @PutMapping("/{id}")
    public Result<FAQ> updateFAQ(
            @Parameter(description = "FAQ ID") @PathVariable Long id,
            @RequestBody FAQUpdateRequest request) {
        try {
            // The lookup runs before the update so that a missing id answers 404 instead of
            // leaving the outcome to updateFAQ. The two calls are separate, so the record can
            // change between them.
            FAQ existing = faqService.getFAQById(id);
            if (existing == null) {
                return Result.error(404, "FAQ不存在");
            }

            // The response carries what updateFAQ returns, not the pre-update object fetched
            // above.
            FAQ updated = faqService.updateFAQ(id, request);
            log.info("更新FAQ成功: id={}", id);
            return Result.success("FAQ更新成功", updated);
        } catch (Exception e) {
            log.error("更新FAQ失败: {}", e.getMessage(), e);
            return Result.error(500, "更新FAQ失败: " + e.getMessage());
        }
    }

    /**
     * 删除FAQ
     */
    @Operation(summary = "删除FAQ", description = "根据ID删除FAQ")
    @DeleteMapping("/{id}")
    public Result<Void> deleteFAQ(@Parameter(description = "FAQ ID") @PathVariable Long id) {
        try {
            // This is the same existence check as in update, so a missing id gets 404 and
            // deleteFAQ is never called for it.
            FAQ existing = faqService.getFAQById(id);
            if (existing == null) {
                return Result.error(404, "FAQ不存在");
            }

            // A false return with no exception is reported as code 500 with a fixed message and no
            // log entry.
            boolean success = faqService.deleteFAQ(id);
            if (success) {
                log.info("删除FAQ成功: id={}", id);
                return Result.success("FAQ删除成功");
            } else {
                return Result.error(500, "删除FAQ失败");
            }
        } catch (Exception e) {
            log.error("删除FAQ失败: {}", e.getMessage(), e);
            return Result.error(500, "删除FAQ失败: " + e.getMessage());
        }
    }

    /**
     * 批量删除FAQ
     * 支持格式：ids=1,2,3
     */
    @Operation(summary = "批量删除FAQ", description = "根据ID列表批量删除FAQ")
    @DeleteMapping("/batch")
    public Result<Integer> batchDeleteFAQs(
            @Parameter(description = "FAQ ID列表") @RequestParam String ids) {
        // Parsing example: "1, 2,,3 " splits into "1", " 2", "", "3 "; trimming and dropping the
        // empty piece yields [1, 2, 3]. Duplicates such as "1,1" are kept and passed on as they
        // are.
        try {
            // 解析逗号分隔的ID字符串
            java.util.List<Long> idList = java.util.Arrays.stream(ids.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(Long::parseLong)
                    .collect(java.util.stream.Collectors.toList());

            // This is reached when ids holds only commas or spaces, such as " , ,", because every
            // piece is filtered out.
            if (idList.isEmpty()) {
                return Result.error(400, "ID列表不能为空");
            }

            // The reported count comes from the service, not from idList.size().
            int deletedCount = faqService.batchDeleteFAQs(idList);
            log.info("批量删除FAQ成功: count={}", deletedCount);
            return Result.success("批量删除成功", deletedCount);
        } catch (NumberFormatException e) {
            // Long.parseLong failures, such as "1,a" or a number beyond the long range, land here
            // as code 400. This catch must come before the generic one, because Java rejects a
            // subclass catch placed after its superclass.
            return Result.error(400, "ID格式不正确，请提供逗号分隔的数字ID");
        } catch (Exception e) {
            log.error("批量删除FAQ失败: {}", e.getMessage(), e);
            return Result.error(500, "批量删除失败: " + e.getMessage());
        }
    }

    /**
     * 条件查询FAQ列表
     */
    @Operation(summary = "条件查询FAQ列表", description = "根据状态查询FAQ列表")
    @GetMapping("/list")
    public Result<java.util.List<FAQ>> listFAQs(
            @Parameter(description = "状态：pending/approved/rejected") @RequestParam(required = false) String status,
            @Parameter(description = "返回数量限制") @RequestParam(defaultValue = "100") Integer limit) {
        try {
            // status is null when omitted and is passed on as is. limit defaults to 100 and is not
            // bounded here.
            java.util.List<FAQ> faqs = faqService.listFAQs(status, limit);
            return Result.success(faqs);
        } catch (Exception e) {
            log.error("查询FAQ列表失败: {}", e.getMessage(), e);
            return Result.error(500, "查询失败: " + e.getMessage());
        }
    }

    /**
     * 获取FAQ建议列表
     */
    @Operation(summary = "获取FAQ建议列表", description = "分页获取用户反馈中产生的FAQ建议")
    @GetMapping("/suggestions")
    public Result<FAQSuggestionListResponse> getFAQSuggestions(
            @Parameter(description = "页码，默认1") @RequestParam(defaultValue = "1") Integer page,
            @Parameter(description = "每页大小，默认20") @RequestParam(defaultValue = "20") Integer pageSize) {
        try {
            // page and pageSize get the same unchecked handling as in getFAQList.
            FAQSuggestionListResponse response = faqService.getFAQSuggestions(page, pageSize);
            return Result.success(response);
        } catch (Exception e) {
            log.error("获取FAQ建议列表失败", e);
            return Result.error(500, "获取FAQ建议列表失败: " + e.getMessage());
        }
    }

    /**
     * 批准FAQ建议
     */
    @Operation(summary = "批准FAQ建议", description = "将FAQ建议批准为正式FAQ，可修改答案")
    @PostMapping("/suggestions/{id}/approve")
    public Result<Void> approveSuggestion(
            @Parameter(description = "建议ID") @PathVariable Long id,
            @RequestBody(required = false) Map<String, String> requestBody) {
        try {
            // The body is optional. A missing body and one without an "answer" key both give null:
            // {} gives null, {"answer":"x"} gives "x", and any other keys are ignored.
            String answer = requestBody != null ? requestBody.get("answer") : null;
            boolean success = faqService.approveSuggestion(id, answer);
            // A false return maps to code 500 without a log entry, so it cannot be told apart from
            // other failures by its code.
            if (success) {
                return Result.success("批准成功");
            } else {
                return Result.error(500, "批准失败");
            }
        } catch (Exception e) {
            log.error("批准FAQ建议失败: {}", e.getMessage(), e);
            return Result.error(500, "批准FAQ建议失败: " + e.getMessage());
        }
    }

    /**
     * 拒绝FAQ建议
     */
    @Operation(summary = "拒绝FAQ建议", description = "拒绝某个FAQ建议")
    @PostMapping("/suggestions/{id}/reject")
    public Result<Void> rejectSuggestion(
            @Parameter(description = "建议ID") @PathVariable Long id) {
        try {
            boolean success = faqService.rejectSuggestion(id);
            // As with approval, false maps to code 500 with no log line, and a missing suggestion
            // id is not reported separately from other failures.
            if (success) {
                return Result.success("拒绝成功");
            } else {
                return Result.error(500, "拒绝失败");
            }
        } catch (Exception e) {
            log.error("拒绝FAQ建议失败: {}", e.getMessage(), e);
            return Result.error(500, "拒绝FAQ建议失败: " + e.getMessage());
        }
    }
}
