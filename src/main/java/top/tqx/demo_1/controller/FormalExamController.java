/*
 * Serves the formal-exam endpoints under /formal-exam: starting an exam from a paper id, and
 * reading back one exam record's result. Both handlers get the caller's id from getCurrentUserId,
 * inherited from BaseController, and then call ExamRecordService. Any exception, including one
 * from resolving the user, is caught and returned as a Result with code 500 and the exception
 * message, so these handlers never send a raw error status.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.dto.ExamRecordResponse;
import top.tqx.demo_1.enums.AnswerType;
import top.tqx.demo_1.service.ExamRecordService;

/**
 * 正式考试控制器
 * 提供给被分配了正式试卷的用户使用的考试相关接口
 */
@RestController
@RequestMapping("/formal-exam")
@Tag(name = "正式考试", description = "正式考试相关接口，仅供被分配了正式试卷的用户使用")
public class FormalExamController extends BaseController {

    /**
     * Used only in the catch blocks, and only the exception message is logged there, so stack
     * traces are not recorded.
     */
    private static final Logger log = LoggerFactory.getLogger(FormalExamController.class);

    @Autowired
    private ExamRecordService examRecordService;

    /**
     * 用户通过试卷ID开始考试
     * 系统自动查找或创建考试记录
     */
    @Operation(summary = "开始正式考试", description = "通过试卷ID开始正式考试，系统自动查找或创建考试记录，返回试卷题目内容")
    @PostMapping("/paper/{paperId}/start")
    public Result<ExamRecordResponse> startExamByPaperId(
            @PathVariable String paperId,
            HttpServletRequest httpRequest) {
        // getCurrentUserId runs inside the try, so a failure to resolve the user also comes back
        // as a 500 Result rather than a separate status.
        try {
            // 获取当前用户ID
            Long userId = getCurrentUserId(httpRequest);

            // The answer type is fixed to the formal-exam code, so whatever the request holds,
            // this endpoint always asks the service for a record of that type for this user and
            // paper.
            ExamRecordResponse response = examRecordService.startExamByPaperId(paperId, userId, AnswerType.FORMAL_EXAM.getCode());
            return Result.success(response);
        } catch (Exception e) {
            // Only the message is logged, so the cause chain and stack trace of the failure are
            // lost.
            log.error("开始考试失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }

    /**
     * 获取正式考试结果
     */
    @Operation(summary = "获取正式考试结果", description = "获取正式考试的完整结果，包含每题得分和反馈")
    @GetMapping("/record/{recordId}/result")
    public Result<ExamRecordResponse> getExamResult(
            @PathVariable String recordId,
            HttpServletRequest httpRequest) {
        try {
            // 获取当前用户ID进行权限验证
            Long userId = getCurrentUserId(httpRequest);

            // The record is loaded by id before ownership is checked, so an unknown id gives 404
            // and an existing record owned by someone else gives 403.
            ExamRecordResponse response = examRecordService.getRecordById(recordId);
            if (response == null) {
                return Result.error(404, "记录不存在");
            }

            // 验证是否是自己的考试记录
            if (!response.getUserId().equals(userId)) {
                // Reached when the record's userId is not equal to the caller's id; Long.equals
                // compares values. If the record's userId is null, the equals call throws and the
                // catch turns it into a 500.
                return Result.error(403, "无权查看此记录");
            }

            // The full response is returned only after both the existence check and the ownership
            // check pass.
            return Result.success(response);
        } catch (Exception e) {
            log.error("获取考试结果失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }
}
