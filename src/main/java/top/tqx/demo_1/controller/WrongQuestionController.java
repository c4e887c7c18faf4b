/*
 * Serves the signed-in user's wrong answers under /wrong-questions: a paged list, a collected-only
 * list, checking and setting the collected flag, building a redo paper, and a CSV download. Every
 * handler first resolves the user id through getCurrentUserId from BaseController and stops with
 * 401 when it is null. It then normalises or checks its input, logs, and delegates to
 * UserAnswerService. The JSON handlers catch any exception and return a Result with code 500 and
 * the message. The export writes CSV straight to the servlet response and can report errors only
 * through the response status.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.dto.ExamPaperGenerateResponse;
import top.tqx.demo_1.dto.WrongQuestionCollectRequest;
import top.tqx.demo_1.dto.WrongQuestionListRequest;
import top.tqx.demo_1.dto.WrongQuestionListResponse;
import top.tqx.demo_1.dto.WrongQuestionRedoRequest;
import top.tqx.demo_1.service.UserAnswerService;

/**
 * 错题管理控制器
 * 提供错题查看、收藏、重练、导出等功能
 */
@Tag(name = "错题管理", description = "错题查看、收藏、重练、导出接口")
@RestController
@RequestMapping("/wrong-questions")
public class WrongQuestionController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(WrongQuestionController.class);

    /**
     * All data work goes through this service; the controller only checks input, logs and formats.
     */
    @Autowired
    private UserAnswerService userAnswerService;

    /**
     * 获取错题列表
     * 支持按题型、收藏状态、时间范围、知识库筛选
     */
    @Operation(summary = "获取错题列表", description = "分页获取用户错题列表，支持按题型、收藏状态、时间范围、知识库筛选")
    @PostMapping("/list")
    public Result<WrongQuestionListResponse> getWrongQuestions(
            @RequestBody WrongQuestionListRequest request,
            HttpServletRequest httpRequest) {

        // A null id means no user could be resolved from the request, so nothing else runs.
        Long userId = getCurrentUserId(httpRequest);
        if (userId == null) {
            return Result.error(401, "用户未登录");
        }

        // 参数验证
        if (request.getPage() == null || request.getPage() < 1) {
            // A missing or non-positive page number becomes 1; for example, page 0 or -3 is read
            // as the first page.
            request.setPage(1);
        }
        // An out-of-range page size is reset to the default of 20, not clamped: 0 becomes 20, 150
        // also becomes 20, and 100 is kept.
        if (request.getPageSize() == null || request.getPageSize() < 1 || request.getPageSize() > 100) {
            request.setPageSize(20);
        }

        log.info("获取错题列表: userId={}, questionType={}, isCollected={}",
                userId, request.getQuestionType(), request.getIsCollected());

        try {
            // The request carries the corrected paging values, because the setters above changed
            // it in place.
            WrongQuestionListResponse response = userAnswerService.getWrongQuestions(userId, request);
            return Result.success("获取错题列表成功", response);
        } catch (Exception e) {
            log.error("获取错题列表异常: {}", e.getMessage(), e);
            return Result.error(500, "获取错题列表异常: " + e.getMessage());
        }
    }

    /**
     * 获取收藏的错题列表
     */
    @Operation(summary = "获取收藏的错题列表", description = "获取用户收藏的所有错题，支持分页")
    @PostMapping("/collection/list")
    public Result<WrongQuestionListResponse> getCollectedWrongQuestions(
            @RequestBody WrongQuestionListRequest request,
            HttpServletRequest httpRequest) {

        Long userId = getCurrentUserId(httpRequest);
        if (userId == null) {
            return Result.error(401, "用户未登录");
        }

        // 强制只查询收藏的错题
        request.setIsCollected(true);

        // 参数验证
        if (request.getPage() == null || request.getPage() < 1) {
            request.setPage(1);
        }
        if (request.getPageSize() == null || request.getPageSize() < 1 || request.getPageSize() > 100) {
            request.setPageSize(20);
        }

        log.info("获取收藏错题列表: userId={}, page={}, pageSize={}",
                userId, request.getPage(), request.getPageSize());

        try {
            // This is the same service call as the plain list. Only the isCollected flag, forced
            // to true before the paging checks, makes this a collected-only view, whatever the
            // client sent.
            WrongQuestionListResponse response = userAnswerService.getWrongQuestions(userId, request);
            return Result.success("获取收藏错题列表成功", response);
        } catch (Exception e) {
            log.error("获取收藏错题列表异常: {}", e.getMessage(), e);
            return Result.error(500, "获取收藏错题列表异常: " + e.getMessage());
        }
    }

    /**
     * 检查题目是否已收藏
     */
    @Operation(summary = "检查题目是否已收藏", description = "检查指定题目是否已被当前用户收藏")
    @GetMapping("/collection/check")
    public Result<Boolean> checkCollectionStatus(
            @RequestParam("question_id") String questionId,
            HttpServletRequest httpRequest) {

        Long userId = getCurrentUserId(httpRequest);
        if (userId == null) {
            return Result.error(401, "用户未登录");
        }

        // question_id is a required parameter, so Spring rejects a request that lacks it. This
        // check also catches an empty value such as question_id= with nothing after it.
        if (questionId == null || questionId.isEmpty()) {
            return Result.error(400, "questionId不能为空");
        }

        log.info("检查收藏状态: userId={}, questionId={}", userId, questionId);

        try {
            boolean isCollected = userAnswerService.checkQuestionCollected(userId, questionId);
            return Result.success(isCollected);
        } catch (Exception e) {
            log.error("检查收藏状态异常: {}", e.getMessage(), e);
            return Result.error(500, "检查收藏状态异常: " + e.getMessage());
        }
    }

    /**
     * 收藏/取消收藏错题
     */
    @Operation(summary = "收藏/取消收藏错题", description = "收藏或取消收藏指定的错题，支持添加备注")
    @PostMapping("/collection/toggle")
    public Result<Void> toggleCollection(
            @RequestBody WrongQuestionCollectRequest request,
            HttpServletRequest httpRequest) {

        Long userId = getCurrentUserId(httpRequest);
        if (userId == null) {
            return Result.error(401, "用户未登录");
        }

        // 参数验证
        if (request.getAnswerId() == null && request.getQuestionId() == null) {
            return Result.error(400, "answerId或questionId不能为空");
        }
        // isCollected gives the wanted state and must be present. Both checks run before logging,
        // so invalid bodies are never logged.
        if (request.getIsCollected() == null) {
            return Result.error(400, "isCollected不能为空");
        }

        log.info("收藏错题: userId={}, answerId={}, questionId={}, isCollected={}",
                userId, request.getAnswerId(), request.getQuestionId(), request.getIsCollected());

        try {
            // A false return from the service is reported as a 500 with no detail, separately from
            // the exception path below.
            boolean success = userAnswerService.toggleWrongQuestionCollection(userId, request);
            if (success) {
                return Result.success("操作成功", null);
            } else {
                return Result.error(500, "操作失败");
            }
        } catch (Exception e) {
            log.error("收藏错题异常: {}", e.getMessage(), e);
            return Result.error(500, "收藏错题异常: " + e.getMessage());
        }
    }

    /**
     * 生成错题重练试卷
     */
    @Operation(summary = "生成错题重练试卷", description = "根据错题生成重练试卷，支持按题型、收藏状态筛选")
    @PostMapping("/redo")
    public Result<ExamPaperGenerateResponse> redoWrongQuestions(
            @RequestBody WrongQuestionRedoRequest request,
            HttpServletRequest httpRequest) {

        Long userId = getCurrentUserId(httpRequest);
        if (userId == null) {
            return Result.error(401, "用户未登录");
        }

        // 参数验证
        if (request.getQuestionCount() == null || request.getQuestionCount() < 1) {
            // questionCount is kept within 1 to 100: null or anything below 1 becomes 10 (for
            // example, 0 becomes 10), and the next check caps larger values (for example, 250
            // becomes 100).
            request.setQuestionCount(10);
        }
        // This check runs after the default above, so it never sees null. Unlike the page size, an
        // oversized value is capped at 100 rather than reset.
        if (request.getQuestionCount() > 100) {
            request.setQuestionCount(100);
        }

        log.info("生成错题重练试卷: userId={}, questionCount={}, questionType={}",
                userId, request.getQuestionCount(), request.getQuestionType());

        try {
            ExamPaperGenerateResponse response = userAnswerService.redoWrongQuestions(userId, request);
            return Result.success("生成试卷成功", response);
        } catch (Exception e) {
            log.error("生成错题重练试卷异常: {}", e.getMessage(), e);
            return Result.error(500, "生成试卷异常: " + e.getMessage());
        }
    }

    /**
     * 导出错题
     */
    @Operation(summary = "导出错题", description = "导出用户错题为CSV格式")
    @PostMapping("/export")
    public void exportWrongQuestions(
            @RequestBody WrongQuestionListRequest request,
            HttpServletRequest httpRequest,
            HttpServletResponse response) {

        Long userId = getCurrentUserId(httpRequest);
        if (userId == null) {
            // The export returns void, so an unauthenticated call gets only the 401 status and no
            // body.
            response.setStatus(401);
            return;
        }

        log.info("导出错题: userId={}", userId);

        try {
            // Unlike the list endpoints, no paging defaults are applied before this call; the
            // request goes to the service as received.
            List<WrongQuestionListResponse.WrongQuestionItem> items =
                    userAnswerService.exportWrongQuestions(userId, request);

            // 设置响应头
            response.setContentType("text/csv;charset=UTF-8");
            // The millisecond timestamp gives each download a distinct file name. The headers are
            // set before getWriter is called, so the UTF-8 charset applies to that writer.
            response.setHeader("Content-Disposition",
                    "attachment; filename=wrong-questions-" + System.currentTimeMillis() + ".csv");

            // 写入CSV内容
            PrintWriter writer = response.getWriter();

            // CSV头部
            writer.println("ID,题型,题目内容,用户答案,正确答案,得分,满分,难度,文档,错题次数,回答时间");

            // CSV数据行（文本字段由escapeCsv按需加引号）
            for (WrongQuestionListResponse.WrongQuestionItem item : items) {
                // The eleven format fields match the eleven header columns in order, so the two
                // must change together. Null text becomes empty, a null score or max score becomes
                // 0, a null difficulty becomes 3 and a null wrong count becomes 1. Content,
                // answers and document name go through escapeCsv; for example, a,b is written as
                // "a,b".
                writer.printf("%d,%s,%s,%s,%s,%s,%s,%d,%s,%d,%s%n",
                        item.getAnswerId(),
                        item.getQuestionTypeName(),
                        escapeCsv(item.getQuestionContent() != null ? item.getQuestionContent().toString() : ""),
                        escapeCsv(item.getUserAnswer() != null ? item.getUserAnswer().toString() : ""),
                        escapeCsv(item.getCorrectAnswer() != null ? item.getCorrectAnswer().toString() : ""),
                        item.getScore() != null ? item.getScore().toString() : "0",
                        item.getMaxScore() != null ? item.getMaxScore().toString() : "0",
                        item.getDifficulty() != null ? item.getDifficulty() : 3,
                        escapeCsv(item.getDocumentName() != null ? item.getDocumentName() : ""),
                        item.getWrongCount() != null ? item.getWrongCount() : 1,
                        item.getAnsweredAt() != null ? item.getAnsweredAt().toString() : ""
                );
            }

            // Flushing sends the buffered rows to the client. Failures before or during writing
            // fall through to the catch below.
            writer.flush();

        } catch (Exception e) {
            log.error("导出错题异常: {}", e.getMessage(), e);
            try {
                // The error is sent as a 500 with the message; if sending it throws IOException,
                // that is only logged.
                response.sendError(500, "导出异常: " + e.getMessage());
            } catch (IOException ex) {
                log.error("发送错误响应异常: {}", ex.getMessage());
            }
        }
    }

    /**
     * CSV字符串转义
     */
    private String escapeCsv(String value) {
        // A null value becomes an empty cell.
        if (value == null) {
            return "";
        }
        // 如果包含逗号、引号或换行，需要用引号包围并转义内部引号
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            // Inner quotes are doubled before the value is wrapped; for example, say "hi", ok
            // becomes "say ""hi"", ok".
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
