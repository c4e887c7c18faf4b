/*
 * Sends exam work to an external AI service over HTTP and stores what comes back, using
 * MyBatis-Plus mappers for questions, exam records, papers, user answers and file links. Question
 * generation resolves a file path, either given directly or looked up through active
 * collection_file rows, then posts a JSON body and parses the reply. Each returned question is
 * inserted with status pending. Grading skips the HTTP call for blank submissions; otherwise it
 * posts the answers, reads the snake_case reply field by field, backfills question types from the
 * request and then builds per-question feedback text. Record grading wraps that in one transaction
 * that updates the ExamRecord and inserts one UserAnswer per result, while paper generation draws
 * random active or approved questions per type and sums their scores. All HTTP calls share the one
 * RestTemplate and ObjectMapper held in the fields.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import top.tqx.demo_1.config.AiApiConfig;
import top.tqx.demo_1.dto.ExamGenerateRequest;
import top.tqx.demo_1.dto.ExamGenerateResponse;
import top.tqx.demo_1.dto.ExamGradeRequest;
import top.tqx.demo_1.dto.ExamGradeResponse;
import top.tqx.demo_1.dto.ExamPaperGenerateRequest;
import top.tqx.demo_1.dto.ExamPaperGenerateResponse;
import top.tqx.demo_1.dto.ExamRecordResponse;
import top.tqx.demo_1.dto.ExamSaveRequest;
import top.tqx.demo_1.entity.CollectionFile;
import top.tqx.demo_1.entity.ExamPaper;
import top.tqx.demo_1.entity.ExamRecord;
import top.tqx.demo_1.entity.File;
import top.tqx.demo_1.entity.Question;
import top.tqx.demo_1.entity.UserAnswer;
import top.tqx.demo_1.mapper.CollectionFileMapper;
import top.tqx.demo_1.mapper.ExamPaperMapper;
import top.tqx.demo_1.mapper.ExamRecordMapper;
import top.tqx.demo_1.mapper.FileMapper;
import top.tqx.demo_1.mapper.QuestionMapper;
import top.tqx.demo_1.mapper.UserAnswerMapper;
import top.tqx.demo_1.service.ExamService;

/**
 * 考试服务实现类
 * 通过 HTTP 调用 RAG 服务的考试接口生成题目和批改答案
 */
@Service
public class ExamServiceImpl implements ExamService {

    private static final Logger log = LoggerFactory.getLogger(ExamServiceImpl.class);

    /**
     * Built directly with default settings rather than injected; every outbound call goes through
     * postJsonRequest, which uses this single instance.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Shared by request serialization, tree parsing of replies, and the treeToValue and
     * valueToTree conversions between entity JSON columns and DTOs.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Supplies the exam endpoint paths through getExam() and turns a path into a full URL through
     * getFullUrl; generateQuestions and gradeAnswers build their URLs from it on each call.
     */
    @Autowired
    private AiApiConfig aiApiConfig;

    /**
     * Used for inserting generated questions, reading question content and scores while grading,
     * looking up maximum scores for blank papers and drawing random questions for papers.
     */
    @Autowired
    private QuestionMapper questionMapper;
    
    @Autowired
    private ExamRecordMapper examRecordMapper;
    
    @Autowired
    private ExamPaperMapper examPaperMapper;
    
    /**
     * Inserts one row per graded answer; duplicate-key failures from it are turned into a
     * repeat-submission error in saveUserAnswersForExam.
     */
    @Autowired
    private UserAnswerMapper userAnswerMapper;
    
    // 注入 CollectionFileMapper 用于通过 fileId 查询 filePath
    @Autowired
    private CollectionFileMapper collectionFileMapper;

    /**
     * Read by id to check a file's existence and deleted status, and to fill in source file names
     * on paper questions.
     */
    @Autowired
    private FileMapper fileMapper;

    /**
     * 通过 fileId 查询 filePath
     * @param fileId 文件ID
     * @return filePath，格式为 "collection_name/doc_name"
     */
    private String findFilePathByFileId(Long fileId) {
        // A null id returns at once without querying, so callers get null just as if no link row
        // existed.
        if (fileId == null) {
            return null;
        }

        // 查询 collection_file 表，找到与 fileId 对应的记录
        List<CollectionFile> collectionFiles = collectionFileMapper.selectList(
            new LambdaQueryWrapper<CollectionFile>()
                .eq(CollectionFile::getFileId, fileId)
                .eq(CollectionFile::getStatus, 1)  // 只查询有效状态的记录
        );

        // Only rows with status 1 are matched; when several qualify, the first one in the returned
        // list is used and the query sets no ordering.
        if (!collectionFiles.isEmpty()) {
            CollectionFile cf = collectionFiles.get(0);
            // 构建 filePath: collectionName/docName
            return cf.getCollectionName() + "/" + cf.getDocName();
        }

        // No active link leaves the caller with a null path, which generateQuestions still sends
        // as file_path.
        return null;
    }

    /**
     * 生成题目
     * 
     * 支持两种模式：
     * 1. 指定题型模式（generate 接口）：当 questionTypes 参数存在时调用
     * 2. 智能生成模式（generateSmart 接口）：当 questionTypes 参数为 null 时调用，AI自动判断题型
     * 
     * 请求体参数：
     * - file_path: 文件路径
     * - collection: 集合名
     * - difficulty: 难度级别
     * - question_types: 题型列表（仅指定题型模式）
     * - exclude_stems: 排除的题干列表（可选）
     * 
     * 生成成功的题目会保存到数据库
     */
    @Override
    public ExamGenerateResponse generateQuestions(ExamGenerateRequest request) throws IOException {
        // 根据 questionTypes 是否为 null 判断使用哪个API
        boolean useSmartApi = (request.getQuestionTypes() == null);
        // Only a null list selects the smart endpoint; an empty list is not null, so it goes to
        // the specified-type endpoint with question_types set to [].
        String url = useSmartApi
                ? aiApiConfig.getFullUrl(aiApiConfig.getExam().getGenerateSmart())
                : aiApiConfig.getFullUrl(aiApiConfig.getExam().getGenerate());
        
        // 未提供 filePath 时通过 fileId 查询
        String filePath = request.getFilePath();
        // A non-empty filePath in the request always wins; the fileId lookup runs only when the
        // path is null or empty, and it can still yield null.
        if ((filePath == null || filePath.isEmpty()) && request.getFileId() != null) {
            filePath = findFilePathByFileId(request.getFileId());
            log.info("通过 fileId 查询到 filePath: {}", filePath);
        }

        log.info("开始生成题目");
        log.info("请求参数: requestId={}, fileId={}, filePath={}, questionTypes={}, difficulty={}",
                request.getRequestId(), request.getFileId(), filePath, request.getQuestionTypes(), request.getDifficulty());
        log.info("使用API: {}", useSmartApi ? "智能生成" : "指定题型");
        log.info("请求URL: {}", url);

        // Every failure inside, including the IOException from postJsonRequest and parse errors,
        // is logged and rethrown as an IOException whose message is prefixed once more.
        try {
            // 构建HTTP请求
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            // 根据API类型构建不同的请求体
            Map<String, Object> aiRequest = new HashMap<>();

            // 两个接口都包含 file_path 参数
            aiRequest.put("file_path", filePath);

            // 从 filePath 提取 collection 名称（格式：collection_name/doc_name）
            String collection = null;
            // The collection is the text before the first slash: "kb1/a.docx" gives "kb1"; a path
            // with no slash, or a null path, leaves it null.
            if (filePath != null && filePath.contains("/")) {
                collection = filePath.substring(0, filePath.indexOf("/"));
            }

            // A non-empty collectionName from the request replaces the derived value, and this
            // final value is also what saveQuestionsToDatabase stores as the knowledge-base path.
            if (request.getCollectionName() != null && !request.getCollectionName().isEmpty()) {
                collection = request.getCollectionName();
            }

            // The key is added even when the value is null, and the default ObjectMapper writes it
            // as a JSON null rather than leaving it out.
            aiRequest.put("collection", collection);
            // 智能生成和指定题型模式都需要 difficulty 参数
            aiRequest.put("difficulty", request.getDifficulty());

            // Smart-mode bodies carry no question_types key at all, which is what separates the
            // two request shapes apart from the URL.
            if (request.getQuestionTypes() != null) {
                // 指定题型模式：需要 question_types 参数
                aiRequest.put("question_types", request.getQuestionTypes());
            }

            // 添加排除题目列表
            if (request.getExcludeStems() != null && !request.getExcludeStems().isEmpty()) {
                // The key is only sent for a non-empty list, so null and [] both produce a body
                // without exclude_stems.
                aiRequest.put("exclude_stems", request.getExcludeStems());
                log.info("发送 exclude_stems 到AI服务，共 {} 条", request.getExcludeStems().size());
            }

            // The body is serialized once and reused for the log line and the POST; the 120000
            // passed below is the timeout argument of postJsonRequest.
            String requestBody = objectMapper.writeValueAsString(aiRequest);
            log.info("发送给AI服务的请求体: {}", requestBody);

            // 发送POST请求
            String jsonResponse = postJsonRequest(url, requestBody, 120000);

            log.info("RAG服务响应: {}", jsonResponse);

            // 解析响应
            ExamGenerateResponse response = parseExamGenerateResponse(jsonResponse);

            // Counting falls back to 0 when the parsed reply has no question list, so the log
            // never dereferences null.
            log.info("RAG服务题目生成完成: success={}, questions count={}",
                response.getSuccess(), response.getQuestions() != null ? response.getQuestions().size() : 0);
            
            // 保存生成的题目到数据库
            if (Boolean.TRUE.equals(response.getSuccess()) && response.getQuestions() != null && !response.getQuestions().isEmpty()) {
                // Saving needs success to be exactly TRUE; a null success counts as failure and
                // skips the insert step even when questions are present.
                log.info("开始保存 {} 道题目到数据库", response.getQuestions().size());
                // Rows are tagged with the request's fileId, not the resolved path; questions that
                // fail to insert are skipped inside, so savedCount can be lower than the list
                // size.
                int savedCount = saveQuestionsToDatabase(response.getQuestions(), request.getFileId(),
                        collection, response.getSourceChunksUsed(), request.getQuestionScores());
                log.info("成功保存 {} 道题目到数据库", savedCount);
            } else {
                log.warn("未生成任何题目，无需保存");
            }

            // The reply is returned as parsed, whatever the number of questions actually stored.
            return response;

        } catch (Exception e) {
            // Logged with the stack trace here before wrapping, so the same failure may be logged
            // again by postJsonRequest.
            log.error("生成题目失败: {}", e.getMessage(), e);
            throw new IOException("生成题目失败: " + e.getMessage(), e);
        }
    }

    /**
     * 根据 fileId 准备生成题目的参数
     *
     * 未能从请求中确定文件时使用默认值：
     * - collectionName: test1
     * - filePath: test1/1.docx
     * - documentName: 1.docx
     *
     * @param request 请求参数，包含 fileId 或 filePath
     * @return 处理结果，包含文件匹配状态和AI请求参数
     */
    @Override
    public Map<String, Object> generateQuestionsWithFileId(ExamGenerateRequest request) {
        log.info("generateQuestionsWithFileId 开始");
        log.info("请求参数: fileId={}, filePath={}, questionTypes={}",
                request.getFileId(), request.getFilePath(), request.getQuestionTypes());

        // Every return path, including failures, leaves requestId, fileId, success, message and
        // fileMatchStatus in this map, so callers can always read these keys.
        Map<String, Object> result = new HashMap<>();
        result.put("requestId", request.getRequestId());
        result.put("fileId", request.getFileId());

        try {
            // Starting values only: the fileId branch replaces all three, and a request with only
            // filePath "x/y.docx" and no collectionName ends up with this collectionName and
            // "x/y.docx" as both path and document name.
            String collectionName = "test1";
            String filePath = "test1/1.docx";
            String documentName = "1.docx";

            // fileId is checked first; filePath is only used alone when fileId is null, and both
            // null leads to PARAM_MISSING.
            if (request.getFileId() != null) {
                log.info("根据 fileId 查询文件信息: fileId={}", request.getFileId());

                // 查询文件是否存在
                File file = fileMapper.selectById(request.getFileId());
                // Each failure kind gets its own fileMatchStatus code and returns early, so later
                // lookups never run for a missing or deleted file.
                if (file == null) {
                    log.error("文件不存在: fileId={}", request.getFileId());
                    result.put("fileMatchStatus", "FILE_NOT_FOUND");
                    result.put("success", false);
                    result.put("message", "文件不存在: fileId=" + request.getFileId());
                    return result;
                }

                // 检查文件是否已被删除
                if (file.getStatus() != null && file.getStatus() == 0) {
                    // Status 0 is treated as deleted; a null status passes this check and the flow
                    // moves on to the link lookup.
                    log.error("文件已被删除: fileId={}, fileName={}", request.getFileId(), file.getFileName());
                    result.put("fileMatchStatus", "FILE_DELETED");
                    result.put("success", false);
                    result.put("message", "文件已被删除: fileId=" + request.getFileId());
                    return result;
                }

                // 从 collection_file 表根据 fileId 精确查询
                List<CollectionFile> collectionFiles = collectionFileMapper.selectList(
                    new LambdaQueryWrapper<CollectionFile>()
                        .eq(CollectionFile::getFileId, request.getFileId())
                        .eq(CollectionFile::getStatus, 1)
                );

                // A file without any status-1 collection_file row is reported as NOT_VECTORIZED
                // instead of falling back to the starting values.
                if (collectionFiles.isEmpty()) {
                    log.error("未在 collection_file 表中找到 fileId={} 的有效记录，文件可能未完成向量化", request.getFileId());
                    result.put("fileMatchStatus", "NOT_VECTORIZED");
                    result.put("success", false);
                    result.put("message", "文件未完成向量化处理，请先上传并等待向量化完成: fileId=" + request.getFileId());
                    return result;
                }

                // 使用查询到的信息
                CollectionFile cf = collectionFiles.get(0);
                // The first active link row supplies the collection and document name, which is
                // the same pick findFilePathByFileId makes.
                collectionName = cf.getCollectionName();
                // The path is rebuilt as collection/docName, e.g. collection "kb1" and doc
                // "a.docx" give "kb1/a.docx".
                filePath = collectionName + "/" + cf.getDocName();
                documentName = cf.getDocName();

                log.info("查询到文件信息: collectionName={}, filePath={}, documentName={}",
                        collectionName, filePath, documentName);

                // 如果请求中指定了 collectionName 和 filePath/documentName，优先使用请求中的
                if (request.getCollectionName() != null) {
                    // Only null is tested here, so an empty collectionName in the request still
                    // replaces the looked-up one, unlike generateQuestions which also ignores
                    // empty values.
                    collectionName = request.getCollectionName();
                }
                if (request.getFilePath() != null) {
                    filePath = request.getFilePath();
                    // When the request supplies filePath, documentName becomes that full path
                    // rather than just the document name.
                    documentName = request.getFilePath();
                }

                // 更新请求对象
                request.setCollection(collectionName);
                // Writes the resolved values back onto the caller's request object, so the same
                // instance carries them after this method returns; collection here is a separate
                // property from collectionName.
                request.setFilePath(filePath);

            } else if (request.getFilePath() != null) {
                log.info("直接使用 filePath: {}", request.getFilePath());
                // In this branch filePath is taken as given and never checked against the file or
                // link tables.
                filePath = request.getFilePath();
                if (request.getCollectionName() != null) {
                    collectionName = request.getCollectionName();
                }
                // With no link row to read, the whole path doubles as the document name.
                documentName = filePath;
                // Only the collection is written back; the request already holds this filePath.
                request.setCollection(collectionName);
            } else {
                // Reached only when both fileId and filePath are null.
                result.put("fileMatchStatus", "PARAM_MISSING");
                result.put("success", false);
                result.put("message", "file_id 或 file_path 不能同时为空");
                return result;
            }

            // 记录文件匹配结果
            result.put("fileMatchStatus", "success");
            // The matched values are reported after any overrides from the request, so they show
            // what will actually be used.
            result.put("matchedCollection", collectionName);
            result.put("matchedFilePath", filePath);
            result.put("matchedDocumentName", documentName);

            // 根据 questionTypes 判断使用哪个API
            boolean useSmartApi = (request.getQuestionTypes() == null);
            // The same null-versus-present rule as generateQuestions picks the endpoint, but only
            // the configured path is returned, not a full URL from getFullUrl.
            String apiPath = useSmartApi
                    ? aiApiConfig.getExam().getGenerateSmart()
                    : aiApiConfig.getExam().getGenerate();

            log.info("使用API: {}, API路径: {}", useSmartApi ? "智能生成" : "指定题型", apiPath);

            // 构建生成参数
            Map<String, Object> generateParams = new HashMap<>();
            // Unlike the body built in generateQuestions, these parameters carry no collection
            // key.
            generateParams.put("file_path", filePath);
            generateParams.put("difficulty", request.getDifficulty());

            if (request.getQuestionTypes() != null) {
                generateParams.put("question_types", request.getQuestionTypes());
            }

            // 添加排除题目列表
            if (request.getExcludeStems() != null && !request.getExcludeStems().isEmpty()) {
                generateParams.put("exclude_stems", request.getExcludeStems());
                log.info("已添加 exclude_stems 参数，共 {} 条", request.getExcludeStems().size());
            }

            // 返回成功状态
            result.put("aiRequestParams", generateParams);
            result.put("aiApiPath", apiPath);
            // No HTTP call happens here; success only means the file was matched and the
            // parameters were assembled.
            result.put("success", true);
            result.put("message", "参数准备完成，等待异步处理");

            return result;

        } catch (Exception e) {
            // Exceptions are turned into an INTERNAL_ERROR result instead of being thrown, so this
            // method always returns a map.
            log.error("generateQuestionsWithFileId 异常: {}", e.getMessage(), e);
            result.put("fileMatchStatus", "INTERNAL_ERROR");
            result.put("success", false);
            result.put("message", "处理失败: " + e.getMessage());
            return result;
        }
    }

    /**
     * 批改考试（不关联用户ID和试卷ID）
     * 调用 gradeAnswers(ExamGradeRequest, Long, String, String, String) 实现
     */
    @Override
    public ExamGradeResponse gradeAnswers(ExamGradeRequest request) throws IOException {
        // All extra context is null, so only the request itself reaches the AI call.
        return gradeAnswers(request, null, null, null, null);
    }

    /**
     * 批改考试（关联用户ID和试卷ID，不记录会话ID）
     * 调用 gradeAnswers(ExamGradeRequest, Long, String, String, String) 实现
     */
    @Override
    public ExamGradeResponse gradeAnswers(ExamGradeRequest request, Long userId, String paperId) throws IOException {
        // Session id and answer type are null; userId and paperId are only used for logging
        // downstream.
        return gradeAnswers(request, userId, paperId, null, null);
    }

    /**
     * 批改考试 - 完整版本
     * 
     * 空白试卷直接返回0分，其余请求调用AI服务批改
     * userId、paperId、sessionId 和 answerType 仅用于日志
     */
    @Override
    public ExamGradeResponse gradeAnswers(ExamGradeRequest request, Long userId, String paperId, String sessionId, String answerType) throws IOException {
        // The URL is built before the blank check, but blank submissions return without using it.
        String url = aiApiConfig.getFullUrl(aiApiConfig.getExam().getGrade());

        // 入参日志
        log.info("Service层：开始批改题目");
        log.info("Service层参数详情:");
        log.info("  - userId: {}", userId);
        log.info("  - paperId: {}", paperId);
        log.info("  - sessionId: {}", sessionId);
        log.info("  - answerType: {}", answerType);
        log.info("  - 答案数量: {}", request.getAnswers() != null ? request.getAnswers().size() : 0);
        log.info("  - AI服务地址: {}", url);
        
        // 检测空白试卷（所有答案都为空）
        boolean isBlankSubmission = (request.getAnswers() == null || request.getAnswers().isEmpty());
        // A paper is blank only if every item is null, a whitespace-only string or an empty list:
        // ["", [], null] is blank, while a single "A" or any non-string, non-list value makes it
        // non-blank.
        if (!isBlankSubmission) {
            isBlankSubmission = request.getAnswers().stream()
                    .allMatch(item -> item.getStudentAnswer() == null ||
                                     (item.getStudentAnswer() instanceof String && ((String) item.getStudentAnswer()).trim().isEmpty()) ||
                                     (item.getStudentAnswer() instanceof List && ((List<?>) item.getStudentAnswer()).isEmpty()));
        }
        
        if (isBlankSubmission) {
            log.info("检测到空白试卷，跳过AI批改，直接返回0分");
            // 返回一个空的成功响应，所有分数为0
            ExamGradeResponse response = new ExamGradeResponse();
            // This blank result carries an empty result list and zero maximum score, unlike
            // createBlankGradeResponse, which lists every question with its full score.
            response.setSuccess(true);
            response.setTotalScore(java.math.BigDecimal.ZERO);
            response.setTotalMaxScore(java.math.BigDecimal.ZERO);
            response.setScoreRate(java.math.BigDecimal.ZERO);
            response.setResults(new ArrayList<>());
            return response;
        }
        
        // The outer catch also catches the RuntimeException thrown by the inner catch, so failures
        // leave this method as a RuntimeException wrapped twice, with both message prefixes.
        try {
            // 构建HTTP请求
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            log.info("Service层：准备发送请求到AI服务");
            log.info("请求体内容: {}", objectMapper.writeValueAsString(request));
            log.info("请求超时时间: 60000ms (60秒)");

            // 发送POST请求
            try {
                // The request DTO is serialized again here, separately from the copy written to
                // the log above.
                String jsonResponse = postJsonRequest(url, objectMapper.writeValueAsString(request), 60000);

                // 响应字段为下划线格式，所以使用自定义解析方法
                log.info("Service层：收到AI服务响应");
                log.info("响应原始内容: {}", jsonResponse);
                
                // 处理响应为空的情况
                if (jsonResponse == null || jsonResponse.trim().isEmpty()) {
                    // postJsonRequest already rejects a null body; this also rejects a reply that
                    // is only whitespace.
                    log.error("AI服务返回空响应");
                    throw new RuntimeException("AI服务返回空响应");
                }

                // 解析响应内容 - 处理嵌套结构 {"code":200,"message":"success","data":{...}}
                com.fasterxml.jackson.databind.JsonNode rootNode = objectMapper.readTree(jsonResponse);
                com.fasterxml.jackson.databind.JsonNode dataNode;

                // Replies wrapped as {"code":..,"data":{..}} are unwrapped; otherwise the root
                // itself is read as the data, so both shapes parse the same way below.
                if (rootNode.has("data")) {
                    dataNode = rootNode.get("data");
                } else {
                    dataNode = rootNode;
                }

                // 使用自定义解析方法，但跳过 processGradeResults（稍后统一处理）
                ExamGradeResponse response = parseExamGradeResponseBasic(dataNode);
                
                // 将请求中的 question_type 回传到响应中，用于保存 user_answer 表
                if (response.getResults() != null && request.getAnswers() != null) {
                    // Results and answers are paired by position, assuming the AI keeps the
                    // request order; the loop stops at the shorter list, e.g. 3 results and 2
                    // answers backfill only the first two.
                    for (int i = 0; i < response.getResults().size() && i < request.getAnswers().size(); i++) {
                        ExamGradeResponse.GradeResult result = response.getResults().get(i);
                        ExamGradeRequest.AnswerItem answerItem = request.getAnswers().get(i);
                        // The request's type is used only when the AI left question_type out; an
                        // AI-given type is kept. This must run before processGradeResults, which
                        // picks the feedback format by type.
                        if (result.getQuestionType() == null && answerItem.getQuestionType() != null) {
                            result.setQuestionType(answerItem.getQuestionType());
                            log.info("从请求中补全 question_type: {}", answerItem.getQuestionType());
                        }
                    }
                }
                
                // 统一处理批改结果（解析 details 结构）
                processGradeResults(response, dataNode);

                log.info("Service层：AI服务批改完成");
                log.info("批改结果: success={}, totalScore={}, totalMaxScore={}, scoreRate={}",
                        response.getSuccess(), response.getTotalScore(), response.getTotalMaxScore(), response.getScoreRate());

                if (response.getResults() != null) {
                    log.info("各题目批改结果:");
                    for (int i = 0; i < response.getResults().size(); i++) {
                        ExamGradeResponse.GradeResult result = response.getResults().get(i);
                        // correct is preferred over is_correct when both are present, the same
                        // rule used when saving and when building answer details.
                        Boolean correctFlag = result.getCorrect() != null ? result.getCorrect() : result.getIsCorrect();
                        log.info("  题目{}({}): correct={}, score={}/{}, feedback={}",
                                i+1, result.getQuestionId(), correctFlag,
                                result.getScore(), result.getMaxScore(), result.getFeedback());
                    }
                }

                return response;

            } catch (Exception e) {
                // HTTP请求或响应解析失败
                log.error("Service层：调用AI服务失败");
                log.error("错误类型: {}", e.getClass().getName());
                log.error("错误信息: {}", e.getMessage());
                log.error("错误详情:");
                
                // Extra hints are logged only when the caught exception itself is one of these
                // types; other types get the generic log lines alone.
                if (e instanceof java.net.SocketTimeoutException) {
                    log.error("  可能原因: AI服务连接超时");
                    log.error("  建议: 检查AI服务是否正常运行，或增加超时时间");
                } else if (e instanceof java.net.ConnectException) {
                    log.error("  可能原因: 无法连接到AI服务");
                    log.error("  建议: 检查AI服务地址和端口是否正确");
                } else if (e instanceof com.fasterxml.jackson.core.JsonProcessingException) {
                    log.error("  可能原因: AI服务响应格式错误");
                    log.error("  建议: 检查AI服务返回的JSON格式");
                }
                
                log.error("错误堆栈: ", e);
                
                // Rethrown with the original as cause, then wrapped again by the outer catch.
                throw new RuntimeException("调用AI服务失败: " + e.getMessage(), e);
            }

        } catch (Exception e) {
            log.error("Service层：批改题目发生未知异常");
            log.error("错误类型: {}", e.getClass().getName());
            log.error("错误信息: {}", e.getMessage());
            log.error("详细堆栈: ", e);
            throw new RuntimeException("Service层批改题目失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 根据考试记录ID批改考试
     * 
     * @param recordId 考试记录ID
     * @param request 考试保存请求（包含答案）
     * @param userId 用户ID
     * @param answerType 答案类型
     * @return 批改结果
     */
    @Override
    @org.springframework.transaction.annotation.Transactional(rollbackFor = Exception.class)
    public ExamRecordResponse gradeAnswersForRecord(String recordId, ExamSaveRequest request, Long userId, String answerType) {
        // The @Transactional above rolls back the record update and every inserted answer if
        // anything after them throws, such as a duplicate answer.
        log.info("gradeAnswersForRecord 开始");
        log.info("请求参数: recordId={}, userId={}, answerType={}, answers count={}", 
                recordId, userId, answerType, request.getAnswers() != null ? request.getAnswers().size() : 0);
        
        // 1. 查询考试记录
        ExamRecord examRecord = examRecordMapper.selectOne(
                new LambdaQueryWrapper<ExamRecord>()
                        .eq(ExamRecord::getRecordId, recordId)
        );
        
        // A missing record stops the flow before any grading or writes.
        if (examRecord == null) {
            log.error("找不到考试记录: recordId={}", recordId);
            throw new RuntimeException("考试记录不存在");
        }
        
        // 2. 查询试卷信息
        ExamPaper examPaper = examPaperMapper.selectOne(
                new LambdaQueryWrapper<ExamPaper>()
                        .eq(ExamPaper::getPaperId, examRecord.getPaperId())
        );
        
        // The paper is only needed for its title in the response, but its absence still aborts
        // grading.
        if (examPaper == null) {
            log.error("找不到试卷: paperId={}", examRecord.getPaperId());
            throw new RuntimeException("试卷不存在");
        }
        
        // 3. 转换请求格式（前端格式转Service层格式）
        ExamGradeRequest gradeRequest = new ExamGradeRequest();
        // The grading request takes its paperId from the stored record, not from the caller.
        gradeRequest.setRecordId(recordId);
        gradeRequest.setPaperId(examRecord.getPaperId());
        gradeRequest.setAnswerType(answerType);
        
        List<ExamGradeRequest.AnswerItem> answerItems = new ArrayList<>();
        // 检测空试卷提交
        boolean isBlankSubmission = (request.getAnswers() == null || request.getAnswers().isEmpty());
        if (!isBlankSubmission) {
            // The same blank rule as gradeAnswers, applied to the save-request items' answer
            // field.
            isBlankSubmission = request.getAnswers().stream()
                    .allMatch(item -> item.getAnswer() == null ||
                                     (item.getAnswer() instanceof String && ((String) item.getAnswer()).trim().isEmpty()) ||
                                     (item.getAnswer() instanceof List && ((List<?>) item.getAnswer()).isEmpty()));
        }
        log.info("检测到空试卷提交: isBlankSubmission={}", isBlankSubmission);
        
        // Non-blank papers cost one question lookup per answer to attach content and maximum score
        // for the AI.
        if (!isBlankSubmission) {
            // 有答案，需要获取题目内容
            for (ExamSaveRequest.AnswerItem saveItem : request.getAnswers()) {
                ExamGradeRequest.AnswerItem gradeItem = new ExamGradeRequest.AnswerItem();
                gradeItem.setQuestionId(saveItem.getQuestionId());
                gradeItem.setQuestionType(saveItem.getQuestionType());
                gradeItem.setStudentAnswer(saveItem.getAnswer());
                
                // 从数据库获取题目内容
                Question question = questionMapper.selectOne(
                        new LambdaQueryWrapper<Question>()
                                .eq(Question::getQuestionId, saveItem.getQuestionId())
                );
                
                // The stored JSON content is converted to QuestionContent; if conversion fails,
                // only a warning is logged and the empty default below takes over.
                if (question != null && question.getContent() != null) {
                    // 将 JsonNode 转换为 QuestionContent（Service层需要的格式）
                    try {
                        ExamGradeRequest.QuestionContent questionContent = 
                                objectMapper.treeToValue(question.getContent(), ExamGradeRequest.QuestionContent.class);
                        gradeItem.setContent(questionContent);
                    } catch (Exception e) {
                        log.warn("转换题目内容失败", e);
                    }
                }
                
                if (question != null && question.getScore() != null) {
                    // The question's stored score becomes the maximum; a missing question or null
                    // score falls back to 5.
                    gradeItem.setMaxScore(question.getScore());
                } else {
                    gradeItem.setMaxScore(new java.math.BigDecimal(5));
                }
                
                // 确保 content 不为 null
                if (gradeItem.getContent() == null) {
                    // Each answer sent for grading has non-null content, with an empty stem and
                    // answer when nothing usable was found.
                    ExamGradeRequest.QuestionContent emptyContent = new ExamGradeRequest.QuestionContent();
                    emptyContent.setStem("");
                    emptyContent.setAnswer("");
                    gradeItem.setContent(emptyContent);
                    log.warn("题目内容为空，已设置默认值: questionId={}", saveItem.getQuestionId());
                }
                
                answerItems.add(gradeItem);
            }
        } else if (request.getAnswers() != null) {
            // 空试卷：只转换答案格式，不查询题目内容
            for (ExamSaveRequest.AnswerItem saveItem : request.getAnswers()) {
                // Blank papers still get converted items, because saveUserAnswersForExam later
                // reads their types and answers by position.
                ExamGradeRequest.AnswerItem gradeItem = new ExamGradeRequest.AnswerItem();
                gradeItem.setQuestionId(saveItem.getQuestionId());
                gradeItem.setQuestionType(saveItem.getQuestionType());
                gradeItem.setStudentAnswer(saveItem.getAnswer());
                answerItems.add(gradeItem);
            }
        }
        gradeRequest.setAnswers(answerItems);
        
        // 4. 调用批改方法
        ExamGradeResponse gradeResponse;
        // Blank papers never reach the AI; their result lists one zero-score entry per submitted
        // answer.
        if (isBlankSubmission) {
            // 空试卷：直接返回0分，不调用AI
            log.info("检测到空白试卷，跳过AI批改，直接返回0分");
            gradeResponse = createBlankGradeResponse(request.getAnswers());
        } else {
            try {
                // The record's paperId is passed for logging and the session id is null; failures
                // from gradeAnswers arrive as RuntimeException, not as the IOException caught
                // here.
                gradeResponse = gradeAnswers(gradeRequest, userId, examRecord.getPaperId(), null, answerType);
            } catch (IOException e) {
                log.error("调用AI服务失败: {}", e.getMessage(), e);
                throw new RuntimeException("AI服务调用失败: " + e.getMessage(), e);
            }
        }
        
        // A reply with no success field leaves success null, which counts as failure here just
        // like false; the transaction then rolls back.
        if (!Boolean.TRUE.equals(gradeResponse.getSuccess())) {
            log.error("AI批改失败: {}", gradeResponse.getError());
            throw new RuntimeException("AI批改失败: " + gradeResponse.getError());
        }
        
        // 5. 更新考试记录状态
        examRecord.setStatus("graded");
        // The record's total comes straight from the grading result, e.g. 0 for a blank paper.
        examRecord.setTotalScore(gradeResponse.getTotalScore());
        // Submit and graded times each call now() separately, so they can differ by a tiny amount.
        examRecord.setSubmitTime(LocalDateTime.now());
        examRecord.setGradedTime(LocalDateTime.now());
        // Uses startTime to measure seconds up to now; it stays null when the record has no start
        // time.
        examRecord.setTimeSpent(calculateTimeSpent(examRecord));
        examRecord.setUpdatedAt(LocalDateTime.now());
        // The record is updated before answers are inserted; a later duplicate-key failure rolls
        // this update back within the same transaction.
        examRecordMapper.updateById(examRecord);
        
        // 6. 保存用户答题记录（只有批改成功时才保存！），记在考试记录的用户名下
        saveUserAnswersForExam(gradeRequest, gradeResponse, examRecord.getUserId(), examRecord);
        
        // 7. 构建响应
        ExamRecordResponse response = new ExamRecordResponse();
        // The response reports the record's owner, not the userId argument, and the answerType
        // argument rather than the record's.
        response.setRecordId(recordId);
        response.setPaperId(examRecord.getPaperId());
        response.setUserId(examRecord.getUserId());
        response.setStatus("graded");
        response.setTotalScore(gradeResponse.getTotalScore());
        response.setPaperTitle(examPaper.getTitle());
        response.setAnswerType(answerType);
        
        // 构建答案详情
        response.setAnswers(getAnswerDetails(gradeResponse));
        
        // The per-question details are built from the grading results alone, so their order
        // matches the AI's result order.
        log.info("gradeAnswersForRecord 完成，总分: {}", gradeResponse.getTotalScore());
        return response;
    }
    
    /**
     * 计算考试用时（秒）
     */
    private Integer calculateTimeSpent(ExamRecord examRecord) {
        // Duration from start to now, cast to int seconds; fractions of a second are dropped.
        if (examRecord.getStartTime() != null) {
            java.time.Duration duration = java.time.Duration.between(examRecord.getStartTime(), LocalDateTime.now());
            return (int) duration.toSeconds();
        }
        return null;
    }
    
    /**
     * 保存用户答题记录（考试模式）
     * 重复提交时数据库抛出 DuplicateKeyException，转为异常提示
     */
    private void saveUserAnswersForExam(ExamGradeRequest request, ExamGradeResponse response, Long userId, ExamRecord examRecord) {
        // A fresh local mapper with default settings is used here instead of the shared field.
        ObjectMapper objectMapper = new ObjectMapper();
        List<ExamGradeResponse.GradeResult> results = response.getResults();
        // A null result list saves nothing; an empty list saves nothing and logs 0.
        if (results == null) return;
        
        for (int i = 0; i < results.size(); i++) {
            ExamGradeResponse.GradeResult result = results.get(i);
            // Answers are taken by position, so the request must hold at least as many answers as
            // there are results, or get(i) throws and the transaction rolls back.
            ExamGradeRequest.AnswerItem answerItem = request.getAnswers().get(i);
            
            UserAnswer userAnswer = new UserAnswer();
            // Receives the record owner's id from gradeAnswersForRecord.
            userAnswer.setUserId(userId);
            userAnswer.setQuestionId(result.getQuestionId());
            // 从 answerItem 中获取 questionType，而不是从 result 中
            userAnswer.setQuestionType(answerItem.getQuestionType());
            // The answer type comes from the stored record, not from the answerType passed into
            // gradeAnswersForRecord.
            userAnswer.setAnswerType(examRecord.getAnswerType());
            // 设置试卷ID
            userAnswer.setPaperId(examRecord.getPaperId());
            // 设置分数
            userAnswer.setScore(result.getScore());
            userAnswer.setMaxScore(result.getMaxScore());
            
            try {
                // The raw answer, whether a string, list or other value, is stored as a JSON tree;
                // a conversion failure only logs and leaves the field unset.
                com.fasterxml.jackson.databind.JsonNode answerNode = objectMapper.valueToTree(answerItem.getStudentAnswer());
                userAnswer.setUserAnswer(answerNode);
            } catch (Exception e) {
                log.warn("转换学生答案失败", e);
            }
            
            // 兼容处理：correct或isCorrect字段
            Boolean isCorrect = result.getCorrect() != null ? result.getCorrect() : result.getIsCorrect();
            // Stored as 1 only for an explicit true; null and false both become 0.
            userAnswer.setIsCorrect(Boolean.TRUE.equals(isCorrect) ? 1 : 0);
            userAnswer.setGradingType("ai");
            userAnswer.setFeedback(result.getFeedback());
            userAnswer.setCreatedAt(LocalDateTime.now());
            userAnswer.setUpdatedAt(LocalDateTime.now());
            
            // 如果重复提交，数据库会抛出 DuplicateKeyException
            try {
                // Each row is inserted separately; when one hits a duplicate key, the thrown
                // RuntimeException makes the transaction undo the earlier inserts and the record
                // update.
                userAnswerMapper.insert(userAnswer);
            } catch (org.springframework.dao.DuplicateKeyException e) {
                log.warn("检测到重复提交: userId={}, questionId={}, paperId={}",
                        userId, result.getQuestionId(), examRecord.getPaperId());
                throw new RuntimeException("不允许重复做题：您已完成此题的作答，请勿重复提交");
            }
        }
        
        log.info("保存了{}条考试答题记录", results.size());
    }
    
    /**
     * 获取答案详情
     */
    private List<ExamRecordResponse.AnswerDetail> getAnswerDetails(ExamGradeResponse response) {
        // A null result list gives an empty detail list rather than null.
        List<ExamRecordResponse.AnswerDetail> details = new ArrayList<>();
        
        if (response.getResults() == null) {
            return details;
        }
        
        for (ExamGradeResponse.GradeResult result : response.getResults()) {
            ExamRecordResponse.AnswerDetail detail = new ExamRecordResponse.AnswerDetail();
            detail.setQuestionId(result.getQuestionId());
            detail.setScore(result.getScore());
            // 处理 correct 和 is_correct 字段
            Boolean isCorrect = result.getCorrect() != null ? result.getCorrect() : result.getIsCorrect();
            // May be null when neither correctness field came back from the AI.
            detail.setIsCorrect(isCorrect);
            detail.setFeedback(result.getFeedback());
            details.add(detail);
        }
        
        return details;
    }
    
    /**
     * 生成试卷
     */
    @Override
    public ExamPaperGenerateResponse generatePaper(ExamPaperGenerateRequest request, Long userId, Long deptId, Integer userType) {
        ExamPaperGenerateResponse response = new ExamPaperGenerateResponse();
        // A new random UUID every call; this method does not write the paper to any table.
        response.setPaperId(java.util.UUID.randomUUID().toString());
        response.setPaperTitle("自动生成的试卷");
        response.setGeneratedAt(LocalDateTime.now());
        // Title and permission scope are fixed values, whatever the request holds.
        response.setPermissionScope("department");
        
        List<ExamPaperGenerateResponse.ExamPaperQuestion> allQuestions = new ArrayList<>();
        BigDecimal totalScore = BigDecimal.ZERO;
        Map<String, String> warnings = new HashMap<>();
        
        // 按题型抽取题目
        if (request.getSingleChoiceCount() != null && request.getSingleChoiceCount() > 0) {
            // A type is drawn only for a count above zero, and types are appended in a fixed
            // order: single choice, multiple choice, true/false, fill blank, subjective.
            QuestionSelectionResult result = selectQuestionsByType("single_choice", request.getSingleChoiceCount(), 
                    deptId, Boolean.TRUE.equals(request.getIncludePersonal()), request.getDifficulty(), request.getFileIds(), userType);
            allQuestions.addAll(result.getQuestions());
            // Warnings are keyed by the type code, so each type keeps at most one message.
            if (result.hasWarning) {
                warnings.put("single_choice", result.warning);
            }
        }
        
        if (request.getMultipleChoiceCount() != null && request.getMultipleChoiceCount() > 0) {
            QuestionSelectionResult result = selectQuestionsByType("multiple_choice", request.getMultipleChoiceCount(), 
                    deptId, Boolean.TRUE.equals(request.getIncludePersonal()), request.getDifficulty(), request.getFileIds(), userType);
            allQuestions.addAll(result.getQuestions());
            if (result.hasWarning) {
                warnings.put("multiple_choice", result.warning);
            }
        }
        
        if (request.getTrueFalseCount() != null && request.getTrueFalseCount() > 0) {
            QuestionSelectionResult result = selectQuestionsByType("true_false", request.getTrueFalseCount(), 
                    deptId, Boolean.TRUE.equals(request.getIncludePersonal()), request.getDifficulty(), request.getFileIds(), userType);
            allQuestions.addAll(result.getQuestions());
            if (result.hasWarning) {
                warnings.put("true_false", result.warning);
            }
        }
        
        if (request.getFillBlankCount() != null && request.getFillBlankCount() > 0) {
            QuestionSelectionResult result = selectQuestionsByType("fill_blank", request.getFillBlankCount(), 
                    deptId, Boolean.TRUE.equals(request.getIncludePersonal()), request.getDifficulty(), request.getFileIds(), userType);
            allQuestions.addAll(result.getQuestions());
            if (result.hasWarning) {
                warnings.put("fill_blank", result.warning);
            }
        }
        
        if (request.getSubjectiveCount() != null && request.getSubjectiveCount() > 0) {
            QuestionSelectionResult result = selectQuestionsByType("subjective", request.getSubjectiveCount(), 
                    deptId, Boolean.TRUE.equals(request.getIncludePersonal()), request.getDifficulty(), request.getFileIds(), userType);
            allQuestions.addAll(result.getQuestions());
            if (result.hasWarning) {
                warnings.put("subjective", result.warning);
            }
        }
        
        // 计算总分
        for (ExamPaperGenerateResponse.ExamPaperQuestion q : allQuestions) {
            // Every drawn question already has a score, defaulted to 5 in selectQuestionsByType,
            // so this sum covers all of them; e.g. scores 2, 2 and 5 give 9.
            if (q.getScore() != null) {
                totalScore = totalScore.add(q.getScore());
            }
        }
        
        response.setQuestions(allQuestions);
        response.setTotalScore(totalScore);
        response.setQuestionCount(allQuestions.size());
        // An empty warning map is reported as null.
        response.setWarnings(warnings.isEmpty() ? null : warnings);
        
        log.info("试卷生成完成: paperId={}, questionCount={}, totalScore={}", 
                response.getPaperId(), response.getQuestionCount(), response.getTotalScore());
        
        return response;
    }
    
    /**
     * 按题型选择题目
     */
    private QuestionSelectionResult selectQuestionsByType(
            String type, int count, Long deptId, boolean includePersonal, 
            Integer difficulty, List<Long> fileIds, Integer userType) {
        
        // The result always gets a list, empty when nothing was drawn or an error happened.
        QuestionSelectionResult result = new QuestionSelectionResult();
        List<ExamPaperGenerateResponse.ExamPaperQuestion> selectedQuestions = new ArrayList<>();
        
        try {
            // 构建查询条件
            LambdaQueryWrapper<Question> queryWrapper = new LambdaQueryWrapper<>();
            // Matches the stored type string exactly, so codes must use the same spelling as when
            // saved.
            queryWrapper.eq(Question::getQuestionType, type);
            
            // 难度过滤
            if (difficulty != null && difficulty > 0) {
                // A null or zero difficulty means no difficulty filter.
                queryWrapper.eq(Question::getDifficulty, difficulty);
            }
            
            // 文件过滤（document_id是字符串类型）
            if (fileIds != null && !fileIds.isEmpty()) {
                // 将fileIds转换为字符串列表进行查询
                List<String> validDocumentIds = fileIds.stream()
                    .filter(id -> id != null && id > 0)  // 过滤掉 null、0 和负数
                    .map(String::valueOf)
                    .collect(java.util.stream.Collectors.toList());
                // Ids are cleaned first, e.g. [3, null, 0, -1] becomes ["3"]; if none survive, no
                // file filter is added and every file's questions qualify.
                if (!validDocumentIds.isEmpty()) {
                    queryWrapper.in(Question::getDocumentId, validDocumentIds);
                }
            }
            
            // 只取有效状态的题目
            queryWrapper.in(Question::getStatus, "active", "approved");
            
            // 先查询总数检查是否足够
            long totalCount = questionMapper.selectCount(queryWrapper);
            // A shortage gives a warning and lowers the count, e.g. 10 wanted with 4 available
            // gives a warning and a count of 4.
            if (totalCount < count) {
                log.warn("题库中{}类型的题目数量不足，需要{}道，实际只有{}道", 
                        type, count, totalCount);
                result.hasWarning = true;
                result.warning = String.format("%s类型题目数量不足，仅有%d道（需要%d道）", 
                        getQuestionTypeName(type), totalCount, count);
                // Only shrinks the count; with 0 available, the draw below is skipped.
                count = (int) Math.min(count, totalCount);  // 使用实际数量
            }
            
            // 先随机排序，再限制数量（MySQL兼容写法）
            if (count > 0) {
                // Random order and the limit are appended as raw SQL after the built conditions;
                // the count is an int, so only digits are added.
                queryWrapper.last("ORDER BY RAND() LIMIT " + count);
                
                // 执行查询
                List<Question> questions = questionMapper.selectList(queryWrapper);
                
                // 转换为响应对象
                for (Question question : questions) {
                    ExamPaperGenerateResponse.ExamPaperQuestion paperQuestion = 
                            new ExamPaperGenerateResponse.ExamPaperQuestion();
                    paperQuestion.setQuestionId(question.getQuestionId());
                    paperQuestion.setQuestionType(question.getQuestionType());
                    paperQuestion.setContent(question.getContent());
                    // Questions without a score get 5, the same default used for grading maximums.
                    paperQuestion.setScore(question.getScore() != null ? question.getScore() : new BigDecimal(5));
                    paperQuestion.setDifficulty(question.getDifficulty());
                    // 设置溯源字段：document_name 为来源文件名，题目的 document_id 记录其文件ID
                    File file = question.getDocumentId() != null ? fileMapper.selectById(question.getDocumentId()) : null;
                    paperQuestion.setDocumentName(file != null ? file.getFileName() : null);
                    paperQuestion.setKnowledgeBasePath(question.getKnowledgeBasePath());
                    selectedQuestions.add(paperQuestion);
                }
                
                log.info("成功选择{}道{}类型题目", selectedQuestions.size(), type);
            }
            
        } catch (Exception e) {
            // Errors become a warning instead of failing the whole paper, and the questions
            // gathered so far are still returned.
            log.error("选择{}类型题目失败: {}", type, e.getMessage(), e);
            result.hasWarning = true;
            result.warning = "选择" + getQuestionTypeName(type) + "题目时发生错误";
        }
        
        result.setQuestions(selectedQuestions);
        return result;
    }
    
    /**
     * 获取题型中文名称
     */
    private String getQuestionTypeName(String type) {
        // Unknown codes are returned as given, so the warning text still shows something readable.
        switch (type) {
            case "single_choice": return "单选题";
            case "multiple_choice": return "多选题";
            case "true_false": return "判断题";
            case "fill_blank": return "填空题";
            case "subjective": return "主观题";
            default: return type;
        }
    }
    
    /**
     * 题目选择结果
     */
    private static class QuestionSelectionResult {
        /**
         * The outer class reads hasWarning and warning directly and uses the accessors only for
         * the list.
         */
        private List<ExamPaperGenerateResponse.ExamPaperQuestion> questions;
        private boolean hasWarning;
        private String warning;

        public List<ExamPaperGenerateResponse.ExamPaperQuestion> getQuestions() {
            return questions;
        }

        public void setQuestions(List<ExamPaperGenerateResponse.ExamPaperQuestion> questions) {
            this.questions = questions;
        }
    }

    /**
     * 发送HTTP POST请求（JSON格式）
     * timeout 参数当前未应用到请求上
     */
    private String postJsonRequest(String url, String jsonBody, int timeout) throws IOException {
        // Every call sends its body as application/json.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<String> entity = new HttpEntity<>(jsonBody, headers);
        
        try {
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            // A non-2xx status or a null body becomes an IOException; RestTemplate's default error
            // handler already throws for 4xx and 5xx before this check.
            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                return response.getBody();
            } else {
                throw new IOException("HTTP请求失败: " + response.getStatusCode());
            }
        } catch (Exception e) {
            // Everything thrown above, including the IOException from this method's own check, is
            // wrapped again, so messages carry both prefixes.
            log.error("POST请求失败: url={}, error={}", url, e.getMessage());
            throw new IOException("POST请求失败: " + e.getMessage(), e);
        }
    }

    /**
     * 解析生成题目响应
     */
    private ExamGenerateResponse parseExamGenerateResponse(String jsonResponse) throws IOException {
        try {
            // 解析包装响应
            JsonNode rootNode = objectMapper.readTree(jsonResponse);
            ExamGenerateResponse response;

            // Either way the full text, envelope included, is bound to ExamGenerateResponse.
            if (rootNode.has("data")) {
                // 有包装格式 {"code":200,"message":"...","data":{...}}
                response = objectMapper.readValue(jsonResponse, ExamGenerateResponse.class);
            } else {
                // 直接格式 {...}
                response = objectMapper.readValue(jsonResponse, ExamGenerateResponse.class);
            }

            return response;
        } catch (Exception e) {
            // Only the message is logged here; the cause is kept on the IOException for the
            // caller.
            log.error("解析生成题目响应失败: {}", e.getMessage());
            throw new IOException("解析生成题目响应失败: " + e.getMessage(), e);
        }
    }

    /**
     * 解析批改响应（基本版本，不包含 feedback 处理）
     */
    private ExamGradeResponse parseExamGradeResponseBasic(JsonNode dataNode) throws IOException {
        try {
            // 解析基本字段
            ExamGradeResponse response = new ExamGradeResponse();

            // Each field is set only when present, so a missing success stays null, which
            // gradeAnswersForRecord treats as failure.
            if (dataNode.has("success")) {
                response.setSuccess(dataNode.get("success").asBoolean());
            }
            if (dataNode.has("request_id")) {
                response.setRequestId(dataNode.get("request_id").asText());
            }
            if (dataNode.has("paper_id")) {
                response.setPaperId(dataNode.get("paper_id").asText());
            }
            if (dataNode.has("total_score")) {
                // decimalValue on a node that is not a number, e.g. the string "5", yields zero
                // instead of failing.
                response.setTotalScore(dataNode.get("total_score").decimalValue());
            }
            if (dataNode.has("total_max_score")) {
                response.setTotalMaxScore(dataNode.get("total_max_score").decimalValue());
            }
            if (dataNode.has("score_rate")) {
                response.setScoreRate(dataNode.get("score_rate").decimalValue());
            }

            // 解析 results
            if (dataNode.has("results") && dataNode.get("results").isArray()) {
                // A missing or non-array results field leaves results null, and
                // processGradeResults then returns at once.
                JsonNode resultsArray = dataNode.get("results");
                List<ExamGradeResponse.GradeResult> results = new ArrayList<>();

                log.info("开始解析 {} 道题", resultsArray.size());

                for (int i = 0; i < resultsArray.size(); i++) {
                    JsonNode resultNode = resultsArray.get(i);
                    ExamGradeResponse.GradeResult result = new ExamGradeResponse.GradeResult();

                    // 调试日志：检查原始节点内容
                    log.info("第 {} 题 resultNode 内容: {}", i+1, resultNode.toString());
                    // Logs the text value of each child node joined by commas; nested objects show
                    // up as empty text.
                    log.info("resultNode 字段: {}", java.util.stream.StreamSupport.stream(resultNode.spliterator(), false)
                        .map(n -> n.asText())
                        .collect(java.util.stream.Collectors.joining(", ")));
                    
                    // 基本字段
                    if (resultNode.has("question_id")) {
                        result.setQuestionId(resultNode.get("question_id").asText());
                        log.info("读取到 question_id: {}", result.getQuestionId());
                    }
                    if (resultNode.has("question_type")) {
                        result.setQuestionType(resultNode.get("question_type").asText());
                        log.info("读取到 question_type: {}", result.getQuestionType());
                    }
                    if (resultNode.has("score")) {
                        result.setScore(resultNode.get("score").decimalValue());
                    }
                    if (resultNode.has("max_score")) {
                        result.setMaxScore(resultNode.get("max_score").decimalValue());
                    }
                    if (resultNode.has("grading_status")) {
                        result.setGradingStatus(resultNode.get("grading_status").asText());
                        log.info("读取到 grading_status: {}", result.getGradingStatus());
                    }
                    if (resultNode.has("correct")) {
                        // correct and is_correct are stored separately; readers later prefer
                        // correct.
                        result.setCorrect(resultNode.get("correct").asBoolean());
                    }
                    if (resultNode.has("is_correct")) {
                        result.setIsCorrect(resultNode.get("is_correct").asBoolean());
                    }

                    // details结构化
                    if (resultNode.has("details")) {
                        JsonNode detailsNode = resultNode.get("details");
                        ExamGradeResponse.GradeResult.DetailInfo details = new ExamGradeResponse.GradeResult.DetailInfo();

                        if (detailsNode.has("correct")) {
                            details.setCorrect(detailsNode.get("correct").asBoolean());
                            // details.correct fills the top-level flag only when no top-level
                            // correct was given.
                            if (result.getCorrect() == null) {
                                result.setCorrect(details.getCorrect());
                            }
                        }
                        if (detailsNode.has("student_answer")) {
                            // Answers are kept as raw JSON nodes because they may be strings,
                            // arrays or other shapes.
                            details.setStudentAnswer(detailsNode.get("student_answer"));
                        }
                        if (detailsNode.has("correct_answer")) {
                            details.setCorrectAnswer(detailsNode.get("correct_answer"));
                        }
                        if (detailsNode.has("feedback")) {
                            details.setFeedback(detailsNode.get("feedback").asText());
                        }
                        if (detailsNode.has("total_blanks")) {
                            details.setTotalBlanks(detailsNode.get("total_blanks").asInt());
                        }
                        if (detailsNode.has("correct_blanks")) {
                            details.setCorrectBlanks(detailsNode.get("correct_blanks").asInt());
                        }
                        if (detailsNode.has("error")) {
                            details.setError(detailsNode.get("error").asText());
                        }
                        if (detailsNode.has("warnings")) {
                            // A warnings value that is not an array is ignored.
                            JsonNode warningsNode = detailsNode.get("warnings");
                            if (warningsNode.isArray()) {
                                List<String> warnings = new ArrayList<>();
                                for (int j = 0; j < warningsNode.size(); j++) {
                                    warnings.add(warningsNode.get(j).asText());
                                }
                                details.setWarnings(warnings);
                            }
                        }

                        result.setDetails(details);
                        log.info("已解析 details 结构");
                    }

                    results.add(result);
                }

                response.setResults(results);
            }

            return response;

        } catch (Exception e) {
            // Any parse failure is turned into an IOException, which gradeAnswers then wraps
            // further.
            log.error("解析批改响应失败: {}", e.getMessage(), e);
            throw new IOException("解析批改响应失败: " + e.getMessage(), e);
        }
    }

    /**
     * 处理批改结果，根据 question_type 生成各题的 feedback
     */
    private void processGradeResults(ExamGradeResponse response, JsonNode dataNode) {
        // Requires that dataNode is the same node the results were parsed from, since its results
        // array is indexed below in step with them.
        if (response.getResults() == null || response.getResults().isEmpty()) {
            return;
        }

        // Both lists come from the same array, so index i always points at the raw node for result
        // i.
        JsonNode resultsArray = dataNode.get("results");
        for (int i = 0; i < response.getResults().size(); i++) {
            ExamGradeResponse.GradeResult result = response.getResults().get(i);
            JsonNode resultNode = resultsArray.get(i);

            // 从details中提取详细信息，包括主观题增强字段
            StringBuilder feedbackBuilder = new StringBuilder();
            String questionType = result.getQuestionType();
            String gradingStatus = result.getGradingStatus();
            
            // Branches are tried in order: failed status, then details feedback, then subjective,
            // then fill-blank, then any other type; only the first match sets feedback.
            log.info("处理第 {} 题, 类型: {}, grading_status: {}", i+1, questionType, gradingStatus);
            
            // 解析 grading_status 判断状态
            if ("failed".equals(gradingStatus)) {
                // 评分失败，feedback 显示错误信息
                String errorMsg = "评分失败";
                // The parsed details error is preferred; the raw node is read only when the parsed
                // one is missing, and "评分失败" is the fallback.
                if (result.getDetails() != null && result.getDetails().getError() != null) {
                    errorMsg = result.getDetails().getError();
                } else if (resultNode.has("details") && resultNode.get("details").has("error")) {
                    errorMsg = resultNode.get("details").get("error").asText();
                }
                result.setFeedback("评分失败: " + errorMsg);
                log.warn("第 {} 题评分失败: {}", i+1, errorMsg);
            }
            // 优先从 details 中获取 feedback（对所有题型有效）
            else if (result.getDetails() != null && result.getDetails().getFeedback() != null) {
                // Any type whose details carried feedback ends here, so the subjective and
                // fill-blank formatting below runs only without it.
                result.setFeedback(result.getDetails().getFeedback());
                log.info("从 details 中获取 feedback，长度: {}", result.getFeedback().length());
            }
            // 主观题：解析 highlights 和 shortcomings
            else if ("subjective".equals(questionType) && resultNode.has("details")) {
                // Sections are added in a fixed order: highlights, overall feedback, scoring
                // breakdown, shortcomings.
                log.info("检测到主观题，手动解析 details");
                JsonNode detailsNode = resultNode.get("details");
                
                // 解析 highlights（亮点/优点）
                if (detailsNode.has("highlights")) {
                    feedbackBuilder.append("【亮点】\n");
                    JsonNode highlightsNode = detailsNode.get("highlights");
                    if (highlightsNode.isArray()) {
                        for (int j = 0; j < highlightsNode.size(); j++) {
                            // Items are numbered from 1, e.g. ["clear", "complete"] gives "1.
                            // clear" and "2. complete" on their own lines.
                            feedbackBuilder.append(j + 1).append(". ").append(highlightsNode.get(j).asText()).append("\n");
                        }
                    }
                }
                
                // 解析 overall_feedback（综合评价）
                if (detailsNode.has("overall_feedback")) {
                    feedbackBuilder.append("【综合评价】\n").append(detailsNode.get("overall_feedback").asText()).append("\n");
                }
                
                // 解析 scoring_breakdown（评分详情）
                if (detailsNode.has("scoring_breakdown")) {
                    feedbackBuilder.append("【评分详情】\n");
                    JsonNode breakdownsNode = detailsNode.get("scoring_breakdown");
                    if (breakdownsNode.isArray()) {
                        for (int j = 0; j < breakdownsNode.size(); j++) {
                            JsonNode breakdownNode = breakdownsNode.get(j);
                            String point = breakdownNode.has("point") ? breakdownNode.get("point").asText() : "";
                            // Missing weight or achieved values count as 0.0.
                            double weight = breakdownNode.has("weight") ? breakdownNode.get("weight").asDouble() : 0.0;
                            double achieved = breakdownNode.has("achieved") ? breakdownNode.get("achieved").asDouble() : 0.0;
                            String comment = breakdownNode.has("comment") ? breakdownNode.get("comment").asText() : "";
                            
                            // Fractions are shown as truncated percentages: weight 0.5 and
                            // achieved 0.667 give 50% and 66%.
                            feedbackBuilder.append("- ").append(point)
                                    .append(" (权重: ").append((int)(weight * 100)).append("%, 得分率: ")
                                    .append((int)(achieved * 100)).append("%)")
                                    .append("\n  评价: ").append(comment).append("\n");
                        }
                    }
                }
                
                // 解析 shortcomings（可改进之处）
                if (detailsNode.has("shortcomings")) {
                    feedbackBuilder.append("【可改进之处】\n");
                    JsonNode shortcomingsNode = detailsNode.get("shortcomings");
                    if (shortcomingsNode.isArray()) {
                        for (int j = 0; j < shortcomingsNode.size(); j++) {
                            feedbackBuilder.append(j + 1).append(". ").append(shortcomingsNode.get(j).asText()).append("\n");
                        }
                    }
                }
                
                // 设置 feedback 字段
                if (feedbackBuilder.length() > 0) {
                    // Feedback is replaced only when some section was found; trim drops the
                    // trailing newline.
                    result.setFeedback(feedbackBuilder.toString().trim());
                    log.info("主观题 feedback 已设置，长度: {}", result.getFeedback().length());
                }
            }
            // 填空题：设置 feedback 字段
            else if ("fill_blank".equals(questionType)) {
                // Fill-blank data is read from the raw result's top-level feedback and
                // correct_answers, not from details.
                log.info("检测到填空题");
                
                // 收集反馈信息
                if (resultNode.has("feedback")) {
                    feedbackBuilder.append(resultNode.get("feedback").asText()).append("\n");
                }
                
                // 收集正确答案（correct_answers 数组）
                if (resultNode.has("correct_answers")) {
                    JsonNode correctAnswersNode = resultNode.get("correct_answers");
                    if (correctAnswersNode.isArray()) {
                        feedbackBuilder.append("【正确答案】\n");
                        for (int j = 0; j < correctAnswersNode.size(); j++) {
                            // Each blank is listed by position, e.g. ["x", "y"] gives "第1空: x" and
                            // "第2空: y".
                            feedbackBuilder.append("第").append(j + 1).append("空: ").append(correctAnswersNode.get(j).asText()).append("\n");
                        }
                    }
                }
                
                // 设置 feedback 字段
                if (feedbackBuilder.length() > 0) {
                    result.setFeedback(feedbackBuilder.toString().trim());
                    log.info("填空题 feedback 已设置，长度: {}", result.getFeedback().length());
                }
            }
            // 其他题型
            else {
                // 处理 feedback 字段（非 details 情况）
                if (resultNode.has("feedback")) {
                    // For other types a top-level feedback replaces the current value; without
                    // one, feedback stays as it was.
                    result.setFeedback(resultNode.get("feedback").asText());
                }
            }
        }
    }

    /**
     * 将题目列表保存到数据库
     * 
     * @param questions 生成的题目列表
     * @param fileId 文件ID
     * @param collectionName 集合名称
     * @param sourceChunksUsed 使用的切片数量
     * @param questionScores 每种题型的分值配置
     * @return 成功保存的题目数量
     */
    private int saveQuestionsToDatabase(List<ExamGenerateRequest.Question> questions, Long fileId, 
                                        String collectionName, Integer sourceChunksUsed, Map<String, BigDecimal> questionScores) {
        // Counts only inserts that returned without throwing.
        int savedCount = 0;
        
        for (ExamGenerateRequest.Question q : questions) {
            try {
                Question question = new Question();
                // Each stored question gets a new random UUID rather than any id from the AI.
                question.setQuestionId(java.util.UUID.randomUUID().toString());
                question.setQuestionType(q.getQuestionType());
                // A missing difficulty defaults to 3, and intValue drops any fraction.
                question.setDifficulty(q.getDifficulty() != null ? q.getDifficulty().intValue() : 3);
                // 使用统一的 calculateScore 方法计算分数
                question.setScore(calculateScore(q.getQuestionType(), q.getScore(), questionScores));
                // Pending questions are left out of selectQuestionsByType, which only draws active
                // or approved ones.
                question.setStatus("pending"); // 默认待审核状态
                // The file id is stored as text, the same form selectQuestionsByType filters on.
                question.setDocumentId(fileId != null ? fileId.toString() : null);
                // Stores the stem, cut to its first 500 characters, in the excludeStems column;
                // null content or a null stem stores null.
                question.setExcludeStems(q.getContent() != null ? 
                    (q.getContent().getStem() != null ? q.getContent().getStem().length() > 500 ? 
                        q.getContent().getStem().substring(0, 500) : q.getContent().getStem() : null) : null);
                question.setKnowledgeBasePath(collectionName);
                question.setSourceContext(null); // 生成的题目没有原始源码片段
                // A null chunk count from the reply is stored as 0.
                question.setSourceChunksUsed(sourceChunksUsed != null ? sourceChunksUsed : 0);
                question.setExamCount(0);
                question.setCorrectCount(0);
                
                // 转换content (POJO → JsonNode)
                if (q.getContent() != null) {
                    // toJsonNode returns null on conversion failure, so a bad content object is
                    // stored as null rather than skipping the row.
                    question.setContent(toJsonNode(q.getContent()));
                }
                
                // 转换chunk_ids (List → JsonNode)
                if (q.getSourceTrace() != null) {
                    // Only the chunk id list is kept from the source trace.
                    question.setChunkIds(toJsonNode(q.getSourceTrace().getChunkIds()));
                }
                
                question.setCreatedAt(LocalDateTime.now());
                question.setUpdatedAt(LocalDateTime.now());
                
                // 插入数据库
                questionMapper.insert(question);
                // Counted only once insert returns without throwing.
                savedCount++;
                
                log.debug("保存题目成功: questionId={}, type={}", question.getQuestionId(), question.getQuestionType());
            } catch (Exception e) {
                // A failure skips only this question; the loop goes on and earlier inserts stay,
                // since this method has no transaction of its own.
                log.error("保存题目失败: questionType={}, error={}", q.getQuestionType(), e.getMessage(), e);
            }
        }
        
        return savedCount;
    }
    
    /**
     * 将对象转换为JsonNode
     */
    private com.fasterxml.jackson.databind.JsonNode toJsonNode(Object obj) {
        // Null in gives null out; conversion errors are logged and also give null, so callers
        // never see an exception.
        try {
            if (obj == null) return null;
            return objectMapper.valueToTree(obj);
        } catch (Exception e) {
            log.warn("转换对象为JsonNode失败: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * 创建空白试卷批改响应（所有得分为0）
     */
    private ExamGradeResponse createBlankGradeResponse(List<ExamSaveRequest.AnswerItem> answers) {
        ExamGradeResponse response = new ExamGradeResponse();
        response.setSuccess(true);
        response.setTotalScore(java.math.BigDecimal.ZERO);
        // Zero is kept only when there are no answers; otherwise it is replaced by the summed
        // maximums below.
        response.setTotalMaxScore(java.math.BigDecimal.ZERO);
        response.setScoreRate(java.math.BigDecimal.ZERO);
        
        List<ExamGradeResponse.GradeResult> results = new ArrayList<>();
        if (answers != null && !answers.isEmpty()) {
            java.math.BigDecimal totalMaxScore = java.math.BigDecimal.ZERO;
            
            for (ExamSaveRequest.AnswerItem item : answers) {
                ExamGradeResponse.GradeResult result = new ExamGradeResponse.GradeResult();
                result.setQuestionId(item.getQuestionId());
                result.setQuestionType(item.getQuestionType());
                result.setScore(java.math.BigDecimal.ZERO);
                // 从数据库获取题目的最大分数
                java.math.BigDecimal maxScore = new java.math.BigDecimal(5); // 默认5分
                // Items without a question id keep the default 5 without a query, and unknown ids
                // keep it too.
                if (item.getQuestionId() != null) {
                    Question question = questionMapper.selectOne(
                            new LambdaQueryWrapper<Question>()
                                    .eq(Question::getQuestionId, item.getQuestionId())
                    );
                    if (question != null && question.getScore() != null) {
                        maxScore = question.getScore();
                    }
                }
                result.setMaxScore(maxScore);
                // e.g. one question scored 2 and one unknown give a total maximum of 7, while the
                // total score stays 0.
                totalMaxScore = totalMaxScore.add(maxScore);
                
                // Both flags are false, so the saved answers and details mark every question
                // incorrect.
                result.setCorrect(false);
                result.setIsCorrect(false);
                result.setFeedback("未作答");
                results.add(result);
            }
            
            // 设置总满分
            response.setTotalMaxScore(totalMaxScore);
        }
        
        // With no answers the list is empty, and saveUserAnswersForExam then inserts nothing.
        response.setResults(results);
        
        log.info("创建空白试卷响应: totalScore=0, totalMaxScore={}, questionCount={}",
                response.getTotalMaxScore(), results.size());
        return response;
    }
    
    /**
     * 计算题目分数
     * 统一分数计算逻辑，确保所有保存题目的地方使用相同的分数逻辑
     * 
     * 优先级：
     * 1. AI 返回的分数（如果有效且 > 0）
     * 2. 配置的该题型分数（从 questionScores Map 中获取）
     * 3. 默认分数（硬编码兜底）
     * 
     * @param questionType AI返回的题目类型
     * @param aiScore AI返回的分数
     * @param questionScores 每种题型的分值配置
     * @return 计算后的分数
     */
    private BigDecimal calculateScore(String questionType, BigDecimal aiScore, Map<String, BigDecimal> questionScores) {
        // 优先使用 AI 返回的有效分数
        if (aiScore != null && aiScore.compareTo(BigDecimal.ZERO) > 0) {
            // Only a positive AI score is used; zero or negative falls through, e.g. AI 0 with
            // config {"single_choice": 3} gives 3 for a single-choice question.
            log.debug("使用AI返回的分数: questionType={}, score={}", questionType, aiScore);
            return aiScore;
        }
        
        // 使用配置的该题型分数
        if (questionScores != null && questionScores.containsKey(questionType)) {
            // containsKey is used, so a key mapped to null returns null rather than falling
            // through to the default.
            BigDecimal configScore = questionScores.get(questionType);
            log.debug("使用配置的题型分数: questionType={}, score={}", questionType, configScore);
            // The configured value is returned as is, without any positivity check.
            return configScore;
        }
        
        // 兜底：使用默认分数
        return calculateDefaultScore(questionType);
    }
    
    /**
     * 根据题目类型计算默认分数（兜底方案）
     * 仅当 AI 分数和题型分值配置都不可用时使用
     * 
     * @param questionType 题目类型
     * @return 默认分数
     */
    private BigDecimal calculateDefaultScore(String questionType) {
        // Questions with no type get the single-choice default.
        if (questionType == null) {
            log.warn("questionType 为 null，使用默认分数 2.00");
            return new BigDecimal("2.00");
        }
        
        // Matching is exact and case-sensitive, so any other spelling falls to the 5.00 default.
        switch (questionType) {
            case "single_choice":
                return new BigDecimal("2.00");
            case "multiple_choice":
                return new BigDecimal("4.00");
            case "true_false":
                return new BigDecimal("1.00");
            case "fill_blank":
                return new BigDecimal("2.00");
            case "subjective":
                return new BigDecimal("10.00");
            default:
                log.warn("未知的 questionType: {}，使用默认分数 5.00", questionType);
                return new BigDecimal("5.00");
        }
    }
}
