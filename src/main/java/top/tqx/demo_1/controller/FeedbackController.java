/*
 * Serves /feedback endpoints that forward to FeedbackService and reshape its responses into plain
 * string-keyed maps instead of a Result wrapper. Each handler builds a fresh HashMap and fills it
 * from the service response inside a try block. On any exception it sets success to false and adds
 * a message with the exception text. Clients therefore get a map that always has a success key,
 * while data, total, message and the other keys appear only on the paths that set them.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.dto.FeedbackCreateRequest;
import top.tqx.demo_1.dto.FeedbackListResponse;
import top.tqx.demo_1.dto.FeedbackResponse;
import top.tqx.demo_1.dto.FeedbackStatsResponse;
import top.tqx.demo_1.service.FeedbackService;

/**
 * 反馈控制器
 */
@Tag(name = "反馈管理", description = "用户反馈相关接口")
@RestController
@RequestMapping("/feedback")
public class FeedbackController {

    private static final Logger log = LoggerFactory.getLogger(FeedbackController.class);

    /**
     * Field-injected; it is the only collaborator and is shared by all four handlers.
     */
    @Autowired
    private FeedbackService feedbackService;

    @Operation(summary = "提交反馈", description = "用户提交对AI回答的反馈")
    @PostMapping
    public Map<String, Object> submitFeedback(@RequestBody FeedbackCreateRequest request) {
        Map<String, Object> result = new HashMap<>();

        try {
            log.info("提交反馈: {}", request);
            FeedbackResponse response = feedbackService.submitFeedback(request);

            // success is copied as is and may be null if the service leaves it unset. The message
            // below treats null as failure through Boolean.TRUE.equals.
            result.put("success", response.getSuccess());
            // Optional fields are added only when non-null. An absent key, rather than a null
            // value, tells the client that no feedback id, suggestion flag or suggestion id was
            // produced.
            if (response.getFeedbackId() != null) {
                result.put("feedbackId", response.getFeedbackId());
            }
            if (response.getFaqSuggested() != null) {
                result.put("faqSuggested", response.getFaqSuggested());
            }
            if (response.getSuggestionId() != null) {
                result.put("suggestionId", response.getSuggestionId());
            }
            result.put("message", Boolean.TRUE.equals(response.getSuccess()) ? "反馈提交成功" : "反馈提交失败");

        } catch (Exception e) {
            log.error("提交反馈失败", e);
            // Keys put before the exception stay in the map; only success and message are
            // overwritten.
            result.put("success", false);
            result.put("message", "反馈提交失败: " + e.getMessage());
        }

        return result;
    }

    @Operation(summary = "获取反馈列表", description = "分页获取所有反馈记录")
    @GetMapping("/list")
    public Map<String, Object> getFeedbackList(
            @Parameter(description = "页码，默认1") @RequestParam(defaultValue = "1") Integer page,
            @Parameter(description = "每页大小，默认20") @RequestParam(defaultValue = "20") Integer pageSize) {

        Map<String, Object> result = new HashMap<>();

        try {
            log.info("获取反馈列表: page={}, pageSize={}", page, pageSize);
            FeedbackListResponse response = feedbackService.getFeedbackList(page, pageSize);

            // A successful list response carries no message key, unlike submitFeedback, which
            // always sets one.
            result.put("success", response.getSuccess());
            result.put("data", response.getFeedbacks());
            result.put("total", response.getTotal());
            // page and pageSize are echoed from the request, or from the defaults of 1 and 20, not
            // from the service response.
            result.put("page", page);
            result.put("pageSize", pageSize);

        } catch (Exception e) {
            log.error("获取反馈列表失败", e);
            result.put("success", false);
            result.put("message", "获取反馈列表失败: " + e.getMessage());
        }

        return result;
    }

    @Operation(summary = "获取反馈统计",
               description = "获取反馈统计信息，包括总数量、好评差评数量、满意度等")
    @GetMapping("/stats")
    public Map<String, Object> getFeedbackStats() {
        Map<String, Object> result = new HashMap<>();

        try {
            log.info("获取反馈统计");
            FeedbackStatsResponse response = feedbackService.getFeedbackStats();

            // Unlike the other handlers, this one sets success to true whenever the service
            // returns, and the whole stats object goes under data.
            result.put("success", true);
            result.put("data", response);

        } catch (Exception e) {
            log.error("获取反馈统计失败", e);
            result.put("success", false);
            result.put("message", "获取反馈统计失败: " + e.getMessage());
        }

        return result;
    }

    @Operation(summary = "获取差评案例",
               description = "获取所有差评反馈记录")
    @GetMapping("/bad-cases")
    public Map<String, Object> getBadCases() {
        Map<String, Object> result = new HashMap<>();

        try {
            log.info("获取差评案例");
            FeedbackListResponse response = feedbackService.getBadCases();

            // Bad cases come back without page or pageSize keys, and total is whatever count the
            // service response carries.
            result.put("success", response.getSuccess());
            result.put("data", response.getFeedbacks());
            result.put("total", response.getTotal());

        } catch (Exception e) {
            log.error("获取差评案例失败", e);
            result.put("success", false);
            result.put("message", "获取差评案例失败: " + e.getMessage());
        }

        return result;
    }
}
