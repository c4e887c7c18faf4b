/*
 * Exposes admin HTTP endpoints under /admin/exam for exam papers and exam records. Each handler is
 * a thin wrapper: it reads the caller's id through the inherited getCurrentUserId where needed,
 * forwards to ExamPaperService, ExamRecordService or ExamService, and wraps the outcome in Result.
 * The two preview endpoints also load the caller's User row through UserMapper so the service
 * receives department and user type. Every handler catches any Exception and returns
 * Result.error(500, message) instead of propagating it, and the get-by-id endpoints turn a null
 * service result into code 404.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.dto.ExamPaperGenerateRequest;
import top.tqx.demo_1.dto.ExamPaperGenerateResponse;
import top.tqx.demo_1.dto.ExamPaperPreviewResponse;
import top.tqx.demo_1.dto.ExamPaperResponse;
import top.tqx.demo_1.dto.ExamPaperSaveRequest;
import top.tqx.demo_1.dto.ExamPublishRequest;
import top.tqx.demo_1.dto.ExamRecordResponse;
import top.tqx.demo_1.dto.ExamSaveRequest;
import top.tqx.demo_1.dto.PageResponse;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.enums.AnswerType;
import top.tqx.demo_1.mapper.UserMapper;
import top.tqx.demo_1.service.ExamPaperService;
import top.tqx.demo_1.service.ExamRecordService;
import top.tqx.demo_1.service.ExamService;

/**
 * Every path below is relative to /admin/exam; the Tag groups these endpoints in the generated
 * OpenAPI docs.
 */
@RestController
@RequestMapping("/admin/exam")
@Tag(name = "正式考管理", description = "正式考管理接口，供管理员预览、保存、发布正式考试卷")
public class AdminExamController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(AdminExamController.class);

    /**
     * Paper endpoints use examPaperService, record listing and lookup use examRecordService, and
     * admin submission uses examService.
     */
    @Autowired
    private ExamPaperService examPaperService;
    @Autowired
    private ExamRecordService examRecordService;
    @Autowired
    private ExamService examService;
    /**
     * Used only by the two preview endpoints to fetch the caller's department and user type.
     */
    @Autowired
    private UserMapper userMapper;

    // ==================== 试卷预览生成 ====================

    @Operation(summary = "预览试卷", description = "管理员预览生成的试卷内容")
    @PostMapping("/paper/preview")
    public Result<ExamPaperGenerateResponse> previewPaper(@RequestBody ExamPaperGenerateRequest request,
                                                          HttpServletRequest httpRequest) {
        // Reading the caller's id, loading the user and calling the service all sit in one try. If
        // no user row matches, user is null and the getDeptId call throws, and any such failure or
        // service exception becomes a 500 result carrying the exception message.
        try {
            // 获取当前用户ID
            Long userId = getCurrentUserId(httpRequest);
            
            // 查询用户信息
            User user = userMapper.selectById(userId);
            // 传递用户信息给service
            log.info("预览试卷请求: userId={}, deptId={}, userType={}", userId, user.getDeptId(), user.getUserType());
            // The service gets the request together with the caller's id, department id and user
            // type, taken from the stored user row rather than from the request body.
            ExamPaperGenerateResponse response = examPaperService.previewPaper(request, userId, user.getDeptId(), user.getUserType());
            return Result.success(response);
        } catch (Exception e) {
            // Only the message is logged, without the stack trace, and the same text is sent back
            // as the error message.
            log.error("预览试卷失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }

    /**
     * Takes the same inputs and does the same user lookup as previewPaper; only the service method
     * and the response type differ.
     */
    @Operation(summary = "预览试卷详情", description = "管理员预览生成的试卷详细内容，包含完整的题目内容和选项")
    @PostMapping("/paper/preview/detail")
    public Result<ExamPaperPreviewResponse> previewPaperWithDetails(@RequestBody ExamPaperGenerateRequest request,
                                                                     HttpServletRequest httpRequest) {
        try {
            // 获取当前用户ID
            Long userId = getCurrentUserId(httpRequest);
            
            // 查询用户信息
            User user = userMapper.selectById(userId);
            // 传递用户信息给service
            log.info("预览试卷详情请求: userId={}, deptId={}, userType={}", userId, user.getDeptId(), user.getUserType());
            ExamPaperPreviewResponse response = examPaperService.previewPaperWithDetails(request, userId, user.getDeptId(), user.getUserType());
            return Result.success(response);
        } catch (Exception e) {
            log.error("预览试卷详情失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }

    // ==================== 试卷保存管理 ====================

    @Operation(summary = "保存试卷", description = "管理员保存试卷到数据库")
    @PostMapping("/paper/save")
    public Result<ExamPaperResponse> savePaper(@RequestBody ExamPaperSaveRequest request,
                                               HttpServletRequest httpRequest) {
        try {
            // 获取当前用户ID
            Long userId = getCurrentUserId(httpRequest);
            
            // Saving passes only the caller's id; unlike the preview endpoints, no user row is
            // loaded.
            ExamPaperResponse response = examPaperService.savePaper(request, userId);
            return Result.success(response);
        } catch (Exception e) {
            log.error("保存试卷失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }

    // ==================== 发布管理 ====================

    @Operation(summary = "发布试卷", description = "管理员发布试卷给指定部门或用户")
    @PostMapping("/paper/{paperId}/publish")
    public Result<Void> publishPaper(@PathVariable String paperId,
                                     @RequestBody ExamPublishRequest request,
                                     HttpServletRequest httpRequest) {
        try {
            // 获取当前用户ID
            Long userId = getCurrentUserId(httpRequest);
            
            // paperId comes from the path and the publish targets from the request body, passed
            // along with the caller's id.
            examPaperService.publishPaper(paperId, request, userId);
            return Result.success();
        } catch (Exception e) {
            log.error("发布试卷失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }

    @Operation(summary = "撤销试卷", description = "管理员撤销已发布的试卷")
    @PostMapping("/paper/{paperId}/revoke")
    public Result<Void> revokePaper(@PathVariable String paperId) {
        try {
            // Revoke, like delete below, takes only the path id, so no caller identity reaches the
            // service.
            examPaperService.revokePaper(paperId);
            return Result.success();
        } catch (Exception e) {
            log.error("撤销试卷失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }

    @Operation(summary = "删除试卷", description = "管理员删除试卷")
    @DeleteMapping("/paper/{paperId}")
    public Result<Void> deletePaper(@PathVariable String paperId) {
        try {
            // No existence check happens here; whatever the service throws for an unknown id
            // becomes a 500 result.
            examPaperService.deletePaper(paperId);
            return Result.success();
        } catch (Exception e) {
            log.error("删除试卷失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }

    @Operation(summary = "获取试卷详情", description = "管理员获取试卷详细信息")
    @GetMapping("/paper/{paperId}")
    public Result<ExamPaperResponse> getPaperById(@PathVariable String paperId) {
        try {
            ExamPaperResponse response = examPaperService.getPaperById(paperId);
            // A null from the service means no such paper and maps to code 404, while an exception
            // still maps to 500.
            if (response == null) {
                return Result.error(404, "试卷不存在");
            }
            return Result.success(response);
        } catch (Exception e) {
            log.error("获取试卷详情失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }

    @Operation(summary = "获取试卷分配详情", description = "获取试卷的部门分配和用户分配信息")
    @GetMapping("/paper/{paperId}/assignment")
    public Result<Map<String, Object>> getPaperAssignment(@PathVariable String paperId) {
        try {
            // The service's map is returned unchanged, so its keys are set entirely by
            // getPaperAssignment.
            Map<String, Object> result = examPaperService.getPaperAssignment(paperId);
            return Result.success(result);
        } catch (Exception e) {
            log.error("获取试卷分配详情失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }

    @Operation(summary = "获取试卷列表", description = "管理员获取试卷列表，支持按状态筛选")
    @GetMapping("/paper/list")
    public Result<PageResponse<ExamPaperResponse>> listPapers(
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        try {
            // status is null when omitted and forwarded unchanged; page and pageSize default to 1
            // and 20 and are not range-checked here.
            PageResponse<ExamPaperResponse> response = examPaperService.listPapers(status, page, pageSize);
            return Result.success(response);
        } catch (Exception e) {
            log.error("查询试卷列表失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }

    // ==================== 考试管理 ====================

   @Operation(summary = "获取考试记录列表", description = "管理员获取指定试卷的答题记录列表")
    @GetMapping("/records/{paperId}")
    public Result<PageResponse<ExamRecordResponse>> listRecords(@PathVariable String paperId,
                                                                @RequestParam(defaultValue = "1") Integer page,
                                                                @RequestParam(defaultValue = "20") Integer pageSize) {
        try {
            // Records are listed per paper id with the same paging defaults as the paper list.
            PageResponse<ExamRecordResponse> response = examRecordService.listRecords(paperId, page, pageSize);
            return Result.success(response);
        } catch (Exception e) {
            log.error("查询答题记录失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }

    @Operation(summary = "获取考试记录详情", description = "管理员获取指定答题记录的详细信息")
    @GetMapping("/record/{recordId}")
    public Result<ExamRecordResponse> getRecordById(@PathVariable String recordId) {
        try {
            ExamRecordResponse response = examRecordService.getRecordById(recordId);
            // A null record maps to 404, as in getPaperById.
            if (response == null) {
                return Result.error(404, "记录不存在");
            }
            return Result.success(response);
        } catch (Exception e) {
            log.error("获取答题记录失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }

    @Operation(summary = "提交试卷", description = "管理员代用户提交试卷并批改")
    @PostMapping("/record/{recordId}/submit")
    public Result<ExamRecordResponse> submitExam(@PathVariable String recordId,
                                                  @RequestBody ExamSaveRequest request,
                                                  HttpServletRequest httpRequest) {
        try {
            // 获取当前用户ID（管理员）
            Long userId = getCurrentUserId(httpRequest);
            // The id passed is the calling admin's rather than the record owner's, and the
            // FORMAL_EXAM code tells the grading call that these are formal exam answers.
            ExamRecordResponse response = examService.gradeAnswersForRecord(recordId, request, userId, AnswerType.FORMAL_EXAM.getCode());
            return Result.success(response);
        } catch (Exception e) {
            log.error("提交试卷失败: {}", e.getMessage());
            return Result.error(500, e.getMessage());
        }
    }
}
