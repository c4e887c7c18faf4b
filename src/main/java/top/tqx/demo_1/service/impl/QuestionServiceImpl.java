/*
 * Manages exam questions stored through MyBatis-Plus: creating, updating, paging, listing,
 * counting and soft-deleting them, and accepting uploaded source files. Reads treat a question as
 * live when isDeleted is null or 0, and both soft-delete methods set it to 1, so listings and
 * counts share that grouped filter. Questions link to files by holding the file's numeric id as a
 * string in documentId, which is why file ids go through String.valueOf before matching. An upload
 * is validated, its custom extension checked, a fresh directory created, the bytes written, a
 * result text built and a log entry recorded, in that order.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.dto.QuestionCreateRequest;
import top.tqx.demo_1.dto.QuestionStatsRequest;
import top.tqx.demo_1.dto.QuestionStatsResponse;
import top.tqx.demo_1.dto.QuestionUpdateRequest;
import top.tqx.demo_1.entity.File;
import top.tqx.demo_1.entity.Question;
import top.tqx.demo_1.mapper.FileMapper;
import top.tqx.demo_1.mapper.QuestionMapper;
import top.tqx.demo_1.service.LogService;
import top.tqx.demo_1.service.QuestionService;

/**
 * Inherits save, getById, updateById, removeById, list, page, lambdaQuery and lambdaUpdate from
 * ServiceImpl, with baseMapper as the QuestionMapper used for the raw count and update calls.
 */
@Service
public class QuestionServiceImpl extends ServiceImpl<QuestionMapper, Question>
        implements QuestionService {

    private static final Logger log = LoggerFactory.getLogger(QuestionServiceImpl.class);

    private final LogService logService;
    /**
     * Shared converter whose valueToTree turns request values into JSON tree values for the
     * entity's JSON columns.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Directory names are appended to this string directly, so it needs a trailing separator for
     * them to nest inside it, as the default has.
     */
    @Value("${file.upload.path:./uploads/questions/}")
    private String uploadBasePath;

    /**
     * Comma-separated, each entry with its leading dot; entries are trimmed and lowercased at
     * every check, so " .PDF" in the setting still matches ".pdf".
     */
    @Value("${file.allowed-extensions:.doc,.docx,.xls,.xlsx,.ppt,.pptx,.pdf,.txt,.jpg,.jpeg,.png,.gif,.bmp}")
    private String allowedExtensions;

    /**
     * Upper bound in bytes compared with MultipartFile.getSize; the default 104857600 is 100 ×
     * 1024 × 1024.
     */
    @Value("${file.max-size:104857600}")
    private long maxFileSize;

    /**
     * Field-injected, used only by listQuestions to find files by name.
     */
    @Autowired
    private FileMapper fileMapper;

    @Autowired
    public QuestionServiceImpl(LogService logService) {
        this.logService = logService;
    }

    /**
     * validateFile must run before createDirectoryByFileName, because that method calls contains
     * on getOriginalFilename without a null check. An IOException from creating the directory or
     * writing the file propagates before any log entry is recorded.
     */
    @Override
    public String uploadAndProcessFile(MultipartFile file, String user, String customFileName) throws IOException {
        // Checked here as well because validateFile would throw NullPointerException on a null
        // file.
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("文件不能为空");
        }

        validateFile(file);
        // 自定义文件名决定存储的扩展名，同样须在允许列表中
        if (customFileName != null && !customFileName.isEmpty()) {
            // The custom name decides the stored extension, so it must pass the same list;
            // original "a.pdf" with custom "a.exe" is rejected with ".exe".
            String extension = getFileExtension(customFileName).toLowerCase();
            if (!Arrays.stream(allowedExtensions.split(",")).map(String::trim).map(String::toLowerCase).anyMatch(extension::equals)) {
                throw new IllegalArgumentException("不支持的文件类型: " + extension);
            }
        }

        String directory = createDirectoryByFileName(file, customFileName);

        String filePath = saveFileToDirectory(file, directory, customFileName);

        String aiResult = callAIInterface(filePath, user);

        // Recorded with 0L as the first argument, only after the file has been written.
        logService.recordLog(0L, "AI_FILE_UPLOAD",
                String.format("用户:%s 上传文件:%s, 路径:%s",
                        user, file.getOriginalFilename(), filePath));

        return aiResult;
    }

    @Override
    public boolean saveQuestion(Question question) {
        return this.save(question);
    }

    /**
     * Matches the UUID string questionId, not the numeric primary key; one() expects at most one
     * matching row.
     */
    @Override
    public Question getByQuestionId(String questionId) {
        return lambdaQuery()
                .eq(Question::getQuestionId, questionId)
                .one();
    }

    /**
     * The only condition is questionId; the result is whether MyBatis-Plus reports the update as
     * applied.
     */
    @Override
    public boolean updateReviewStatus(String questionId, String status, String reviewerComment) {
        return lambdaUpdate()
                .eq(Question::getQuestionId, questionId)
                .set(Question::getStatus, status)
                .set(Question::getReviewerComment, reviewerComment)
                .update();
    }

    /**
     * The and(...) wraps the null-or-0 check in parentheses so its OR does not absorb the equality
     * filters added after it; results come newest first.
     */
    @Override
    public PageResult<Question> pageQuestions(Integer pageNum, Integer pageSize,
                                              String questionType, Integer difficulty, String status) {
        Page<Question> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<Question> wrapper = new LambdaQueryWrapper<>();

        // 只查询未删除的题目（isDeleted为NULL或0）
        wrapper.and(w -> w.isNull(Question::getIsDeleted).or().eq(Question::getIsDeleted, 0));

        if (questionType != null && !questionType.isEmpty()) {
            wrapper.eq(Question::getQuestionType, questionType);
        }
        if (difficulty != null) {
            wrapper.eq(Question::getDifficulty, difficulty);
        }
        if (status != null && !status.isEmpty()) {
            wrapper.eq(Question::getStatus, status);
        }
        wrapper.orderByDesc(Question::getCreatedAt);

        // page fills both the records and the total count for the wrapper, which PageResult.of
        // carries along with size and current page.
        Page<Question> questionPage = this.page(page, wrapper);
        return PageResult.of(questionPage.getRecords(), questionPage.getTotal(),
                questionPage.getSize(), questionPage.getCurrent());
    }

    @Override
    public List<Question> getPendingQuestions() {
        // Same live filter as pageQuestions, restricted to the "pending" status that
        // createQuestion assigns.
        return lambdaQuery()
                .and(w -> w.isNull(Question::getIsDeleted).or().eq(Question::getIsDeleted, 0))
                .eq(Question::getStatus, "pending")
                .orderByDesc(Question::getCreatedAt)
                .list();
    }

    @Override
    public Question createQuestion(QuestionCreateRequest request) {
        Question question = new Question();
        question.setQuestionId(UUID.randomUUID().toString());
        question.setQuestionType(request.getQuestionType());
        // Difficulty defaults to 3 when the request leaves it null.
        question.setDifficulty(request.getDifficulty() != null ? request.getDifficulty() : 3);
        question.setStatus("pending");

        if (request.getContent() != null) {
            question.setContent(objectMapper.valueToTree(request.getContent()));
        }
        // Tags are stored only when non-empty, whereas chunkIds and pageNumbers are stored even
        // when they are empty lists.
        if (request.getTags() != null && !request.getTags().isEmpty()) {
            question.setTags(objectMapper.valueToTree(request.getTags()));
        }
        if (request.getScore() != null) {
            question.setScore(request.getScore());
        } else {
            // 默认分值: single_choice=2, multiple_choice=4, true_false=1, fill_blank=2, subjective=6
            question.setScore(calculateDefaultScore(request.getQuestionType()));
        }
        // 设置关联信息
        question.setDocumentId(request.getDocumentId());
        question.setKnowledgeBasePath(request.getKnowledgeBasePath());
        question.setSourceContext(request.getSourceContext());
        if (request.getChunkIds() != null) {
            question.setChunkIds(objectMapper.valueToTree(request.getChunkIds()));
        }
        question.setSourceChunksUsed(request.getSourceChunksUsed());
        if (request.getPageNumbers() != null) {
            question.setPageNumbers(objectMapper.valueToTree(request.getPageNumbers()));
        }
        question.setVersion("1.0");
        // createdAt and updatedAt come from two separate now() calls, so they can differ by a few
        // nanoseconds.
        question.setCreatedAt(LocalDateTime.now());
        question.setUpdatedAt(LocalDateTime.now());

        this.save(question);
        return question;
    }

    /**
     * 根据题型计算默认分值
     */
    private BigDecimal calculateDefaultScore(String questionType) {
        // Checked before the switch because switching on a null String throws
        // NullPointerException; unknown types also fall through to 2.00, e.g. "essay" gives 2.00.
        if (questionType == null) {
            return new BigDecimal("2.00");
        }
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
                return new BigDecimal("6.00");
            default:
                return new BigDecimal("2.00");
        }
    }

    /**
     * Loads by numeric id, runs every validation before copying any field, then copies only
     * non-null request fields, so a null field leaves the stored value unchanged.
     */
    @Override
    public Question updateQuestion(Long id, QuestionUpdateRequest request) {
        Question question = this.getById(id);
        if (question == null) {
            throw new IllegalArgumentException("题目不存在");
        }

        // score范围验证，允许范围 -999.99 ~ 999.99
        if (request.getScore() != null) {
            BigDecimal maxScore = new BigDecimal("999.99");
            BigDecimal minScore = new BigDecimal("-999.99");
            // Bounds are inclusive and compareTo ignores scale: 999.99 and 999.990 pass, 1000.00
            // and -1000 fail.
            if (request.getScore().compareTo(maxScore) > 0 || request.getScore().compareTo(minScore) < 0) {
                throw new IllegalArgumentException("分值超出范围，允许范围: " + minScore + " ~ " + maxScore);
            }
        }

        // knowledge_base_path长度验证
        if (request.getKnowledgeBasePath() != null && request.getKnowledgeBasePath().length() > 500) {
            throw new IllegalArgumentException("知识库路径过长，最大允许500字符");
        }

        // 验证questionType是否有效
        Set<String> validTypes = Set.of("single_choice", "multiple_choice", "true_false", "fill_blank", "subjective");
        // Only questionType is checked against this set; status is copied without such a check.
        if (request.getQuestionType() != null && !validTypes.contains(request.getQuestionType())) {
            throw new IllegalArgumentException("无效的题目类型: " + request.getQuestionType());
        }

        // 验证content不能为空
        if (request.getContent() != null && request.getContent().isEmpty()) {
            // A present but empty content is rejected, while a null content keeps the stored one.
            throw new IllegalArgumentException("题目内容不能为空");
        }

        if (request.getQuestionType() != null) {
            question.setQuestionType(request.getQuestionType());
        }
        if (request.getDifficulty() != null) {
            question.setDifficulty(request.getDifficulty());
        }
        if (request.getContent() != null) {
            question.setContent(objectMapper.valueToTree(request.getContent()));
        }
        // Unlike createQuestion, an empty tags value is stored here, clearing the tags.
        if (request.getTags() != null) {
            question.setTags(objectMapper.valueToTree(request.getTags()));
        }
        if (request.getScore() != null) {
            question.setScore(request.getScore());
        }
        if (request.getStatus() != null) {
            question.setStatus(request.getStatus());
        }
        if (request.getReviewerComment() != null) {
            question.setReviewerComment(request.getReviewerComment());
        }
        // 设置关联信息
        if (request.getDocumentId() != null) {
            question.setDocumentId(request.getDocumentId());
        }
        if (request.getKnowledgeBasePath() != null) {
            question.setKnowledgeBasePath(request.getKnowledgeBasePath());
        }
        if (request.getSourceContext() != null) {
            question.setSourceContext(request.getSourceContext());
        }
        if (request.getChunkIds() != null) {
            question.setChunkIds(objectMapper.valueToTree(request.getChunkIds()));
        }
        if (request.getSourceChunksUsed() != null) {
            question.setSourceChunksUsed(request.getSourceChunksUsed());
        }
        if (request.getPageNumbers() != null) {
            question.setPageNumbers(objectMapper.valueToTree(request.getPageNumbers()));
        }
        question.setUpdatedAt(LocalDateTime.now());

        // The loaded object already carries the new values when updateById reports no change; it
        // is returned only when the update succeeded, otherwise IllegalStateException is thrown.
        boolean updated = this.updateById(question);
        if (!updated) {
            log.warn("题目更新影响行数为0，可能已被删除: id={}", id);
            throw new IllegalStateException("题目可能已被删除或归档");
        }
        return question;
    }

    @Override
    public boolean deleteById(Long id) {
        return this.removeById(id);
    }

    @Override
    public int batchDelete(List<Long> ids) {
        return this.removeByIds(ids) ? ids.size() : 0;
    }

    /**
     * Filters are ANDed; documentName is resolved to file ids first, then the scope rule for
     * userType is added, then newest-first ordering and a row limit.
     */
    @Override
    public List<Question> listQuestions(String questionType, Integer difficulty, String status,
                                        String documentName, Integer limit, Long userId, Long deptId, Integer userType) {
        LambdaQueryWrapper<Question> wrapper = new LambdaQueryWrapper<>();

        // 只查询未删除的题目（isDeleted为NULL或0）
        wrapper.and(w -> w.isNull(Question::getIsDeleted).or().eq(Question::getIsDeleted, 0));

        if (questionType != null && !questionType.isEmpty()) {
            wrapper.eq(Question::getQuestionType, questionType);
        }
        if (difficulty != null) {
            wrapper.eq(Question::getDifficulty, difficulty);
        }
        if (status != null && !status.isEmpty()) {
            wrapper.eq(Question::getStatus, status);
        }
        if (documentName != null && !documentName.isEmpty()) {
            // 题目的 document_id 记录其文件ID，按文件名找到文件后过滤
            List<String> documentIds = fileMapper.selectList(new LambdaQueryWrapper<File>().like(File::getFileName, documentName))
                    .stream().map(f -> String.valueOf(f.getId())).collect(Collectors.toList());
            // No file name matched, so no question can match either; an empty immutable list is
            // returned without querying questions.
            if (documentIds.isEmpty()) {
                return List.of();
            }
            wrapper.in(Question::getDocumentId, documentIds);
        }

        // 根据用户类型过滤知识库范围，userType为1时不过滤
        if (userType != 1) {
            // Type 1 skips scoping; type 2 sees paths that are null or contain "public" or the
            // deptId text; any other type also sees paths containing "personal". Each check is a
            // substring LIKE match.
            if (userType == 2) {
                wrapper.and(w -> w.isNull(Question::getKnowledgeBasePath)
                        .or(w2 -> w2.like(Question::getKnowledgeBasePath, "public"))
                        .or(w3 -> w3.like(Question::getKnowledgeBasePath, String.valueOf(deptId))));
            } else {
                wrapper.and(w -> w.isNull(Question::getKnowledgeBasePath)
                        .or(w2 -> w2.like(Question::getKnowledgeBasePath, "personal"))
                        .or(w3 -> w3.like(Question::getKnowledgeBasePath, "public"))
                        .or(w4 -> w4.like(Question::getKnowledgeBasePath, String.valueOf(deptId))));
            }
        }

        wrapper.orderByDesc(Question::getCreatedAt);
        // last() appends raw SQL at the very end, after ORDER BY, so with limit null the newest
        // 100 rows are returned.
        wrapper.last("LIMIT " + (limit != null ? limit : 100));

        return this.list(wrapper);
    }

    @Override
    public QuestionStatsResponse getQuestionStats(QuestionStatsRequest request) {
        QuestionStatsResponse response = new QuestionStatsResponse();
        response.setSuccess(true);

        // 构建基础查询条件
        LambdaQueryWrapper<Question> baseWrapper = buildStatsQueryWrapper(request);

        // 总题数
        Long totalCount = baseMapper.selectCount(baseWrapper);
        response.setTotalCount(totalCount);

        // 各题型统计
        if (request.getQuestionTypes() == null || request.getQuestionTypes().isEmpty() ||
                request.getQuestionTypes().contains("single_choice")) {
            Long singleCount = countByType("single_choice", request);
            response.setSingleChoiceCount(singleCount);
        }
        if (request.getQuestionTypes() == null || request.getQuestionTypes().isEmpty() ||
                request.getQuestionTypes().contains("multiple_choice")) {
            Long multipleCount = countByType("multiple_choice", request);
            response.setMultipleChoiceCount(multipleCount);
        }
        if (request.getQuestionTypes() == null || request.getQuestionTypes().isEmpty() ||
                request.getQuestionTypes().contains("true_false")) {
            Long trueFalseCount = countByType("true_false", request);
            response.setTrueFalseCount(trueFalseCount);
        }
        if (request.getQuestionTypes() == null || request.getQuestionTypes().isEmpty() ||
                request.getQuestionTypes().contains("fill_blank")) {
            Long fillBlankCount = countByType("fill_blank", request);
            response.setFillBlankCount(fillBlankCount);
        }
        if (request.getQuestionTypes() == null || request.getQuestionTypes().isEmpty() ||
                request.getQuestionTypes().contains("subjective")) {
            Long subjectiveCount = countByType("subjective", request);
            response.setSubjectiveCount(subjectiveCount);
        }

        return response;
    }

    /**
     * Every filter is ANDed; deptId and collection are both substring matches against
     * knowledgeBasePath, so giving both requires the path to contain both.
     */
    private LambdaQueryWrapper<Question> buildStatsQueryWrapper(QuestionStatsRequest request) {
        LambdaQueryWrapper<Question> wrapper = new LambdaQueryWrapper<>();

        // 只统计未删除的题目
        wrapper.and(w -> w.isNull(Question::getIsDeleted).or().eq(Question::getIsDeleted, 0));

        if (request.getStatus() != null && !request.getStatus().isEmpty()) {
            wrapper.eq(Question::getStatus, request.getStatus());
        }
        if (request.getDeptId() != null) {
            // 通过部门ID在知识库路径中过滤
            wrapper.like(Question::getKnowledgeBasePath, String.valueOf(request.getDeptId()));
        }
        if (request.getFileIds() != null && !request.getFileIds().isEmpty()) {
            // 题目的 document_id 记录其文件ID
            wrapper.in(Question::getDocumentId, getDocumentIds(request.getFileIds()));
        }
        if (request.getCollection() != null && !request.getCollection().isEmpty()) {
            wrapper.like(Question::getKnowledgeBasePath, request.getCollection());
        }

        return wrapper;
    }

    /**
     * This rebuilds the base filters on a fresh wrapper for each type, so each type runs its own
     * count query.
     */
    private Long countByType(String questionType, QuestionStatsRequest request) {
        LambdaQueryWrapper<Question> wrapper = new LambdaQueryWrapper<>();
        // These filters must stay identical to buildStatsQueryWrapper; then, since each row has
        // one type, the five type counts sum to at most totalCount.
        wrapper.eq(Question::getQuestionType, questionType);

        // 只统计未删除的题目
        wrapper.and(w -> w.isNull(Question::getIsDeleted).or().eq(Question::getIsDeleted, 0));

        // 应用其他过滤条件
        if (request.getStatus() != null && !request.getStatus().isEmpty()) {
            wrapper.eq(Question::getStatus, request.getStatus());
        }
        if (request.getDeptId() != null) {
            wrapper.like(Question::getKnowledgeBasePath, String.valueOf(request.getDeptId()));
        }
        if (request.getFileIds() != null && !request.getFileIds().isEmpty()) {
            // 题目的 document_id 记录其文件ID
            wrapper.in(Question::getDocumentId, getDocumentIds(request.getFileIds()));
        }
        if (request.getCollection() != null && !request.getCollection().isEmpty()) {
            wrapper.like(Question::getKnowledgeBasePath, request.getCollection());
        }

        return baseMapper.selectCount(wrapper);
    }

    /**
     * 文件ID列表转为题目的 document_id 值
     */
    private List<String> getDocumentIds(List<Long> fileIds) {
        // Turns e.g. [7, 42] into ["7", "42"] to match the string documentId column.
        return fileIds.stream()
                .map(String::valueOf)
                .collect(Collectors.toList());
    }

    /**
     * Checks run in order: empty, size, missing name, extension; a 0-byte file fails the first
     * check before the size check.
     */
    private void validateFile(MultipartFile file) {
        if (file.isEmpty()) {
            throw new IllegalArgumentException("文件不能为空: " + file.getOriginalFilename());
        }

        if (file.getSize() > maxFileSize) {
            throw new IllegalArgumentException("文件大小超过限制: " + file.getOriginalFilename());
        }

        String originalFileName = file.getOriginalFilename();
        if (originalFileName == null || originalFileName.isEmpty()) {
            throw new IllegalArgumentException("文件名不能为空");
        }

        // "Report.PDF" yields ".PDF", lowercased to ".pdf", which is then looked up in the allowed
        // list.
        String extension = getFileExtension(originalFileName).toLowerCase();
        List<String> allowedExts = Arrays.stream(allowedExtensions.split(","))
                .map(String::trim)
                .map(String::toLowerCase)
                .collect(Collectors.toList());

        if (!allowedExts.contains(extension)) {
            throw new IllegalArgumentException("不支持的文件类型: " + extension + "，允许的类型: " + allowedExts);
        }
    }

    /**
     * Returns the text from the last dot inclusive, so "a.tar.gz" gives ".gz" and "README" gives
     * "", which the default list does not contain.
     */
    private String getFileExtension(String fileName) {
        if (fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf("."));
        }
        return "";
    }

    /**
     * Names the directory after the custom name, or else the original name, with its last
     * extension removed: "report.pdf" gives "report".
     */
    private String createDirectoryByFileName(MultipartFile file, String customFileName) throws IOException {
        String dirName;
        if (customFileName != null && !customFileName.isEmpty()) {
            dirName = customFileName.contains(".")
                    ? customFileName.substring(0, customFileName.lastIndexOf("."))
                    : customFileName;
        } else {
            String originalFileName = file.getOriginalFilename();
            dirName = originalFileName.contains(".")
                    ? originalFileName.substring(0, originalFileName.lastIndexOf("."))
                    : originalFileName;
        }

        String baseDir = uploadBasePath + dirName;

        Path dirPath = Paths.get(baseDir);
        // An existing directory is never reused; "report" becomes "report_" plus the first 8
        // characters of a random UUID.
        if (Files.exists(dirPath)) {
            String uniqueSuffix = UUID.randomUUID().toString().substring(0, 8);
            baseDir = baseDir + "_" + uniqueSuffix;
            dirPath = Paths.get(baseDir);
        }

        // With the default path, appending "_" and taking the parent resolves to the absolute
        // uploads/questions directory. A dirName such as "../x" normalizes outside it and fails
        // startsWith, and a dirName resolving to the root itself fails the equals check.
        Path uploadRoot = Paths.get(uploadBasePath + "_").toAbsolutePath().normalize().getParent();
        Path targetDir = dirPath.toAbsolutePath().normalize();
        if (uploadRoot == null || targetDir.equals(uploadRoot) || !targetDir.startsWith(uploadRoot)) {
            throw new IllegalArgumentException("非法的文件名: " + dirName);
        }

        // createDirectories also creates any missing parent directories of the upload path.
        Files.createDirectories(dirPath);
        return baseDir;
    }

    private String saveFileToDirectory(MultipartFile file, String directory,
                                       String customFileName) throws IOException {
        Path dirPath = Paths.get(directory);

        String fileName;
        if (customFileName != null && !customFileName.isEmpty()) {
            fileName = customFileName;
        } else {
            String originalFileName = file.getOriginalFilename();
            String extension = getFileExtension(originalFileName);
            // Generated names are the timestamp in yyyyMMdd_HHmmss form, an underscore, 8 UUID
            // characters and the original extension.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            String uniqueId = UUID.randomUUID().toString().substring(0, 8);
            fileName = timestamp + "_" + uniqueId + extension;
        }

        Path dirRoot = dirPath.toAbsolutePath().normalize();
        Path targetFile = dirRoot.resolve(fileName).normalize();
        // Same containment rule as for the directory: a name such as "../a.pdf" or "." is rejected
        // before anything is written.
        if (targetFile.equals(dirRoot) || !targetFile.startsWith(dirRoot)) {
            throw new IllegalArgumentException("非法的文件名: " + fileName);
        }

        Path filePath = dirPath.resolve(fileName);
        // Files.write without options creates the file or truncates an existing one; getBytes
        // holds the whole upload in memory.
        Files.write(filePath, file.getBytes());

        return filePath.toString();
    }

    /**
     * Builds the returned text only from the user and the saved path; the file contents are not
     * read here.
     */
    private String callAIInterface(String filePath, String user) {
        StringBuilder result = new StringBuilder();
        result.append("=== AI 处理结果 ===\n");
        result.append("用户: " + user + "\n");
        result.append("文件路径: " + filePath + "\n");
        result.append("\nAI 处理状态: 成功\n");
        result.append("说明: 这是占位返回，请替换为实际的 AI 接口调用\n");
        return result.toString();
    }

    @Override
    public int softDeleteByFileId(Long fileId) {
        if (fileId == null) {
            log.warn("软删除题目失败：fileId为空");
            return 0;
        }

        // 题目的 document_id 记录其文件ID
        LambdaUpdateWrapper<Question> wrapper = new LambdaUpdateWrapper<>();
        wrapper.set(Question::getIsDeleted, 1)
                .set(Question::getUpdatedAt, LocalDateTime.now())
                .eq(Question::getDocumentId, String.valueOf(fileId))
                .and(w -> w.isNull(Question::getIsDeleted).or().eq(Question::getIsDeleted, 0));
        // With a null entity only the set clauses apply; because already deleted rows are
        // excluded, a repeat call for the same file returns 0.
        int count = baseMapper.update(null, wrapper);
        log.info("题目软删除完成：fileId={}, 删除数量={}", fileId, count);
        return count;
    }

    @Override
    public int softDeleteByDocumentName(String documentName) {
        if (documentName == null || documentName.isEmpty()) {
            log.warn("软删除题目失败：文档名为空");
            return 0;
        }

        // 查找所有与该文档相关的题目
        LambdaQueryWrapper<Question> wrapper = new LambdaQueryWrapper<>();
        wrapper.like(Question::getKnowledgeBasePath, documentName)
                .and(w -> w.isNull(Question::getIsDeleted).or().eq(Question::getIsDeleted, 0));

        List<Question> questions = this.list(wrapper);
        if (questions == null || questions.isEmpty()) {
            log.info("未找到需要软删除的题目：documentName={}", documentName);
            return 0;
        }

        int count = 0;
        for (Question question : questions) {
            question.setIsDeleted(1);
            question.setUpdatedAt(LocalDateTime.now());
            boolean updated = this.updateById(question);
            if (updated) {
                // Only updates that updateById reports as successful are counted, so the result
                // can be lower than the number of rows loaded.
                count++;
            }
        }

        log.info("题目软删除完成：documentName={}, 删除数量={}", documentName, count);
        return count;
    }
}
