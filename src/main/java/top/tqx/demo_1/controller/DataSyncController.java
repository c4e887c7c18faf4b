/*
 * Exposes GET endpoints under /data-sync that check whether wrong-question records and grading
 * data agree, using WrongQuestionSyncValidator, and turn its outcome into a Result. Every handler
 * follows the same path. It logs its inputs and calls one validator method. It returns success
 * with the ValidationResult when isSuccess() is true, and otherwise code 400 carrying that same
 * result so callers can still read its details. When the validator throws, it returns code 500
 * with only the exception message. The injected validator is the only collaborator shared by the
 * handlers.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.service.impl.WrongQuestionSyncValidator;

/**
 * 数据同步验证控制器
 * 
 * 提供接口用于验证错题与批阅系统之间的数据同步完整性
 */
@Tag(name = "数据同步验证", description = "验证错题与批阅系统之间的数据同步机制")
@RestController
@RequestMapping("/data-sync")
public class DataSyncController extends BaseController {
    
    private static final Logger log = LoggerFactory.getLogger(DataSyncController.class);
    
    /**
     * Field-injected by Spring; all four handlers share this single validator instance and keep no
     * per-request state in the controller.
     */
    @Autowired
    private WrongQuestionSyncValidator syncValidator;
    
    /**
     * Checks one user taken from the path; paperId and sessionId are optional and reach the
     * validator as null when absent, so how they narrow the check is decided there.
     */
    @Operation(summary = "验证指定用户的数据同步", description = "验证指定用户的错题数据与批阅数据是否一致")
    @GetMapping("/validate/user/{userId}")
    public Result<WrongQuestionSyncValidator.ValidationResult> validateUserSync(
            @PathVariable Long userId,
            @RequestParam(required = false) String paperId,
            @RequestParam(required = false) String sessionId) {
        
        log.info("验证用户数据同步: userId={}, paperId={}, sessionId={}", userId, paperId, sessionId);
        
        try {
            WrongQuestionSyncValidator.ValidationResult result = 
                syncValidator.validateSyncIntegrity(userId, paperId, sessionId);
            
            if (result.isSuccess()) {
                return Result.success("数据同步验证通过", result);
            } else {
                // A failed check is a normal outcome rather than an exception: code 400 still
                // returns the full result so the caller can see what did not match.
                return Result.error(400, "数据同步验证失败", result);
            }
        } catch (Exception e) {
            // Any exception, including unchecked ones from the validator, becomes code 500; the
            // stack trace goes only to the log and the response carries just the message.
            log.error("验证用户数据同步异常: {}", e.getMessage(), e);
            return Result.error(500, "验证异常: " + e.getMessage());
        }
    }
    
    @Operation(summary = "验证当前用户的数据同步", description = "验证当前登录用户的错题数据与批阅数据是否一致")
    @GetMapping("/validate/me")
    public Result<WrongQuestionSyncValidator.ValidationResult> validateCurrentUserSync(
            HttpServletRequest httpRequest,
            @RequestParam(required = false) String paperId,
            @RequestParam(required = false) String sessionId) {
        
        // The user id comes from the inherited getCurrentUserId; a null is treated as not logged
        // in, and the method returns 401 before any logging or validation.
        Long userId = getCurrentUserId(httpRequest);
        if (userId == null) {
            return Result.error(401, "用户未登录");
        }
        
        log.info("验证当前用户数据同步: userId={}, paperId={}, sessionId={}", userId, paperId, sessionId);
        
        try {
            WrongQuestionSyncValidator.ValidationResult result = 
                syncValidator.validateSyncIntegrity(userId, paperId, sessionId);
            
            if (result.isSuccess()) {
                return Result.success("数据同步验证通过", result);
            } else {
                return Result.error(400, "数据同步验证失败", result);
            }
        } catch (Exception e) {
            log.error("验证当前用户数据同步异常: {}", e.getMessage(), e);
            return Result.error(500, "验证异常: " + e.getMessage());
        }
    }
    
    /**
     * Checks every user; pageSize, which defaults to 100, is passed to validateAllUsers unchanged
     * and not bounded here, so zero or negative values reach the validator as given.
     */
    @Operation(summary = "全量验证所有用户数据同步", description = "验证系统中所有用户的错题数据与批阅数据是否一致")
    @GetMapping("/validate/all")
    public Result<WrongQuestionSyncValidator.ValidationResult> validateAllUsersSync(
            @RequestParam(defaultValue = "100") int pageSize) {
        
        log.info("全量验证数据同步: pageSize={}", pageSize);
        
        try {
            WrongQuestionSyncValidator.ValidationResult result = 
                syncValidator.validateAllUsers(pageSize);
            
            if (result.isSuccess()) {
                return Result.success("全量数据同步验证通过", result);
            } else {
                return Result.error(400, "全量数据同步验证失败", result);
            }
        } catch (Exception e) {
            log.error("全量验证数据同步异常: {}", e.getMessage(), e);
            return Result.error(500, "验证异常: " + e.getMessage());
        }
    }
    
    @Operation(summary = "验证最近答题记录", description = "验证指定时间之后的答题记录是否完整")
    @GetMapping("/validate/recent")
    public Result<WrongQuestionSyncValidator.ValidationResult> validateRecentAnswers(
            @RequestParam(defaultValue = "24") int hoursAgo) {
        
        // The window start uses server local time: at 10:00 with the default 24, startTime is
        // 10:00 the previous day; a negative hoursAgo puts startTime in the future, since
        // minusHours adds hours for negative input.
        LocalDateTime startTime = LocalDateTime.now().minusHours(hoursAgo);
        log.info("验证最近答题记录: startTime={}", startTime);
        
        try {
            WrongQuestionSyncValidator.ValidationResult result = 
                syncValidator.validateRecentAnswers(startTime);
            
            if (result.isSuccess()) {
                return Result.success("最近答题记录验证通过", result);
            } else {
                return Result.error(400, "最近答题记录验证失败", result);
            }
        } catch (Exception e) {
            log.error("验证最近答题记录异常: {}", e.getMessage(), e);
            return Result.error(500, "验证异常: " + e.getMessage());
        }
    }
}
