/*
 * Exposes question records over HTTP under /question. Each handler checks or parses its input,
 * hands the work to QuestionService, and wraps the outcome in a Result that carries either the
 * data or an error code and message. The list endpoint first asks AuthService to turn the caller's
 * bearer token into a User. Most handlers catch exceptions and turn them into a 500 Result holding
 * the exception text. Updates accept either the numeric auto-increment id or the questionId
 * string, and resolve it to the stored record before the service call.
 */
package top.tqx.demo_1.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.stream.Collectors;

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

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.dto.QuestionCreateRequest;
import top.tqx.demo_1.dto.QuestionUpdateRequest;
import top.tqx.demo_1.entity.Question;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.service.AuthService;
import top.tqx.demo_1.service.QuestionService;

/**
 * 题目管理 Controller
 */
@Tag(name = "题目管理", description = "题目的增删改查管理接口")
@RestController
@RequestMapping("/question")
public class QuestionController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(QuestionController.class);

    @Autowired
    private QuestionService questionService;

    /**
     * Used only by listQuestions, to resolve the bearer token into the calling User.
     */
    @Autowired
    private AuthService authService;

    /**
     * 创建题目
     */
    @Operation(summary = "创建题目", description = "创建新的题目记录")
    @PostMapping
    public Result<Question> createQuestion(@RequestBody QuestionCreateRequest request) {
        // 参数校验
        if (request.getQuestionType() == null || request.getQuestionType().isEmpty()) {
            // Checks run in order, so the first failing field decides the message. A null or empty
            // type is refused before difficulty or content are looked at.
            return Result.error(400, "题目类型不能为空");
        }
        // The range is inclusive: 1 and 5 pass, while 0 or 6 return 400. The null test comes first
        // so that unboxing in the comparisons cannot throw.
        if (request.getDifficulty() == null || request.getDifficulty() < 1 || request.getDifficulty() > 5) {
            return Result.error(400, "难度等级必须在1-5之间");
        }
        // Only null is refused here; there is no emptiness test like the one applied to
        // questionType.
        if (request.getContent() == null) {
            return Result.error(400, "题目内容不能为空");
        }

        // Validation sits outside the try, so only failures from the service call or the log line
        // reach the catch and become a 500 carrying the exception message.
        try {
            Question question = questionService.createQuestion(request);
            log.info("创建题目成功: id={}, questionType={}", question.getId(), question.getQuestionType());
            return Result.success("题目创建成功", question);
        } catch (Exception e) {
            log.error("创建题目失败: {}", e.getMessage(), e);
            return Result.error(500, "创建题目失败: " + e.getMessage());
        }
    }

    /**
     * 分页查询题目
     */
    @Operation(summary = "分页查询题目", description = "根据条件分页查询题目列表")
    @GetMapping("/page")
    public Result<PageResult<Question>> pageQuestions(
            @Parameter(description = "页码", example = "1") @RequestParam(defaultValue = "1") Integer pageNum,

            @Parameter(description = "每页大小", example = "10") @RequestParam(defaultValue = "10") Integer pageSize,

            @Parameter(description = "题目类型") @RequestParam(required = false) String questionType,

            @Parameter(description = "难度等级") @RequestParam(required = false) Integer difficulty,

            @Parameter(description = "审核状态") @RequestParam(required = false) String status) {

        // Paging defaults to page 1 with 10 rows per page. The optional filters arrive as null
        // when absent and are forwarded unchanged. There is no try/catch, so exceptions leave the
        // handler.
        PageResult<Question> result = questionService.pageQuestions(
                pageNum, pageSize, questionType, difficulty, status);

        return Result.success(result);
    }

    /**
     * 根据ID查询题目详情
     */
    @Operation(summary = "获取题目详情", description = "根据题目ID获取题目详细信息")
    @GetMapping("/{id}")
    public Result<Question> getQuestionById(@Parameter(description = "题目ID") @PathVariable Long id) {
        Question question = questionService.getById(id);
        // A missing record yields 404 rather than a success with null data.
        if (question == null) {
            return Result.error(404, "题目不存在");
        }
        return Result.success(question);
    }

    /**
     * 获取待审核题目列表
     */
    @Operation(summary = "获取待审核题目列表", description = "获取所有待审核的题目")
    @GetMapping("/pending")
    public Result<java.util.List<Question>> getPendingQuestions() {
        // Passed straight through with no filtering or catch in this layer.
        java.util.List<Question> questions = questionService.getPendingQuestions();
        return Result.success(questions);
    }

    /**
     * 更新题目
     * 支持通过自增ID(Long)或questionId(UUID)进行更新
     */
    @Operation(summary = "更新题目", description = "更新题目信息，支持部分字段更新")
    @PutMapping("/{id}")
    public Result<Question> updateQuestion(
            @Parameter(description = "题目ID（支持Long类型的id或UUID格式的questionId）") @PathVariable String id,
            @RequestBody QuestionUpdateRequest request) {
        try {
            // 判断是数字ID还是UUID
            Question existing = null;
            // A path segment that Long.parseLong accepts, such as "42", is treated as the
            // auto-increment id. Anything else, such as a UUID string, is matched against
            // questionId, so a questionId made only of digits would be looked up by id.
            if (isNumeric(id)) {
                // 数字ID，通过自增ID查询
                existing = questionService.getById(Long.parseLong(id));
                log.info("通过自增ID查询题目: id={}", id);
            } else {
                // UUID格式，通过questionId查询
                LambdaQueryWrapper<Question> wrapper = new LambdaQueryWrapper<>();
                wrapper.eq(Question::getQuestionId, id);
                // getOne with a wrapper throws when several rows match. That exception lands in
                // the generic catch below and becomes a 500.
                existing = questionService.getOne(wrapper);
                log.info("通过UUID查询题目: questionId={}", id);
            }

            if (existing == null) {
                return Result.error(404, "题目不存在: " + id);
            }

            // The update always receives the resolved numeric id, so both path forms end in the
            // same service call.
            Question updated = questionService.updateQuestion(existing.getId(), request);
            log.info("更新题目成功: id={}, questionId={}", existing.getId(), existing.getQuestionId());
            return Result.success("题目更新成功", updated);
        } catch (NumberFormatException e) {
            log.error("ID格式错误: {}", id, e);
            return Result.error(400, "ID格式错误，请使用数字ID或有效的UUID");
        } catch (Exception e) {
            log.error("更新题目失败: {}", e.getMessage(), e);
            return Result.error(500, "更新题目失败: " + e.getMessage());
        }
    }

    /**
     * 判断字符串是否为数字
     */
    private boolean isNumeric(String str) {
        // Null and empty are refused up front. Otherwise the value counts as numeric exactly when
        // Long.parseLong accepts it: "-7" and "+7" pass, while "1.5", whitespace-padded input and
        // values beyond the long range fail.
        if (str == null || str.isEmpty()) {
            return false;
        }
        try {
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 删除题目
     */
    @Operation(summary = "删除题目", description = "根据ID删除题目")
    @DeleteMapping("/{id}")
    public Result<Void> deleteQuestion(@Parameter(description = "题目ID") @PathVariable Long id) {
        try {
            // 检查题目是否存在
            Question existing = questionService.getById(id);
            // Existence is checked first so that a missing id returns 404. A false from deleteById
            // after that is reported as 500 instead.
            if (existing == null) {
                return Result.error(404, "题目不存在");
            }

            boolean success = questionService.deleteById(id);
            if (success) {
                log.info("删除题目成功: id={}", id);
                return Result.success("题目删除成功");
            } else {
                return Result.error(500, "删除题目失败");
            }
        } catch (Exception e) {
            log.error("删除题目失败: {}", e.getMessage(), e);
            return Result.error(500, "删除题目失败: " + e.getMessage());
        }
    }

    /**
     * 批量删除题目
     */
    @Operation(summary = "批量删除题目", description = "根据ID列表批量删除题目")
    @DeleteMapping("/batch")
    public Result<Integer> batchDeleteQuestions(
            @Parameter(description = "题目ID列表") @RequestParam String ids) {
        try {
            // The ids parameter is a comma-separated string. For example, "3, 5,,8" splits and
            // trims to "3", "5", "" and "8", drops the blank and yields [3, 5, 8]. An entry such
            // as "x" makes parseLong throw, which the NumberFormatException branch turns into a
            // 400.
            List<Long> idList = java.util.Arrays.stream(ids.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(Long::parseLong)
                    .collect(Collectors.toList());

            // Input made only of commas or spaces filters down to nothing and is refused before
            // the service is called.
            if (idList.isEmpty()) {
                return Result.error(400, "ID列表不能为空");
            }

            // The count returned is whatever the service reports, so it can be lower than idList's
            // size.
            int deletedCount = questionService.batchDelete(idList);
            log.info("批量删除题目成功: count={}", deletedCount);
            return Result.success("批量删除成功", deletedCount);
        } catch (NumberFormatException e) {
            return Result.error(400, "ID格式不正确，请提供逗号分隔的数字ID");
        } catch (Exception e) {
            log.error("批量删除题目失败: {}", e.getMessage(), e);
            return Result.error(500, "批量删除失败: " + e.getMessage());
        }
    }

    /**
     * 审核题目
     */
    @Operation(summary = "审核题目", description = "审核通过或拒绝题目")
    @PutMapping("/review/{questionId}")
    public Result<Void> reviewQuestion(
            @Parameter(description = "题目UUID") @PathVariable String questionId,
            @Parameter(description = "审核状态：approved/rejected") @RequestParam String status,
            @Parameter(description = "审核评论") @RequestParam(required = false) String reviewerComment) {

        // The comparison is exact and case-sensitive: "Approved" or a missing-looking value such
        // as "" returns 400.
        if (!"approved".equals(status) && !"rejected".equals(status)) {
            return Result.error(400, "审核状态必须是approved或rejected");
        }

        // There is no try/catch here. A false return becomes a 500, while exceptions leave the
        // handler.
        boolean success = questionService.updateReviewStatus(questionId, status, reviewerComment);
        if (success) {
            return Result.success("审核操作成功");
        } else {
            return Result.error(500, "审核失败");
        }
    }

    /**
     * 条件查询题目列表
     */
    @Operation(summary = "条件查询题目列表", description = "根据多种条件查询题目，支持按用户权限过滤（本人库、本部门库、公共库）")
    @GetMapping("/list")
    public Result<java.util.List<Question>> listQuestions(
            @Parameter(description = "题目类型") @RequestParam(required = false) String questionType,

            @Parameter(description = "难度等级") @RequestParam(required = false) Integer difficulty,

            @Parameter(description = "审核状态") @RequestParam(required = false) String status,

            @Parameter(description = "文档名称") @RequestParam(required = false) String documentName,

            @Parameter(description = "返回数量限制") @RequestParam(defaultValue = "100") Integer limit,

            HttpServletRequest httpRequest) {

        try {
            // 从请求头获取当前用户的token
            String token = httpRequest.getHeader("Authorization");
            // Only the form "Bearer <token>" is accepted. A missing header or any other scheme
            // returns 401 without calling AuthService, and the substring below strips the
            // 7-character "Bearer " prefix.
            if (token == null || !token.startsWith("Bearer ")) {
                return Result.error(401, "用户未登录");
            }

            // 验证token并获取用户
            User user = authService.validateToken(token.substring(7));

            // A token that validation rejects with null is answered the same way as a missing one.
            if (user == null) {
                return Result.error(401, "用户未登录");
            }

            // 从User对象获取所需信息（用户ID、部门ID和用户类型）
            Long userId = user.getId();
            // deptId and userType are forwarded unchanged, null or not, alongside the filters, so
            // the service receives the caller's identity with every query.
            Long deptId = user.getDeptId();
            Integer userType = user.getUserType();

            log.info("条件查询题目列表: userId={}, deptId={}, userType={}, questionType={}, difficulty={}, status={}, documentName={}, limit={}",
                    userId, deptId, userType, questionType, difficulty, status, documentName, limit);

            // limit defaults to 100 and is not bounded or checked in this layer.
            java.util.List<Question> questions = questionService.listQuestions(
                    questionType, difficulty, status, documentName, limit, userId, deptId, userType);

            return Result.success(questions);
        } catch (Exception e) {
            log.error("查询题目列表失败: {}", e.getMessage(), e);
            return Result.error(500, "查询失败: " + e.getMessage());
        }
    }

    /**
     * 题目数量统计
     */
    @Operation(summary = "题目数量统计", description = "按不同维度统计题目数量")
    @PostMapping("/stats")
    public Result<top.tqx.demo_1.dto.QuestionStatsResponse> getQuestionStats(
            @RequestBody top.tqx.demo_1.dto.QuestionStatsRequest request) {

        try {
            log.info("题目数量统计请求: deptId={}, fileIds={}, collection={}, questionTypes={}, status={}",
                    request.getDeptId(), request.getFileIds(), request.getCollection(),
                    request.getQuestionTypes(), request.getStatus());

            // The whole request object is passed on. Its fields are only read here for logging.
            top.tqx.demo_1.dto.QuestionStatsResponse response = questionService.getQuestionStats(request);

            return Result.success("统计成功", response);
        } catch (Exception e) {
            log.error("题目数量统计失败: {}", e.getMessage(), e);
            return Result.error(500, "统计失败: " + e.getMessage());
        }
    }

}
