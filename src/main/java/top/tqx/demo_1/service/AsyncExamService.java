/*
 * Runs question generation for an uploaded file on the examTaskExecutor pool and records progress
 * on that file's row. generateQuestionsAsync resolves the file ID (from the request, else by exact
 * path), marks the row GENERATING, calls ExamService.generateQuestions, then writes GENERATED with
 * a summary built with formatQuestionTypes, or FAILED with a labelled error message. Every row
 * write goes through updateFileExamStatus, which sets the exam status and process message and
 * keeps the pipeline step status in line with them. When no file ID can be resolved, generation
 * still runs but nothing is written back.
 */
package top.tqx.demo_1.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import top.tqx.demo_1.dto.ExamGenerateRequest;
import top.tqx.demo_1.dto.ExamGenerateResponse;
import top.tqx.demo_1.entity.File;
import top.tqx.demo_1.enums.FileProcessStepStatus;
import top.tqx.demo_1.mapper.FileMapper;

/**
 * 异步出题服务
 *
 */
@Service
public class AsyncExamService {

    /** 日志记录器 */
    private static final Logger log = LoggerFactory.getLogger(AsyncExamService.class);

    /** JSON序列化工具 */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /** 出题服务 */
    @Autowired
    private ExamService examService;
    
    /** 文件数据访问层 */
    @Autowired
    private FileMapper fileMapper;

    /** 出题状态常量：未生成 */
    public static final String EXAM_STATUS_UNGENERATED = "UNGENERATED";
    
    /** 出题状态常量：生成中 */
    public static final String EXAM_STATUS_GENERATING = "GENERATING";
    
    /** 出题状态常量：已生成 */
    public static final String EXAM_STATUS_GENERATED = "GENERATED";
    
    /** 出题状态常量：生成失败 */
    public static final String EXAM_STATUS_FAILED = "FAILED";

    /**
     * 异步生成题目
     *
     * @param request 出题请求
     */
    @Async("examTaskExecutor")
    public void generateQuestionsAsync(ExamGenerateRequest request) {
        log.info("========== 异步任务开始执行 ==========");
        log.info("requestId={}, filePath={}, fileId={}, 当前线程: {}", 
            request.getRequestId(), request.getFilePath(), request.getFileId(), Thread.currentThread().getName());
        
        // fileId stays null when neither the request nor the path lookup yields one; every status
        // write below is then skipped, but generation still runs.
        String filePath = request.getFilePath();
        Long fileId = null;
        String errorMessage = null;
        
        try {
            log.info("步骤1: 查找文件ID");
            
            // A request-supplied ID takes priority over the path lookup and is not checked against
            // the table here; a missing row only surfaces as a warning inside
            // updateFileExamStatus.
            if (request.getFileId() != null) {
                log.info("优先使用 request 中的 fileId: {}", request.getFileId());
                fileId = request.getFileId();
            }

            // The path lookup is an exact match and is skipped for a null or empty path.
            if (fileId == null && filePath != null && !filePath.isEmpty()) {
                fileId = findFileIdByPath(filePath, null);
                log.info("通过路径查询得到 fileId: {}", fileId);
            }
            
            log.info("最终确定的 fileId: {}", fileId);
            
            // GENERATING is written before generation starts so the row shows progress while it
            // runs; if this write throws, the catch below records FAILED and generation is never
            // attempted.
            if (fileId != null) {
                log.info("步骤2: 更新状态为 GENERATING");
                updateFileExamStatus(fileId, EXAM_STATUS_GENERATING, "正在生成题目，请稍后...");
            }

            log.info("步骤3: 调用 generateQuestions");
            // Any exception here, including the IOException that ExamService declares, goes to the
            // catch block and becomes a FAILED status.
            ExamGenerateResponse response = examService.generateQuestions(request);
            log.info("步骤3完成: total={}", response.getTotal());

            if (fileId != null) {
                log.info("步骤4: 更新状态为 GENERATED");
                // A null or zero total is not treated as failure: the row is still set to
                // GENERATED, but with a warning text and source_chunks_used instead of the
                // summary.
                if (response.getTotal() != null && response.getTotal() != 0) {
                    String processMessage = "生成成功，共" + response.getTotal() + "道题";
                    // The summary grows section by section and each section is added only when its
                    // data is present, e.g. total 5 with requested {single_choice=5} gives
                    // "生成成功，共5道题" followed by a 【题型统计】 block with "请求题型: {单选题: 5道}".
                    if (response.getRequestedTypes() != null || response.getActualTypes() != null) {
                        processMessage += "\n\n【题型统计】";
                        if (response.getRequestedTypes() != null) {
                            processMessage += "\n请求题型: " + formatQuestionTypes(response.getRequestedTypes());
                        }
                        if (response.getActualTypes() != null) {
                            processMessage += "\n实际生成: " + formatQuestionTypes(response.getActualTypes());
                        }
                    }
                    // Each warning goes on its own line, prefixed by a dash, under 【短缺警告】.
                    if (response.getWarnings() != null && !response.getWarnings().isEmpty()) {
                        processMessage += "\n\n【短缺警告】";
                        for (String warning : response.getWarnings()) {
                            processMessage += "\n- " + warning;
                        }
                    }
                    
                    log.info("response.getAiAnalysis() = {}", response.getAiAnalysis());
                    log.info("response.getAiAnalysis() == null? {}", response.getAiAnalysis() == null);
                    
                    // The analysis is appended as JSON; if Jackson cannot serialize it, its
                    // toString() is used instead so the GENERATED status is still written.
                    if (response.getAiAnalysis() != null) {
                        try {
                            String aiAnalysisJson = objectMapper.writeValueAsString(response.getAiAnalysis());
                            log.info("序列化成功的 aiAnalysisJson = {}", aiAnalysisJson);
                            processMessage += "\n\n【AI分析结果】\n" + aiAnalysisJson;
                        } catch (Exception e) {
                            log.warn("序列化 aiAnalysis 失败: {}", e.getMessage(), e);
                            String aiAnalysisString = response.getAiAnalysis().toString();
                            log.info("使用 toString(): {}", aiAnalysisString);
                            processMessage += "\n\n【AI分析结果】" + aiAnalysisString;
                        }
                    } else {
                        log.warn("response.getAiAnalysis() 为 null，不追加 AI 分析结果");
                    }
                    
                    log.info("最终 processMessage = {}", processMessage);
                    updateFileExamStatus(fileId, EXAM_STATUS_GENERATED, processMessage);
                } else {
                    log.warn("RAG服务返回0道题目，记录警告信息");
                    updateFileExamStatus(fileId, EXAM_STATUS_GENERATED, 
                        "警告：未生成任何题目。可能原因：文档内容为空、文档内容无法提取题目、或文档格式不支持。" +
                        "source_chunks_used=" + response.getSourceChunksUsed());
                }
            }
            
            log.info("========== 异步任务成功完成 ==========");

        } catch (Exception e) {
            // The message text picks the label: one containing "500" or "INTERNAL SERVER ERROR" is
            // tagged as an AI-side error, anything else (including a null message) as local, e.g.
            // "500 INTERNAL SERVER ERROR" yields "生成失败[AI端错误]: 500 INTERNAL SERVER ERROR".
            String errorType = (e.getMessage() != null && (e.getMessage().contains("500") || e.getMessage().contains("INTERNAL SERVER ERROR"))) ? "[AI端错误]" : "[本地错误]";
            errorMessage = String.format("生成失败%s: %s", errorType, e.getMessage());
            
            log.error("========== 异步任务执行失败 ==========", e);
            
            // The exception is not rethrown, so the task ends normally; only a throw from this
            // FAILED write itself escapes the task.
            if (fileId != null) {
                updateFileExamStatus(fileId, EXAM_STATUS_FAILED, errorMessage);
            }
            
            log.info("异步任务已优雅结束，文件状态已更新为FAILED");
        }
    }

    /**
     * 根据路径或ID查询文件ID
     */
    private Long findFileIdByPath(String filePath, Long requestFileId) {
        // Any query error is logged and mapped to null, so callers handle it exactly like "not
        // found".
        try {
            log.info("开始查询 file 表: filePath={}, requestFileId={}", filePath, requestFileId);
            
            // The ID lookup runs first when an ID is given and falls back to the path when no row
            // has that ID.
            if (requestFileId != null) {
                log.info("尝试通过 ID 查询: fileId={}", requestFileId);
                File fileById = fileMapper.selectById(requestFileId);
                if (fileById != null) {
                    log.info("通过 ID 查询成功: id={}, fileName={}, filePath={}", 
                        fileById.getId(), fileById.getFileName(), fileById.getFilePath());
                    return fileById.getId();
                }
                log.warn("通过 ID 查询失败，尝试通过路径查询");
            }
            
            log.info("尝试通过路径查询: filePath={}", filePath);
            // selectOne expects at most one row per path; several matching rows make MyBatis-Plus
            // throw, which the catch below turns into null.
            LambdaQueryWrapper<File> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(File::getFilePath, filePath);
            File file = fileMapper.selectOne(wrapper);

            if (file != null) {
                log.info("通过路径查询成功: id={}, fileName={}, filePath={}", 
                    file.getId(), file.getFileName(), file.getFilePath());
                return file.getId();
            }
            log.warn("通过路径查询失败: filePath={}", filePath);
            
            // When the exact path misses, rows whose path contains a fixed fragment are only
            // logged; they never change the returned value.
            LambdaQueryWrapper<File> likeWrapper = new LambdaQueryWrapper<>();
            likeWrapper.like(File::getFilePath, "3.docx");
            List<File> similarFiles = fileMapper.selectList(likeWrapper);
            
            if (similarFiles != null && !similarFiles.isEmpty()) {
                log.info("找到 {} 条相似的文件记录:", similarFiles.size());
                for (File f : similarFiles) {
                    log.info("  - id={}, fileName={}, filePath={}", 
                        f.getId(), f.getFileName(), f.getFilePath());
                }
            }
            
            return null;
        } catch (Exception e) {
            log.error("查询文件失败: filePath={}, requestFileId={}, error={}", 
                filePath, requestFileId, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 更新文件出题状态
     * -- 事务确保文件状态原子性更新，支持回滚
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void updateFileExamStatus(Long fileId, String status, String message) {
        // A null ID is a silent no-op, so callers may pass an unresolved ID without checking it
        // first.
        if (fileId == null) {
            log.warn("更新文件状态失败: fileId为null");
            return;
        }

        // Read-modify-write on the whole entity: the row is loaded, fields are changed, then
        // updateById writes it back with a fresh updateTime.
        try {
            File file = fileMapper.selectById(fileId);
            if (file != null) {
                log.info("更新文件状态: fileId={}, 从 {} 变为 {}", fileId, file.getExamStatus(), status);
                file.setExamStatus(status);
                // A null message leaves the row's previous processMessage in place.
                if (message != null) {
                    file.setProcessMessage(message);
                }
                
                // 同步更新流水线状态
                if (EXAM_STATUS_GENERATING.equals(status)) {
                    // The pipeline step follows the exam status: GENERATING maps to
                    // EXAM_GENERATING, FAILED to EXAM_GENERATE_FAILED, and any other status string
                    // leaves the step untouched.
                    file.setProcessStepStatus(FileProcessStepStatus.EXAM_GENERATING.getCode());
                    file.setProcessStepMessage(FileProcessStepStatus.EXAM_GENERATING.getDescription());
                } else if (EXAM_STATUS_GENERATED.equals(status)) {
                    // Finishing generation on a row already at VECTORIZED closes the pipeline as
                    // COMPLETED; from any other step it only records EXAM_GENERATED.
                    if (FileProcessStepStatus.VECTORIZED.getCode().equals(file.getProcessStepStatus())) {
                        file.setProcessStepStatus(FileProcessStepStatus.COMPLETED.getCode());
                        file.setProcessStepMessage(FileProcessStepStatus.COMPLETED.getDescription());
                    } else {
                        file.setProcessStepStatus(FileProcessStepStatus.EXAM_GENERATED.getCode());
                        file.setProcessStepMessage(FileProcessStepStatus.EXAM_GENERATED.getDescription());
                    }
                } else if (EXAM_STATUS_FAILED.equals(status)) {
                    file.setProcessStepStatus(FileProcessStepStatus.EXAM_GENERATE_FAILED.getCode());
                    String stepMsg = FileProcessStepStatus.EXAM_GENERATE_FAILED.getDescription() + ": " + (message != null ? message : "");
                    // The step message is capped at 500 characters, e.g. a 620-character text
                    // keeps its first 500; the full error stays in processMessage.
                    file.setProcessStepMessage(stepMsg.length() > 500 ? stepMsg.substring(0, 500) : stepMsg);
                }
                
                file.setUpdateTime(LocalDateTime.now());
                // Zero affected rows is only logged, so the caller sees a normal return.
                int result = fileMapper.updateById(file);
                if (result > 0) {
                    log.info("文件状态更新成功: fileId={}", fileId);
                } else {
                    log.warn("文件状态更新失败: fileId={}, status={}, 未影响任何行", fileId, status);
                }
            } else {
                log.warn("更新文件状态失败: fileId={} 对应的文件不存在", fileId);
            }
        } catch (Exception e) {
            log.error("更新文件题目状态失败: fileId={}, status={}, error={}", fileId, status, e.getMessage(), e);
            // Failures are rethrown wrapped in a RuntimeException so the caller sees them; inside
            // generateQuestionsAsync a throw from the GENERATING or GENERATED write lands in its
            // catch and leads to a FAILED write.
            throw new RuntimeException("更新文件状态失败", e);
        }
    }

    /**
     * 格式化题型统计信息
     */
    private String formatQuestionTypes(Map<String, Integer> types) {
        // Null and empty maps both render as {}.
        if (types == null || types.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Type codes are shown as Chinese labels and unknown codes as given, e.g. {fill_blank=2,
        // essay=1} becomes {填空题: 2道, essay: 1道}, in the map's iteration order.
        Map<String, String> typeNames = new HashMap<>();
        typeNames.put("single_choice", "单选题");
        typeNames.put("multiple_choice", "多选题");
        typeNames.put("true_false", "判断题");
        typeNames.put("fill_blank", "填空题");
        typeNames.put("subjective", "主观题");
        
        boolean first = true;
        for (Map.Entry<String, Integer> entry : types.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            String typeName = typeNames.getOrDefault(entry.getKey(), entry.getKey());
            sb.append(typeName).append(": ").append(entry.getValue()).append("道");
            first = false;
        }
        sb.append("}");
        return sb.toString();
    }
}
