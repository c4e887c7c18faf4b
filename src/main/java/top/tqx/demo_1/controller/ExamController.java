/*
 * Exposes the `/exam` REST endpoints for the exam flow: starting a paper, generating papers and
 * questions, grading submissions, and reading back results and answer history. Every handler first
 * resolves the caller with `getCurrentUserId`, checks or fills in request fields, then hands the
 * work to the exam, exam-record or user-answer services and wraps the outcome in a `Result` with
 * an HTTP-like code. Question generation is split in two: the service validates the file
 * synchronously, and only on success is the actual generation handed to the async service, so the
 * client gets an immediate reply and polls elsewhere. Grading goes one of two ways. With a record
 * id it goes to record-based grading. Without one it is checked item by item, missing ids are
 * generated, and the graded results are written to the user-answer store through
 * `saveUserAnswers`.
 */
package top.tqx.demo_1.controller;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.dto.ExamGenerateRequest;
import top.tqx.demo_1.dto.ExamGradeRequest;
import top.tqx.demo_1.dto.ExamGradeResponse;
import top.tqx.demo_1.dto.ExamPaperGenerateRequest;
import top.tqx.demo_1.dto.ExamPaperGenerateResponse;
import top.tqx.demo_1.dto.ExamRecordResponse;
import top.tqx.demo_1.dto.ExamSaveRequest;
import top.tqx.demo_1.dto.UserAnswerQueryRequest;
import top.tqx.demo_1.dto.UserAnswerQueryResponse;
import top.tqx.demo_1.entity.UserAnswer;
import top.tqx.demo_1.enums.AnswerType;
import top.tqx.demo_1.mapper.QuestionMapper;
import top.tqx.demo_1.service.AsyncExamService;
import top.tqx.demo_1.service.AuthService;
import top.tqx.demo_1.service.ExamRecordService;
import top.tqx.demo_1.service.ExamService;
import top.tqx.demo_1.service.UserAnswerService;
import top.tqx.demo_1.service.UserService;
import top.tqx.demo_1.vo.UserVO;

/**
 * 考试提交与批改接口
 * 
 * POST /grade 批改接口支持日常练习、模拟考、正式考试三种模式
 */
@Tag(name = "考试管理", description = "题目生成与答案批改接口")
@RestController
@RequestMapping("/exam")
public class ExamController extends BaseController {
    
    /**
     * Shared by all handlers; failures are logged here before being turned into an error `Result`,
     * so the stack trace only appears in these logs.
     */
    private static final Logger log = LoggerFactory.getLogger(ExamController.class);
    
    @Autowired
    private ExamService examService;
    
    @Autowired
    private AuthService authService;
    
    @Autowired
    private UserService userService;
    
    @Autowired
    private UserAnswerService userAnswerService;
    
    @Autowired
    private ExamRecordService examRecordService;
    
    @Autowired
    private AsyncExamService asyncExamService;
    
    /**
     * Used only to fetch the stems of questions already generated for a file, so a new generation
     * request can exclude them.
     */
    @Autowired
    private QuestionMapper questionMapper;
    
    // ==================== 开始考试接口 ====================
    
    /**
     * 开始考试 - 通过试卷ID获取题目
     * POST /exam/paper/:paperId/start
     */
    @Operation(summary = "开始考试（获取题目）", description = "通过试卷ID开始模拟考试，同时返回试卷题目内容")
    @PostMapping("/paper/{paperId}/start")
    public Result<ExamRecordResponse> startExamByPaperId(
            @PathVariable String paperId,
            HttpServletRequest httpRequest) {
        // Every exception from the service, including a missing paper, ends up as a generic 500
        // carrying the exception message.
        try {
            // Unlike the other handlers, there is no null check here, so a null user id is passed
            // straight to the service.
            Long userId = getCurrentUserId(httpRequest);
            
            // 调用 service 层处理开始考试逻辑
            ExamRecordResponse response = examRecordService.startExamByPaperId(
                paperId, 
                userId, 
                AnswerType.PRACTICE.getCode()
            );
            
            // The exam is started with the practice answer-type code, whatever kind of paper the
            // id points to.
            return Result.success(response);
            
        } catch (Exception e) {
            log.error("开始考试失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }
    
    // ==================== 综合考试结果接口 ====================
    
    /**
     * 获取考试结果
     * GET /exam/record/:recordId/result
     * 
     * 返回综合考试信息，包括试卷题目、用户答案、分数等
     */
    @Operation(summary = "获取考试结果", description = "获取模拟考试的完整结果，包括题目、答案、分数等信息")
    @GetMapping("/record/{recordId}/result")
    public Result<ExamRecordResponse> getExamResult(
            @PathVariable String recordId,
            HttpServletRequest httpRequest) {
        try {
            // No login check here: a null user id never equals a stored owner id, so it falls
            // through to the 403 branch below.
            Long userId = getCurrentUserId(httpRequest);
            
            // 获取考试记录（包含完整信息）
            ExamRecordResponse response = examRecordService.getRecordById(recordId);
            
            // Existence is checked before ownership, so an unknown record id gives 404 rather than
            // 403.
            if (response == null) {
                return Result.error(404, "记录不存在");
            }
            
            // 验证是否是当前用户的记录
            if (!response.getUserId().equals(userId)) {
                // Ownership is decided by comparing the record's stored user id with the caller's
                // id, so one user cannot read another's result.
                return Result.error(403, "无权查看此记录");
            }
            
            return Result.success(response);
            
        } catch (Exception e) {
            log.error("获取考试结果失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }
    
    /**
     * 生成试卷
     * POST /exam/paper/generate
     * 
     * 根据用户的部门和类型从题库中动态生成试卷
     * 
     * @param request 生成试卷请求
     * @param httpRequest HTTP请求对象
     * @return 试卷生成响应
     */
    @Operation(summary = "生成试卷", description = "根据权限范围从题库中动态生成试卷")
    @PostMapping("/paper/generate")
    public Result<ExamPaperGenerateResponse> generatePaper(
            @RequestBody ExamPaperGenerateRequest request,
            HttpServletRequest httpRequest) {
        
        // 获取当前用户ID
        Long userId = getCurrentUserId(httpRequest);
        // The login and user lookups sit outside the try block, so an exception thrown by
        // `getUserById` is not turned into the 500 result below.
        if (userId == null) {
            return Result.error(401, "用户未登录");
        }
        
        // 从数据库查询用户信息
        UserVO userVO = userService.getUserById(userId);
        // The user's department and user type come from this lookup, not from the request, so the
        // paper's question scope cannot be chosen by the client.
        if (userVO == null) {
            return Result.error(401, "用户不存在");
        }
        
        // 设置默认值
        if (request.getIncludePersonal() == null) {
            // Personal-scope questions are off unless the client asks for them explicitly, so the
            // service never sees a null flag.
            request.setIncludePersonal(false);
        }
        
        log.info("生成试卷请求: userId={}, deptId={}, userType={}, includePersonal={}, " +
                "singleChoiceCount={}, multipleChoiceCount={}, trueFalseCount={}, " +
                "fillBlankCount={}, subjectiveCount={}, difficulty={}",
                userId, userVO.getDeptId(), userVO.getUserType(), 
                request.getIncludePersonal(),
                request.getSingleChoiceCount(), request.getMultipleChoiceCount(),
                request.getTrueFalseCount(), request.getFillBlankCount(),
                request.getSubjectiveCount(), request.getDifficulty());
        
        try {
            // 调用 service 层处理生成试卷逻辑
            ExamPaperGenerateResponse response = examService.generatePaper(
                request, 
                userId, 
                userVO.getDeptId(), 
                userVO.getUserType()
            );
            
            // The success message is passed along with the payload, unlike the single-argument
            // form used by the start and result endpoints.
            return Result.success("试卷生成成功", response);
            
        } catch (Exception e) {
            log.error("生成试卷异常: {}", e.getMessage(), e);
            return Result.error(500, "生成试卷异常: " + e.getMessage());
        }
    }
    
    /**
     * 生成题目（智能路由接口）
     * POST /exam/generate
     * 
     * 根据知识库内容生成考试题目，支持单选题、多选题、判断题、填空题、简答题。
     * 
     * 支持两种模式：
     * 
     * 1. 智能生成模式（推荐）：
     *    - 不提供 question_types 参数
     *    - 系统会调用 AI 智能出题接口 /exam/generate-smart
     *    - AI 会根据文档内容自动判断题型和数量
     * 
     * 2. 指定题型模式：
     *    - 提供 question_types 参数
     *    - 系统会调用传统出题接口 /exam/generate
     *    - 按照指定的题型和数量生成题目
     * 
     * 支持两种方式指定文件：
     * - 通过 file_id 指定（推荐）：指定已上传文件的ID
     * - 通过 file_path 指定：直接指定文件存储路径
     * 
     * 注意：file_path和file_id不能同时为空，至少需要提供一个。
     * 如果同时提供了file_path和file_id，将优先使用file_id。
     * 
     * 此接口为异步接口，请求后立即返回任务提交状态，实际生成在后台执行，
     * 需通过 GET /api/file/{fileId} 接口轮询查询生成进度和结果。
     * 
     * @param request 生成题目请求
     * @param httpRequest HTTP请求对象
     * @return 请求收到响应（异步接口，实际生成在后台进行）
     */
    @Operation(summary = "生成题目（异步）", description = "根据知识库内容生成考试题目，支持单选题、多选题、判断题、填空题、简答题。" +
            "支持两种模式：1. 智能生成模式（推荐）：不提供 question_types 参数，系统会调用 AI 智能出题接口 /exam/generate-smart，AI 会根据文档内容自动判断题型和数量；" +
            "2. 指定题型模式：提供 question_types 参数，系统会调用传统出题接口 /exam/generate，按照指定的题型和数量生成题目。" +
            "支持两种方式指定文件：通过 file_id 指定（推荐）或通过 file_path 指定。" +
            "此接口为异步接口，请求后立即返回任务提交状态，实际生成在后台执行，" +
            "需通过 GET /api/file/{fileId} 接口轮询查询生成进度和结果。")
    @PostMapping("/generate")
    public Result<Map<String, Object>> generateQuestions(
            @RequestBody ExamGenerateRequest request,
            HttpServletRequest httpRequest) {
        
        // 获取当前用户ID
        Long userId = getCurrentUserId(httpRequest);
        if (userId == null) {
            return Result.error(401, "用户未登录");
        }
        
        // Collects validation details, warnings and the service's own fields; it is returned in
        // both the success and error responses of this endpoint.
        Map<String, Object> feedback = new HashMap<>();
        
        // 校验：file_path和file_id不能同时为空
        boolean hasFilePath = request.getFilePath() != null && !request.getFilePath().isEmpty();
        boolean hasFileId = request.getFileId() != null;
        
        // At least one of the two file references must be present; otherwise the request is
        // rejected before any service or database call.
        if (!hasFilePath && !hasFileId) {
            feedback.put("errorType", "VALIDATION_ERROR");
            feedback.put("errorDetail", "file_path 和 file_id 不能同时为空");
            feedback.put("suggestion", "请通过 file_path 指定文件路径，或通过 file_id 指定文件ID");
            return Result.error(400, "参数验证失败", feedback);
        }
        
        // 如果同时提供了file_path和file_id，使用file_id并记录警告
        if (hasFilePath && hasFileId) {
            // The warning stays in the feedback map and reaches the client unless the service
            // result later overwrites the same key.
            feedback.put("warning", "同时提供了 file_path 和 file_id，将优先使用 file_id");
            log.warn("同时提供了 file_path 和 file_id，将优先使用 file_id");
        }
        
        // 如果未提供 request_id，自动生成
        if (request.getRequestId() == null || request.getRequestId().isEmpty()) {
            // A random UUID is assigned so the request can still be tracked and later async work
            // has an id to refer to.
            request.setRequestId(UUID.randomUUID().toString());
        }
        
        // 验证question_types总数不能超过20
        if (request.getQuestionTypes() instanceof Map) {
            // Unchecked cast: the value is assumed to map type names to integer counts, e.g.
            // `{single_choice: 8, true_false: 10, fill_blank: 3}`.
            Map<String, Integer> questionTypes = (Map<String, Integer>) request.getQuestionTypes();
            int totalQuestions = questionTypes.values().stream()
                    .mapToInt(Integer::intValue)
                    .sum();
            // With the example above the sum is 21, so the request is rejected. A total of exactly
            // 20 is accepted, and a non-Map `questionTypes` (null included) skips this check.
            if (totalQuestions > 20) {
                feedback.put("errorType", "VALIDATION_ERROR");
                feedback.put("errorDetail", "总题数不能超过20道");
                feedback.put("suggestion", "请减少题目数量，每种题型数量之和不能超过20");
                return Result.error(400, "参数验证失败", feedback);
            }
        }
        
        // 如果使用 fileId，先查询该文件的已有题目题干用于去重
        if (request.getFileId() != null) {
            // The file id is converted to a string because stored questions are keyed by a
            // document id in string form.
            String documentId = request.getFileId().toString();
            log.info("查询已有题目题干，documentId={}", documentId);
            List<String> existingStems = questionMapper.selectStemsByDocumentId(documentId);
            // Stems already stored for this file replace any `excludeStems` the client sent. When
            // none are found, the client's list, or null, is left as it was.
            if (existingStems != null && !existingStems.isEmpty()) {
                // 将查询到的题干设置到 excludeStems 用于去重
                request.setExcludeStems(existingStems);
                log.info("已查询到该文件已有 {} 道题目，将用于去重", existingStems.size());
            } else {
                log.warn("未查询到该文件的已有题目，documentId={}, existingStems={}", 
                        documentId, existingStems == null ? "null" : "empty list");
            }
        }
        
        log.info("========== 生成题目请求开始 ==========");
        log.info("请求参数: userId={}, requestId={}, fileId={}, filePath={}, questionTypes={}, difficulty={}, excludeStemsCount={}", 
                userId, request.getRequestId(), request.getFileId(), request.getFilePath(), 
                request.getQuestionTypes(), request.getDifficulty(), 
                request.getExcludeStems() != null ? request.getExcludeStems().size() : 0);
        
        // Validation runs synchronously through the service; only its outcome decides whether
        // background generation is started.
        try {
            // 调用 Service 层的方法处理文件验证
            Map<String, Object> result = examService.generateQuestionsWithFileId(request);
            
            // 合并 service 返回的结果到 feedback
            feedback.putAll(result);
            
            // 检查 service 返回的状态
            Object fileMatchStatus = result.get("fileMatchStatus");
            // Only the exact lowercase string "success" counts as a pass; every other value,
            // including null, is treated as a failure.
            if (fileMatchStatus != null && "success".equals(fileMatchStatus.toString())) {
                // 文件验证成功，返回成功响应
                feedback.put("status", "success");
                feedback.put("message", "收到请求，正在生成题目");
                
                // 异步生成题目（不等待生成结果）
                asyncExamService.generateQuestionsAsync(request);
                
                // The async call is fired without waiting, so this success only means the file
                // checked out and the job was queued, not that any questions exist yet.
                return Result.success("收到请求", feedback);
            } else {
                // 文件验证失败，返回错误信息（附带具体的 fileMatchStatus）
                feedback.put("status", "error");
                feedback.put("errorType", "FILE_VALIDATION_ERROR");
                // The service's own message is preferred as the detail; a generic text is used
                // only when the service gave none.
                feedback.put("errorDetail", result.get("message") != null ? 
                    result.get("message").toString() : "文件验证失败");
                feedback.put("suggestion", "请检查 file_id 是否正确、文件是否已删除、或文件是否已完成向量化");
                
                // 根据不同的 fileMatchStatus 返回不同的错误信息
                String status = fileMatchStatus != null ? fileMatchStatus.toString() : "UNKNOWN";
                String userMsg;
                int httpCode;
                
                // Maps each known status to a user-facing message and code. Only `INTERNAL_ERROR`
                // is reported as 500; every other status, known or not, is a 400.
                switch (status) {
                    case "FILE_NOT_FOUND":
                        userMsg = "文件不存在，请确认 file_id 是否正确";
                        httpCode = 400;
                        break;
                    case "FILE_DELETED":
                        userMsg = "文件已被删除，无法生成题目";
                        httpCode = 400;
                        break;
                    case "NOT_VECTORIZED":
                        userMsg = "文件尚未完成向量化，请等待文件处理完成后再试";
                        httpCode = 400;
                        break;
                    case "PARAM_MISSING":
                        userMsg = "参数不完整：file_id 与 file_path 不能同时为空";
                        httpCode = 400;
                        break;
                    case "INTERNAL_ERROR":
                        userMsg = "服务器内部错误";
                        httpCode = 500;
                        break;
                    default:
                        userMsg = "文件验证失败";
                        httpCode = 400;
                        break;
                }
                
                log.error("生成题目文件验证失败: fileMatchStatus={}, detail={}", 
                    status, feedback.get("errorDetail"));
                
                // The error carries the whole feedback map, including the service's result fields,
                // so the client sees both the mapped message and the raw details.
                return Result.error(httpCode, userMsg, feedback);
            }
            
        } catch (IllegalArgumentException e) {
            // This catch must stay before the general `Exception` catch. It turns argument errors
            // raised during validation into a 400 instead of a 500.
            feedback.put("status", "error");
            feedback.put("errorType", "VALIDATION_ERROR");
            feedback.put("errorDetail", e.getMessage());
            feedback.put("suggestion", "请检查 file_id 是否正确或文件是否已上传");
            log.error("生成题目请求验证失败: {}", e.getMessage());
            return Result.error(400, "请求参数验证失败", feedback);
        } catch (Exception e) {
            // Any other failure, including one thrown while queuing the async job, is reported as
            // an internal 500 with the exception message as detail.
            feedback.put("status", "error");
            feedback.put("errorType", "INTERNAL_ERROR");
            feedback.put("errorDetail", e.getMessage());
            feedback.put("suggestion", "请稍后重试或联系管理员");
            log.error("生成题目请求处理失败", e);
            return Result.error(500, "服务器内部错误", feedback);
        }
    }
    
    // ==================== 提交考试并批改 ====================
    
    /**
     * 提交考试并批改（正式考试专用）
     * 使用正式考试提交请求并评分接口
     * 
     * @param recordId 考试记录ID
     * @param request ExamSaveRequest - 简化的提交请求，仅包含答案列表
     * @param httpRequest HTTP请求
     * @return 批改结果
     */
    @Operation(summary = "提交考试并批改（正式考试专用）", description = "通过考试记录ID提交正式考试答案并批改")
    @PostMapping("/record/{recordId}/grade")
    public Result<ExamRecordResponse> gradeExamRecord(
            @PathVariable String recordId,
            @RequestBody ExamSaveRequest request,
            HttpServletRequest httpRequest) {
        
        // 获取当前用户ID
        Long userId = getCurrentUserId(httpRequest);
        // A missing login is rejected before grading, so the service always receives a non-null
        // user id here.
        if (userId == null) {
            return Result.error(401, "用户未登录");
        }
        
        log.info("提交正式考试: userId={}, recordId={}", userId, recordId);
        
        try {
            // 调用正式考试的批改方法
            ExamRecordResponse response = examService.gradeAnswersForRecord(
                recordId, 
                request, 
                userId, 
                "formal_exam"
            );
            
            return Result.success("提交成功", response);
            
        } catch (Exception e) {
            log.error("提交正式考试失败: {}", e.getMessage(), e);
            return Result.error(500, "提交失败: " + e.getMessage());
        }
    }
    
    /**
     * 批改答案（日常练习/模拟考/正式考试通用）
     * 根据 answerType 参数区分不同类型的批改
     * 可以通过 POST /exam/grade 提交答案进行批改
     * 
     * @param request ExamGradeRequest - 包含答案列表
     *                - 日常练习/模拟考：可选 request_id, paper_id, session_id, answerType
     *                - 正式考试：可选 recordId, answerType
     * @param httpRequest HTTP请求
     * @return 批改结果
     */
    @Operation(summary = "批改答案（日常练习/模拟考/正式考试通用）", description = "对学生提交的答案进行批改，支持客观题本地批改和主观题LLM评分")
    @PostMapping("/grade")
    public Result<Object> gradeAnswers(@RequestBody ExamGradeRequest request, HttpServletRequest httpRequest) {
        // The whole request, with every submitted answer, is serialised with fastjson into the
        // info log before any checks run.
        log.info("========== 批阅接口请求开始 ==========");
        log.info("请求完整内容: {}", JSON.toJSONString(request));
        
        // 获取当前用户ID
        Long userId = getCurrentUserId(httpRequest);
        // The login check comes before any answer handling, so an anonymous call gets 401 even if
        // its body is malformed.
        if (userId == null) {
            log.error("用户未登录，无法进行批阅");
            return Result.error(401, "用户未登录，请先登录");
        }
        log.info("当前用户ID: {}", userId);
        
        // 如果 answers 为空，视为空白试卷提交
        if (request.getAnswers() == null) {
            // A null list is replaced with an empty one, so the code below can call `size()` and
            // treat the submission as a blank paper.
            log.warn("答案列表为null，视为空白试卷");
            request.setAnswers(new ArrayList<>());
        }
        log.info("答案数量: {}", request.getAnswers().size());
        
        // 检查是否是正式考试模式（recordId 不为空）
        if (request.getRecordId() != null && !request.getRecordId().isEmpty()) {
            log.info("检测到正式考试模式: recordId={}", request.getRecordId());
            
            // 将 ExamGradeRequest 转换为 ExamSaveRequest（正式考试批改服务使用的格式）
            ExamSaveRequest saveRequest = new ExamSaveRequest();
            
            // 转换答案列表
            List<ExamSaveRequest.AnswerItem> saveItems = request.getAnswers().stream()
                .map(gradeItem -> {
                    // Only question id, type and the student answer are carried over; `content`
                    // and `maxScore` from the grade request are dropped in this conversion.
                    ExamSaveRequest.AnswerItem saveItem = new ExamSaveRequest.AnswerItem();
                    saveItem.setQuestionId(gradeItem.getQuestionId());
                    saveItem.setQuestionType(gradeItem.getQuestionType());
                    saveItem.setAnswer(gradeItem.getStudentAnswer());
                    return saveItem;
                })
                .collect(Collectors.toList());
            saveRequest.setAnswers(saveItems);
            
            // 调用正式考试批改接口（复用 /record/{recordId}/grade 的逻辑）
            log.info("通过recordId提交考试: userId={}, recordId={}, 答案数量={}", 
                    userId, request.getRecordId(), saveItems.size());
            
            try {
                // The client's `answerType` is passed through when present, so this route can
                // grade a record under a type other than "formal_exam".
                ExamRecordResponse response = examService.gradeAnswersForRecord(
                    request.getRecordId(), 
                    saveRequest, 
                    userId, 
                    request.getAnswerType() != null ? request.getAnswerType() : "formal_exam"
                );
                
                log.info("正式考试批阅成功: recordId={}", request.getRecordId());
                return Result.success("批阅成功", response);
                
            } catch (Exception e) {
                log.error("正式考试批改失败: recordId={}, 错误类型={}, 错误信息={}", 
                         request.getRecordId(), e.getClass().getName(), e.getMessage(), e);
                // The message joins the exception's simple class name and its message, e.g. "批改失败:
                // IllegalStateException - ...", and is returned to the client as-is.
                String detailedError = String.format("批改失败: %s - %s", 
                    e.getClass().getSimpleName(), e.getMessage());
                return Result.error(500, detailedError);
            }
        }
        
        // 日常练习/模拟考模式
        log.info("日常练习/模拟考模式，开始验证答案数据...");
        // An empty answer list is still graded as a blank paper rather than rejected.
        boolean isBlankSubmission = request.getAnswers().isEmpty();
        
        if (!isBlankSubmission) {
            // Stops at the first invalid item and reports its 1-based position, e.g. a second item
            // with no `questionType` and id "q2" yields "第2个答案的questionType不能为空 (questionId: q2)".
            for (int i = 0; i < request.getAnswers().size(); i++) {
                ExamGradeRequest.AnswerItem answer = request.getAnswers().get(i);
                log.debug("验证第{}个答案: questionId={}, questionType={}", 
                         i + 1, answer.getQuestionId(), answer.getQuestionType());
                
                if (answer.getQuestionId() == null || answer.getQuestionId().isEmpty()) {
                    log.error("第{}个答案缺少questionId", i + 1);
                    return Result.error(400, String.format("第%d个答案的questionId不能为空", i + 1));
                }
                if (answer.getQuestionType() == null || answer.getQuestionType().isEmpty()) {
                    log.error("第{}个答案缺少questionType, questionId={}", i + 1, answer.getQuestionId());
                    return Result.error(400, String.format("第%d个答案的questionType不能为空 (questionId: %s)", 
                        i + 1, answer.getQuestionId()));
                }
                // `content` must be non-null, but unlike the id and type an empty value is
                // allowed; the student answer saved later comes from a different field.
                if (answer.getContent() == null) {
                    log.error("第{}个答案缺少content, questionId={}", i + 1, answer.getQuestionId());
                    return Result.error(400, String.format("第%d个答案的content不能为空 (questionId: %s)", 
                        i + 1, answer.getQuestionId()));
                }
                if (answer.getMaxScore() == null) {
                    log.error("第{}个答案缺少maxScore, questionId={}", i + 1, answer.getQuestionId());
                    return Result.error(400, String.format("第%d个答案的maxScore不能为空 (questionId: %s)", 
                        i + 1, answer.getQuestionId()));
                }
                // 验证 questionType 的值是否为有效的题型
                String validTypes = "single_choice,multiple_choice,true_false,fill_blank,subjective";
                // The list is rebuilt from the string on each iteration. The match is exact and
                // case-sensitive, so "Single_Choice" is rejected.
                if (!List.of(validTypes.split(",")).contains(answer.getQuestionType())) {
                    log.error("第{}个答案的题型无效: {}, 有效题型: {}", 
                             i + 1, answer.getQuestionType(), validTypes);
                    return Result.error(400, String.format("第%d个答案的questionType无效: %s (有效值: %s)",
                        i + 1, answer.getQuestionType(), validTypes));
                }
            }
        }
        
        log.info("答案数据验证通过，共{}个答案{}", request.getAnswers().size(), 
                isBlankSubmission ? "（空白试卷）" : "");
        log.info("空试卷标记: isBlankSubmission={}", isBlankSubmission);
        
        // 确保必要的参数不为空（用于模拟考）
        if (request.getRequestId() == null || request.getRequestId().isEmpty()) {
            // Missing ids are filled in before grading. The generated `paperId` and `sessionId`
            // are the ones later stored with every saved answer row.
            request.setRequestId(UUID.randomUUID().toString());
            log.info("自动生成requestId: {}", request.getRequestId());
        }
        if (request.getPaperId() == null || request.getPaperId().isEmpty()) {
            String generatedPaperId = UUID.randomUUID().toString();
            request.setPaperId(generatedPaperId);
            log.info("自动生成试卷ID: paperId={}", generatedPaperId);
        }
        if (request.getSessionId() == null || request.getSessionId().isEmpty()) {
            // Produces "grade_" followed by the first 8 characters of a random UUID, such as
            // "grade_3f2a9c1b". This is shorter than a full UUID and so less unique.
            request.setSessionId("grade_" + UUID.randomUUID().toString().substring(0, 8));
            log.info("自动生成sessionId: {}", request.getSessionId());
        }
        
        log.info("========== 准备调用批阅服务 ==========");
        log.info("批改答案请求参数汇总:");
        log.info("  - userId: {}", userId);
        log.info("  - requestId: {}", request.getRequestId());
        log.info("  - paperId: {}", request.getPaperId());
        log.info("  - sessionId: {}", request.getSessionId());
        log.info("  - answerType: {}", request.getAnswerType());
        log.info("  - answers count: {}", request.getAnswers().size());
        
        try {
            // Grading is done by the service, which is passed both the whole request and its
            // paper, session and answer-type fields. A false `success` flag in its response means
            // failure without an exception.
            ExamGradeResponse response = examService.gradeAnswers(request, userId, 
                    request.getPaperId(), request.getSessionId(), request.getAnswerType());
            
            // A null success flag counts as failure, so only an explicit true leads to saving the
            // answers.
            if (Boolean.TRUE.equals(response.getSuccess())) {
                log.info("========== 批阅成功 ==========");
                log.info("批阅结果: totalScore={}, totalMaxScore={}, scoreRate={}%", 
                        response.getTotalScore(), response.getTotalMaxScore(), response.getScoreRate());
                
                // 保存用户答题记录到数据库
                saveUserAnswers(request, response, userId);
                
                return Result.success("批阅成功", response);
            } else {
                // 返回具体的错误信息
                String errorMessage = response.getError() != null 
                    ? response.getError() 
                    : "答案批改失败";
                log.error("========== 批阅失败 ==========");
                log.error("失败原因: {}", errorMessage);
                return Result.error(500, errorMessage);
            }
        } catch (IOException e) {
            // IO异常：AI服务调用超时或网络问题
            log.error("========== 批改答案IO异常 ==========");
            log.error("错误类型: IOException");
            log.error("错误信息: {}", e.getMessage());
            log.error("可能的原因:");
            log.error("  1. AI服务连接超时");
            log.error("  2. 网络不稳定");
            log.error("  3. AI服务响应格式错误");
            log.error("详细堆栈: ", e);
            String detailedError = String.format("批改答案失败（IO异常）: %s", e.getMessage());
            return Result.error(500, detailedError);
        } catch (Exception e) {
            // 其他未知异常
            log.error("========== 批改答案发生未知异常 ==========");
            log.error("错误类型: {}", e.getClass().getName());
            log.error("错误信息: {}", e.getMessage());
            log.error("可能的错误位置:");
            // Logs only stack frames whose class name contains "top.tqx", i.e. the application's
            // own classes, to point at where the failure arose.
            for (StackTraceElement element : e.getStackTrace()) {
                if (element.getClassName().contains("top.tqx")) {
                    log.error("  at {}.{}:{} (行号: {})", 
                        element.getClassName(), 
                        element.getMethodName(), 
                        element.getFileName(), 
                        element.getLineNumber());
                }
            }
            log.error("完整堆栈: ", e);
            String detailedError = String.format("批改答案发生未知异常: %s - %s", 
                e.getClass().getSimpleName(), e.getMessage());
            return Result.error(500, detailedError);
        }
    }
    
    /**
     * 查询用户答题记录
     * 可以通过 POST /exam/answers/query 查询用户答题记录
     * 
     * @param request 查询请求参数
     * @param httpRequest HTTP请求
     * @return 查询结果（按 paper_id 或 session_id 查询）
     */
    @Operation(summary = "查询用户答题记录", description = "根据试卷ID或会话ID查询用户答题记录，支持按试卷/练习维度分组展示")
    @PostMapping("/answers/query")
    public Result<UserAnswerQueryResponse> queryUserAnswers(
            @RequestBody UserAnswerQueryRequest request, 
            HttpServletRequest httpRequest) {
        
        // 获取当前用户ID
        Long userId = getCurrentUserId(httpRequest);
        // Login is checked before the parameters, so an anonymous caller gets 401 however the body
        // is filled.
        if (userId == null) {
            return Result.error(401, "用户未登录");
        }
        
        // 参数校验：paper_id 与 session_id 不能同时为空
        boolean hasPaperId = request.getPaperId() != null && !request.getPaperId().isEmpty();
        boolean hasSessionId = request.getSessionId() != null && !request.getSessionId().isEmpty();
        
        // Exactly one of paper id and session id must be given: none is rejected here, and both
        // together are rejected just below.
        if (!hasPaperId && !hasSessionId) {
            return Result.error(400, "paper_id 或 session_id 不能为空");
        }
        
        // 参数校验：paper_id 与 session_id 不能同时传入
        if (hasPaperId && hasSessionId) {
            return Result.error(400, "paper_id 和 session_id 不能同时提供");
        }
        
        // 使用当前登录用户的ID，防止查询其他用户的记录
        request.setUserId(userId);
        
        log.info("查询用户答题记录: userId={}, paperId={}, sessionId={}", 
                userId, request.getPaperId(), request.getSessionId());
        
        try {
            UserAnswerQueryResponse response = userAnswerService.queryUserAnswers(request);
            
            // An empty result is still a success, only with a different message; clients have to
            // check the count or the message to tell the two apart.
            if (response.getTotalCount() == 0) {
                return Result.success("未找到答题记录", response);
            }
            
            return Result.success("查询成功", response);
        } catch (Exception e) {
            log.error("查询用户答题记录异常: {}", e.getMessage(), e);
            return Result.error(500, "查询用户答题记录异常: " + e.getMessage());
        }
    }
    
    // ==================== 考试记录查询接口 ====================
    
    /**
     * 获取考试记录列表（按类型分流）
     * GET /exam/records
     * 
     * 该接口统一处理所有考试相关的记录查询，根据type参数进行分流：
     * 1. type=practice（日常练习）-> 调用 /exam/answers/query 逻辑
     * 2. type=mock_exam（模拟考）-> 调用模拟考查询逻辑
     * 3. type=formal_exam（正式考）-> 调用正式考查询逻辑
     * 
     * @param type 记录类型：practice(日常练习), mock_exam(模拟考), formal_exam(正式考)
     * @param httpRequest HTTP请求
     * @return 考试记录列表
     */
    @Operation(summary = "获取考试记录列表", description = "根据类型获取用户的考试/练习记录，支持日常练习(practice)、模拟考(mock_exam)、正式考(formal_exam)")
    @GetMapping("/records")
    public Result<Object> getExamRecords(
            @Parameter(description = "记录类型：practice(日常练习), mock_exam(模拟考), formal_exam(正式考)", example = "practice")
            @RequestParam(defaultValue = "practice") String type,
            HttpServletRequest httpRequest) {
        
        // 获取当前用户ID
        Long userId = getCurrentUserId(httpRequest);
        // The record type is checked only after login, so an anonymous call with a bad type gets
        // 401, not 400.
        if (userId == null) {
            return Result.error(401, "用户未登录");
        }
        
        log.info("查询考试记录: userId={}, type={}", userId, type);
        
        try {
            // 根据类型分流处理
            if ("practice".equals(type)) {
                // 日常练习：查询用户答题记录表
                UserAnswerQueryRequest queryRequest = new UserAnswerQueryRequest();
                // Only the user id is set, with no paper or session id. This bypasses the
                // exactly-one-id rule that the `/answers/query` endpoint enforces on its own
                // input.
                queryRequest.setUserId(userId);
                
                // 调用现有的查询逻辑（复用 /exam/answers/query）
                UserAnswerQueryResponse response = userAnswerService.queryUserAnswers(queryRequest);
                return Result.success(response);
                
            } else if ("mock_exam".equals(type) || "formal_exam".equals(type)) {
                // Mock and formal exams share one service call; the raw type string is passed
                // through to pick the records.
                List<ExamRecordResponse> records = examRecordService.getUserPapers(userId, type);
                return Result.success(records);
                
            } else {
                // Any other value, including an empty string, is rejected with the list of
                // accepted values.
                return Result.error(400, "无效的类型参数，支持的值: practice, mock_exam, formal_exam");
            }
            
        } catch (Exception e) {
            log.error("查询考试记录失败: {}", e.getMessage(), e);
            return Result.error(500, "查询考试记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 保存用户答题记录到数据库
     */
    private void saveUserAnswers(ExamGradeRequest request, ExamGradeResponse response, Long userId) {
        // A new mapper is created on each call; it is used only to turn each student answer into a
        // JSON tree.
        ObjectMapper objectMapper = new ObjectMapper();
        List<UserAnswer> userAnswers = new ArrayList<>();
        
        // Precondition: the service returns results in the order the answers were submitted and no
        // more of them than there were answers, because rows are built by pairing both lists by
        // index.
        List<ExamGradeResponse.GradeResult> results = response.getResults();
        
        // 没有批改结果（如空白试卷）时直接返回
        if (results == null || results.isEmpty()) {
            // With no results, nothing is written and the batch save is never called, so a blank
            // paper leaves no answer rows.
            log.warn("没有答题结果需要保存");
            return;
        }
        
        // 有答案的情况：results 与 request.answers 按下标一一对应
        for (int i = 0; i < results.size(); i++) {
            ExamGradeResponse.GradeResult result = results.get(i);
            // The question id below is taken from the result, while the question type and student
            // answer come from the request item at the same index.
            ExamGradeRequest.AnswerItem answerItem = request.getAnswers().get(i);
            
            UserAnswer userAnswer = new UserAnswer();
            userAnswer.setUserId(userId);
            userAnswer.setQuestionId(result.getQuestionId());
            userAnswer.setQuestionType(answerItem.getQuestionType());
            // A missing answer type is stored as "practice", so untyped submissions are recorded
            // as daily practice.
            userAnswer.setAnswerType(request.getAnswerType() != null ? request.getAnswerType() : "practice");
            userAnswer.setPaperId(request.getPaperId());
            userAnswer.setSessionId(request.getSessionId());
            userAnswer.setScore(result.getScore());
            // 设置满分：优先使用结果中的满分，否则使用答案项中的满分
            userAnswer.setMaxScore(result.getMaxScore() != null ? result.getMaxScore() : answerItem.getMaxScore());
            
            // 将学生答案转换为JSON
            try {
                // If conversion fails, only a warning is logged and the row is still saved with no
                // user answer set.
                JsonNode answerNode = objectMapper.valueToTree(answerItem.getStudentAnswer());
                userAnswer.setUserAnswer(answerNode);
            } catch (Exception e) {
                log.warn("转换学生答案为JSON失败", e);
            }
            
            // 优先使用correct字段，如果没有则使用isCorrect；正确记为1，否则记为0
            Boolean isCorrect = result.getCorrect() != null ? result.getCorrect() : result.getIsCorrect();
            if (Boolean.TRUE.equals(isCorrect)) {
                userAnswer.setIsCorrect(1);
            } else {
                userAnswer.setIsCorrect(0);
            }
            
            // Every row is tagged "ai", whether the question was objective or subjective.
            userAnswer.setGradingType("ai");  // AI批改
            userAnswer.setFeedback(result.getFeedback());  // AI点评
            // The two timestamps come from separate clock reads, so they can differ by a tiny
            // amount.
            userAnswer.setCreatedAt(LocalDateTime.now());
            userAnswer.setUpdatedAt(LocalDateTime.now());
            
            userAnswers.add(userAnswer);
        }
        
        // 批量保存
        userAnswerService.batchSaveAnswers(userAnswers);
        log.info("成功保存 {} 条答题记录到数据库", userAnswers.size());
    }
}
