/*
 * Runs background jobs that push an uploaded file into a collection on an external RAG service and
 * record the result on the file row. Each async entry point first looks the row up with short
 * retries. It then makes sure the target collection exists, creating it remotely and saving a
 * local knowledge-base path if needed. Next it marks the row VECTORIZING, reads the bytes from the
 * upload directory and posts them as multipart, then stores the vector address and the
 * collection-file link and marks the row INDEXED. Any failure is written back as FAILED through
 * updateFileProcessStatus and rethrown. Only the single-file path then triggers a remote sync and
 * automatic exam generation; the batch path tags its messages with a batch id instead.
 */
package top.tqx.demo_1.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import top.tqx.demo_1.config.AiApiConfig;
import top.tqx.demo_1.dto.ExamGenerateRequest;
import top.tqx.demo_1.entity.Department;
import top.tqx.demo_1.entity.File;
import top.tqx.demo_1.entity.KnowledgeBasePath;
import top.tqx.demo_1.enums.FileProcessStepStatus;
import top.tqx.demo_1.mapper.DepartmentMapper;
import top.tqx.demo_1.mapper.FileMapper;
import top.tqx.demo_1.mapper.KnowledgeBasePathMapper;

/**
 * 异步向量化服务
 */
@Service
public class AsyncVectorizeService {

    private static final Logger log = LoggerFactory.getLogger(AsyncVectorizeService.class);

    /**
     * Supplies the RAG host, port and endpoint paths; every remote URL in this class is built with
     * getFullUrl from one of its sub-configs.
     */
    @Autowired
    private AiApiConfig aiApiConfig;

    /**
     * Shared client for all remote calls: listing and creating collections, uploading documents
     * and triggering sync.
     */
    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private FileMapper fileMapper;

    @Autowired
    private KnowledgeBasePathMapper knowledgeBasePathMapper;

    @Autowired
    private DepartmentMapper departmentMapper;

    @Autowired
    private CollectionFileService collectionFileService;

    @Autowired
    private AsyncExamService asyncExamService;

    /**
     * Root directory that the row's relative filePath is joined to; it defaults to ./uploads/ when
     * the property is absent.
     */
    @Value("${file.upload.path:./uploads/}")
    private String uploadPath;

    /**
     * These strings are stored in the row's processStatus. updateFileProcessStatus maps only
     * VECTORIZING, INDEXED and FAILED to a FileProcessStepStatus, so passing PENDING there changes
     * only processStatus and the message.
     */
    public static final String VECTORIZE_STATUS_PENDING = "PENDING";
    public static final String VECTORIZE_STATUS_VECTORIZING = "VECTORIZING";
    public static final String VECTORIZE_STATUS_INDEXED = "INDEXED";
    public static final String VECTORIZE_STATUS_FAILED = "FAILED";

    /**
     * 异步向量化单个文件
     */
    @Async("vectorizeTaskExecutor")
    public void vectorizeFileAsync(String collection, Long fileId, Long userId) {
        // Runs on the vectorizeTaskExecutor pool, so the caller returns at once. For a void @Async
        // method, the exception thrown at the end goes to Spring's async uncaught-exception
        // handling, not back to the caller.
        log.info("========== 异步文件向量化任务开始 ==========");
        log.info("collection={}, fileId={}, userId={}, 当前线程: {}",
                collection, fileId, userId, Thread.currentThread().getName());

        // Taken before the row lookup, so the reported duration includes any retry sleeps, which
        // can add up to 1000 ms with five attempts.
        long startTime = System.currentTimeMillis();
        // Set only on the two early-return failures below; the catch block builds its own message
        // instead.
        String errorMessage = null;

        try {
            // 1. 文件确认（最多5次，间隔递增）
            File file = waitForFileExists(fileId, 5);
            // With no row there is nothing to mark, so the job ends without any status write and
            // without throwing.
            if (file == null) {
                log.warn("文件不存在，跳过向量化: fileId={}", fileId);
                return;
            }

            // 2. 创建collection（如果不存在）
            ensureCollectionExists(collection, file.getDeptId(), userId);

            // 3. 更新状态为 VECTORIZING
            updateFileProcessStatus(fileId, VECTORIZE_STATUS_VECTORIZING, "正在向量化，请稍后...");

            // 4. 读取文件内容
            String filePath = file.getFilePath();
            // The early returns below write FAILED themselves and do not pass through the catch
            // block, so no exception is raised for them.
            if (filePath == null || filePath.isEmpty()) {
                errorMessage = "文件路径为空";
                log.error("文件路径为空: fileId={}, fileName={}", fileId, file.getFileName());
                updateFileProcessStatus(fileId, VECTORIZE_STATUS_FAILED, errorMessage);
                return;
            }

            // Example: uploadPath "./uploads/" and filePath "docs/a.pdf" resolve to
            // "uploads/docs/a.pdf" after normalize drops the leading "./".
            Path path = Paths.get(uploadPath, filePath).normalize();
            if (!Files.exists(path)) {
                errorMessage = "文件不存在于服务器";
                log.error("文件不存在于服务器: fileId={}, fileName={}, path={}",
                        fileId, file.getFileName(), path.toAbsolutePath());
                updateFileProcessStatus(fileId, VECTORIZE_STATUS_FAILED, errorMessage);
                return;
            }

            // Loads the whole file into memory. An IOException here lands in the catch block and
            // is labelled a local error.
            byte[] fileContent = Files.readAllBytes(path);
            String filename = file.getFileName();

            // 5. 上传到RAG服务
            Map<String, Object> uploadResult = uploadToRAG(collection, filename, fileContent);
            // uploadToRAG never throws and reports failure only through its map, so this check
            // turns a false or missing "success" into an exception to reach the FAILED handling.
            Boolean success = (Boolean) uploadResult.get("success");
            if (success == null || !success) {
                String msg = (String) uploadResult.get("message");
                throw new RuntimeException("文件上传到向量库失败: " + msg);
            }

            // 6. 更新向量化地址
            if (file.getVectorDbAddress() == null || file.getVectorDbAddress().isEmpty()) {
                file.setVectorDbAddress(collection + "/" + filename);
                file.setUpdateTime(LocalDateTime.now());
                fileMapper.updateById(file);
            }

            // 7. 保存collection-file关联
            collectionFileService.saveOrUpdate(collection, filename, fileId, file.getFilePath(), file.getExtension());

            // 8. 更新状态为 INDEXED
            long endTime = System.currentTimeMillis();
            double durationMs = endTime - startTime;
            // chunkCount comes straight from the RAG JSON. Jackson gives whole numbers as Integer
            // or Long, which %d accepts, and a missing key prints as "null".
            String successMsg = String.format("向量化成功，耗时 %d 毫秒，生成 %d 个切片",
                    (long) durationMs, uploadResult.get("chunkCount"));
            // INDEXED is written before sync and exam generation. Both of those swallow their own
            // errors, so nothing after this line can turn the row back to FAILED.
            updateFileProcessStatus(fileId, VECTORIZE_STATUS_INDEXED,  successMsg);

            log.info("文件向量化成功: collection={}, fileId={}, fileName={}, duration={}ms",
                    collection, fileId, filename, (long) durationMs);

            // 9. 触发文档同步（可选）
            triggerSync();

            // 10. 触发自动出题（异步执行，不阻塞主流程）
            triggerExamGeneration(fileId, collection, filename, userId);

        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            double durationMs = endTime - startTime;

            // 判断错误类型，区分AI端错误和本地错误
            String errorType = "[本地错误]";
            // A message that contains "500" anywhere, for example "RAG服务返回错误: 500
            // INTERNAL_SERVER_ERROR - …" built by uploadToRAG, is labelled an AI-side error; every
            // other message, including a null one, is labelled local.
            if (e.getMessage() != null && (e.getMessage().contains("500") ||
                                             e.getMessage().contains("INTERNAL SERVER ERROR"))) {
                errorType = "[AI端错误]";
            }

            // Example result: "向量化失败[本地错误]: 文件上传到向量库失败: Connection refused (耗时 1200 毫秒)".
            String errorMsg = String.format("向量化失败%s: %s (耗时 %d 毫秒)",
                    errorType, e.getMessage(), (long) durationMs);

            log.error("========== 异步文件向量化任务失败 ==========", e);

            // 更新状态为 FAILED，记录错误信息
            updateFileProcessStatus(fileId, VECTORIZE_STATUS_FAILED,  errorMsg);

            // Rethrown after FAILED has been recorded; if the status write itself throws, that
            // exception escapes instead of this one.
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 批量异步向量化文件（用于批量上传后的异步处理）
     * 
     * @param collection 目标collection名称
     * @param fileId 文件ID（单个文件处理）
     * @param userId 用户ID
     * @param requestBatchId 批次ID，用于关联同一批上传的所有文件
     */
    @Async("vectorizeTaskExecutor")
    public void batchVectorizeFilesAsync(String collection, Long fileId, Long userId, String requestBatchId) {
        // One call handles one file, so a batch is a set of these calls that share requestBatchId.
        // Apart from the batch id in every message, it follows the same steps as
        // vectorizeFileAsync but stops after INDEXED, with no sync and no exam generation.
        log.info("========== 异步批量文件向量化子任务开始 ==========");
        log.info("collection={}, fileId={}, userId={}, requestBatchId={}, 当前线程: {}",
                collection, fileId, userId, requestBatchId, Thread.currentThread().getName());

        long startTime = System.currentTimeMillis();

        try {
            // 1. 文件确认（最多5次，间隔递增）
            File file = waitForFileExists(fileId, 5);
            if (file == null) {
                log.warn("文件不存在，跳过向量化: fileId={}, batchId={}", fileId, requestBatchId);
                return;
            }

            // 2. 创建collection（如果不存在）
            ensureCollectionExists(collection, file.getDeptId(), userId);

            // 3. 更新状态为 VECTORIZING
            updateFileProcessStatus(fileId, VECTORIZE_STATUS_VECTORIZING, 
                String.format("正在向量化（批次ID: %s），请稍后...", requestBatchId));

            // 4. 读取文件内容
            String filePath = file.getFilePath();
            // As in the single-file path, these failures mark the row and return without throwing,
            // but their messages include the batch id.
            if (filePath == null || filePath.isEmpty()) {
                log.error("文件路径为空: fileId={}, fileName={}, batchId={}", fileId, file.getFileName(), requestBatchId);
                updateFileProcessStatus(fileId, VECTORIZE_STATUS_FAILED, 
                    String.format("文件路径为空（批次ID: %s）", requestBatchId));
                return;
            }

            Path path = Paths.get(uploadPath, filePath).normalize();
            if (!Files.exists(path)) {
                log.error("文件不存在于服务器: fileId={}, fileName={}, path={}, batchId={}", 
                        fileId, file.getFileName(), path.toAbsolutePath(), requestBatchId);
                updateFileProcessStatus(fileId, VECTORIZE_STATUS_FAILED, 
                    String.format("文件不存在于服务器（批次ID: %s）", requestBatchId));
                return;
            }

            byte[] fileContent = Files.readAllBytes(path);
            String filename = file.getFileName();

            // 5. 上传到RAG服务
            Map<String, Object> uploadResult = uploadToRAG(collection, filename, fileContent);
            Boolean success = (Boolean) uploadResult.get("success");
            // Converts the failure reported in the upload map into an exception, so the catch
            // block records FAILED with the batch id.
            if (success == null || !success) {
                String msg = (String) uploadResult.get("message");
                throw new RuntimeException("文件上传到向量库失败: " + msg);
            }

            // 6. 更新向量化地址
            if (file.getVectorDbAddress() == null || file.getVectorDbAddress().isEmpty()) {
                file.setVectorDbAddress(collection + "/" + filename);
                file.setUpdateTime(LocalDateTime.now());
                fileMapper.updateById(file);
            }

            // 7. 保存collection-file关联
            collectionFileService.saveOrUpdate(collection, filename, fileId, file.getFilePath(), file.getExtension());

            // 8. 更新状态为 INDEXED
            long endTime = System.currentTimeMillis();
            double durationMs = endTime - startTime;
            // Example: "向量化成功，耗时 850 毫秒，生成 12 个切片（批次ID: b1）".
            String successMsg = String.format("向量化成功，耗时 %d 毫秒，生成 %d 个切片（批次ID: %s）",
                    (long) durationMs, uploadResult.get("chunkCount"), requestBatchId);
            updateFileProcessStatus(fileId, VECTORIZE_STATUS_INDEXED, successMsg);

            log.info("文件向量化成功: collection={}, fileId={}, fileName={}, duration={}ms",
                    collection, fileId, filename, (long) durationMs);

        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            double durationMs = endTime - startTime;

            // 判断错误类型，区分AI端错误和本地错误
            String errorType = "[本地错误]";
            // Uses the same substring rule as the single-file path to choose between the AI-side
            // and local labels.
            if (e.getMessage() != null && (e.getMessage().contains("500") ||
                                             e.getMessage().contains("INTERNAL SERVER ERROR"))) {
                errorType = "[AI端错误]";
            }

            String errorMsg = String.format("向量化失败%s: %s (耗时 %d 毫秒，批次ID: %s)",
                    errorType, e.getMessage(), (long) durationMs, requestBatchId);

            log.error("========== 异步批量文件向量化子任务失败 ==========", e);

            // 更新状态为 FAILED，记录错误信息
            updateFileProcessStatus(fileId, VECTORIZE_STATUS_FAILED, errorMsg);

            // Rethrown to the async executor after the row is marked FAILED.
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 等待文件存在
     */
    private File waitForFileExists(Long fileId, int maxRetries) {
        // Makes up to maxRetries lookups so that a row not yet readable when the task starts can
        // still be found. With maxRetries 5 it sleeps 100, 200, 300 and 400 ms between tries, and
        // never after the last one.
        for (int i = 0; i < maxRetries; i++) {
            File file = fileMapper.selectById(fileId);
            if (file != null) {
                if (i > 0) {
                    log.info("文件查询成功，重试次数: {}", i);
                }
                return file;
            }

            if (i < maxRetries - 1) {
                try {
                    // Linear backoff: attempt i waits 100·(i+1) ms.
                    long waitTime = 100 * (i + 1);
                    log.debug("文件暂未找到，等待 {}ms 后重试 ({}/{})", waitTime, i + 1, maxRetries);
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns null, which both callers treat as a
                    // missing file and skip quietly.
                    Thread.currentThread().interrupt();
                    log.warn("等待被中断: fileId={}", fileId);
                    return null;
                }
            }
        }

        log.error("文件查询超时，已重试 {} 次: fileId={}", maxRetries, fileId);
        return null;
    }

    /**
     * 确保collection存在
     */
    private void ensureCollectionExists(String collection, Long deptId, Long userId) {
        // Lists all collections and matches the name exactly. If the list call returns a non-2xx
        // status or an empty body, nothing is checked or created. An unreachable service is only
        // logged, so the pipeline goes on and the later upload reports the failure. Any other
        // error is wrapped and thrown to the caller.
        try {
            log.info("检查collection是否存在: collectionName={}", collection);
            String url = aiApiConfig.getFullUrl(aiApiConfig.getCollection().getList());
            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, Object> responseMap = objectMapper.readValue(
                        response.getBody(),
                        new TypeReference<Map<String, Object>>() {
                        }
                );

                @SuppressWarnings("unchecked")
                List<Map<String, Object>> collections = (List<Map<String, Object>>) responseMap.get("collections");

                boolean exists = false;
                if (collections != null) {
                    for (Map<String, Object> coll : collections) {
                        // Called on the argument, so a list entry without a name simply fails to
                        // match; a null collection argument would throw here instead.
                        if (collection.equals(coll.get("name"))) {
                            exists = true;
                            log.info("Collection已存在: {}", collection);
                            break;
                        }
                    }
                }

                if (!exists) {
                    log.info("Collection不存在，准备创建: collectionName={}, deptId={}", collection, deptId);
                    createCollection(collection, deptId, userId);
                }
            }

        } catch (ResourceAccessException e) {
            log.warn("RAG服务不可用，跳过collection检查: collectionName={}, 错误: {}", collection, e.getMessage());
            log.warn("请确保RAG服务已启动并在配置中指定正确的地址 (当前配置: http://{}:{})",
                    aiApiConfig.getHost(), aiApiConfig.getPort());
        } catch (Exception e) {
            log.error("检查或创建collection失败: collectionName={}", collection, e);
            throw new RuntimeException("确保collection存在失败: " + e.getMessage(), e);
        }
    }

    /**
     * Posts a JSON definition of the collection. A 2xx reply saves the local knowledge-base row. A
     * 400 whose body says the collection already exists is accepted, and the local row is added
     * only if it is missing. Any other status throws. As in the existence check, a connection
     * failure is only logged.
     */
    private void createCollection(String collectionName, Long deptId, Long userId) {
        try {
            String url = aiApiConfig.getFullUrl(aiApiConfig.getCollection().getCreate());

            String deptName = getDepartmentName(deptId);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            Map<String, Object> body = new HashMap<>();
            body.put("name", collectionName);
            body.put("display_name", generateDisplayName(collectionName, deptId));
            body.put("department", deptName);
            body.put("description", "自动创建的向量库 - " + collectionName);
            // A null userId is recorded as "system".
            body.put("uploader", userId != null ? userId.toString() : "system");
            // Ownership depends only on whether a department id is present: a non-null deptId
            // gives "department", anything else gives "personal", whatever the collection name.
            body.put("owner_type", deptId != null ? "department" : "personal");
            body.put("visibility", "public");

            HttpEntity<Map<String, Object>> request = new HttpEntity<>(body, headers);
            ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);

            if (response.getStatusCode().is2xxSuccessful()) {
                log.info("Collection创建成功: collectionName={}, deptId={}, departmentName={}",
                        collectionName, deptId, deptName);
                saveKnowledgeBasePath(collectionName, deptId, userId);
            } else if (response.getStatusCode().value() == 400) {
                String errorBody = response.getBody() != null ? response.getBody() : "";
                log.warn("RAG服务返回400错误，可能collection已存在: collectionName={}, body={}",
                        collectionName, errorBody);

                // Treats a 400 as "already exists" only when the body contains one of these three
                // markers; any other 400 body fails the creation.
                if (errorBody.contains("已存在") || errorBody.contains("exists") || errorBody.contains("already")) {
                    log.info("Collection已存在，直接使用: {}", collectionName);
                    LambdaQueryWrapper<KnowledgeBasePath> queryWrapper = new LambdaQueryWrapper<>();
                    queryWrapper.eq(KnowledgeBasePath::getName, collectionName);
                    // Looks up by name alone; MyBatis-Plus selectOne throws if more than one row
                    // matches, and the outer catch wraps that error.
                    KnowledgeBasePath existingKb = knowledgeBasePathMapper.selectOne(queryWrapper);
                    if (existingKb == null) {
                        log.info("本地记录不存在，创建知识库路径记录: {}", collectionName);
                        saveKnowledgeBasePath(collectionName, deptId, userId);
                    }
                } else {
                    log.error("Collection创建失败: status={}, body={}", response.getStatusCode(), errorBody);
                    throw new RuntimeException("Collection创建失败: " + errorBody);
                }
            } else {
                String errorMsg = response.getBody() != null ? response.getBody() : "";
                log.error("Collection创建失败: status={}, body={}", response.getStatusCode(), errorMsg);
                throw new RuntimeException("Collection创建失败: " + errorMsg);
            }
        } catch (ResourceAccessException e) {
            log.warn("RAG服务不可用，无法创建collection: collectionName={}, 错误: {}", collectionName, e.getMessage());
            log.warn("请手动在RAG服务中创建collection，或稍后重试");
        } catch (Exception e) {
            log.error("创建collection异常: collectionName={}, deptId={}", collectionName, deptId, e);
            throw new RuntimeException("创建collection失败: " + e.getMessage(), e);
        }
    }

    /**
     * Falls back to "公共部门" in four cases: null id, no department row, a null name, or a failed
     * query. The name lookup therefore never stops collection creation.
     */
    private String getDepartmentName(Long deptId) {
        if (deptId == null) {
            return "公共部门";
        }
        try {
            Department dept = departmentMapper.selectById(deptId);
            if (dept != null && dept.getDeptName() != null) {
                return dept.getDeptName();
            }
            return "公共部门";
        } catch (Exception e) {
            log.warn("查询部门名称失败: deptId={}", deptId, e);
            return "公共部门";
        }
    }

    private String generateDisplayName(String collectionName, Long deptId) {
        // Example: "dept_12_kb" → substring(5, 10 − 3) = "12" → "部门12知识库". The two fixed names get
        // their own labels, and any other name is returned unchanged.
        if (collectionName.startsWith("dept_") && collectionName.endsWith("_kb")) {
            String deptIdStr = collectionName.substring(5, collectionName.length() - 3);
            return "部门" + deptIdStr + "知识库";
        } else if ("public_kb".equals(collectionName)) {
            return "公共知识库";
        } else if ("private_kb".equals(collectionName)) {
            return "个人私有知识库";
        }
        return collectionName;
    }

    /**
     * Inserts one row per call, with path "/knowledge/<name>" and the same owner and visibility
     * rules as the remote create. Errors are logged and swallowed, so a failed local record does
     * not undo a remote collection that was created.
     */
    private void saveKnowledgeBasePath(String collectionName, Long deptId, Long userId) {
        try {
            String deptName = getDepartmentName(deptId);
            KnowledgeBasePath kbPath = new KnowledgeBasePath();
            kbPath.setName(collectionName);
            kbPath.setDisplayName(generateDisplayName(collectionName, deptId));
            kbPath.setPath("/knowledge/" + collectionName);
            kbPath.setDepartment(deptName);
            kbPath.setUploader(userId != null ? userId.toString() : "system");
            kbPath.setOwnerType(deptId != null ? "department" : "personal");
            kbPath.setVisibility("public");
            kbPath.setDescription("自动创建的向量库");
            kbPath.setCreateTime(LocalDateTime.now());
            kbPath.setUpdateTime(LocalDateTime.now());
            knowledgeBasePathMapper.insert(kbPath);
            log.info("保存知识库路径记录成功: collectionName={}, departmentName={}", collectionName, deptName);
        } catch (Exception e) {
            log.error("保存知识库路径记录失败: collectionName={}", collectionName, e);
        }
    }

    /**
     * Never throws. The outcome is always in the returned map under "success", plus "message" on
     * failure or the RAG service's own JSON fields on success.
     */
    private Map<String, Object> uploadToRAG(String collection, String filename, byte[] fileContent) {
        Map<String, Object> result = new HashMap<>();
        try {
            String url = aiApiConfig.getFullUrl(aiApiConfig.getDocument().getUpload());

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);

            // ByteArrayResource reports no filename by default. This override supplies one so the
            // multipart "file" part carries the stored file name.
            ByteArrayResource fileResource = new ByteArrayResource(fileContent) {
                @Override
                public String getFilename() {
                    return filename;
                }
            };

            // The part names "file" and "collection" are the form fields the upload endpoint
            // reads.
            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            body.add("file", fileResource);
            body.add("collection", collection);

            HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(body, headers);
            ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, Object> responseMap = objectMapper.readValue(
                        response.getBody(),
                        new TypeReference<Map<String, Object>>() {
                        }
                );
                // The service's fields, such as chunkCount, are copied first, and "success" is
                // then forced to true so a response field with the same name cannot override it.
                result.putAll(responseMap);
                result.put("success", true);
            } else {
                String errorBody = response.getBody() != null ? response.getBody() : "";
                result.put("success", false);
                // Example message: "RAG服务返回错误: 502 BAD_GATEWAY - <body>". It later feeds the
                // 500-substring classification in the callers.
                result.put("message", "RAG服务返回错误: " + response.getStatusCode() + " - " + errorBody);
            }
        } catch (Exception e) {
            // Any exception, including a response body that is not a JSON object, becomes
            // success=false with the exception message.
            result.put("success", false);
            result.put("message", e.getMessage());
            log.error("上传文件到RAG服务失败", e);
        }
        return result;
    }

    /**
     * Posts with no body to the sync endpoint. Every outcome is logged only, so sync problems
     * never affect the file's status.
     */
    private void triggerSync() {
        try {
            String url = aiApiConfig.getFullUrl(aiApiConfig.getSync().getTrigger());
            log.info("触发AI端文档同步: {}", url);
            ResponseEntity<String> response = restTemplate.postForEntity(url, null, String.class);
            if (response.getStatusCode().is2xxSuccessful()) {
                log.info("文档同步触发成功");
            } else {
                log.warn("文档同步触发失败: status={}, body={}", response.getStatusCode(), response.getBody());
            }
        } catch (Exception e) {
            log.warn("触发文档同步时发生异常: {}", e.getMessage());
        }
    }

    /**
     * 更新文件向量化状态（使用独立事务）
     * @param fileId 文件ID
     * @param vectorizeStatus 向量化状态
     * @param errorMessage 错误信息（可为null）
     */
    @Transactional(
            propagation = Propagation.REQUIRES_NEW,
            rollbackFor = Exception.class)
    public void updateFileProcessStatus(Long fileId, String vectorizeStatus, String errorMessage) {
        // A null id is logged and ignored, so the caller never sees an error for it.
        if (fileId == null) {
            log.warn("更新文件状态失败: fileId为null");
            return;
        }

        try {
            File file = fileMapper.selectById(fileId);
            if (file != null) {
                log.info("更新文件向量化状态: fileId={}, 从 {} 变为 {}", fileId, file.getProcessStatus(), vectorizeStatus);
                file.setProcessStatus(vectorizeStatus);
                // A null message keeps the previous processMessage; a longer one is cut to its
                // first 500 characters before it is stored.
                if (errorMessage != null) {
                    if (errorMessage.length() > 500) {
                        errorMessage = errorMessage.substring(0, 500);
                    }
                    file.setProcessMessage(errorMessage);
                }

                // 更新处理步骤状态
                if (VECTORIZE_STATUS_VECTORIZING.equals(vectorizeStatus)) {
                    file.setProcessStepStatus(FileProcessStepStatus.VECTORIZING.getCode());
                    file.setProcessStepMessage(FileProcessStepStatus.VECTORIZING.getDescription());
                } else if (VECTORIZE_STATUS_INDEXED.equals(vectorizeStatus)) {
                    file.setProcessStepStatus(FileProcessStepStatus.VECTORIZED.getCode());
                    file.setProcessStepMessage(FileProcessStepStatus.VECTORIZED.getDescription());
                } else if (VECTORIZE_STATUS_FAILED.equals(vectorizeStatus)) {
                    file.setProcessStepStatus(FileProcessStepStatus.VECTORIZE_FAILED.getCode());
                    // The step message is the failure description, then ": ", then the already-cut
                    // message. It is cut again after joining so that the prefix cannot push it
                    // past 500 characters.
                    String stepMessage = FileProcessStepStatus.VECTORIZE_FAILED.getDescription() + ": " + (errorMessage != null ? errorMessage : "");
                    if (stepMessage.length() > 500) {
                        stepMessage = stepMessage.substring(0, 500);
                    }
                    file.setProcessStepMessage(stepMessage);
                }

                file.setUpdateTime(LocalDateTime.now());
                // Zero updated rows is only logged, not treated as an error.
                int result = fileMapper.updateById(file);
                if (result > 0) {
                    log.debug("文件状态更新成功: fileId={}", fileId);
                } else {
                    log.warn("文件状态更新失败: fileId={}, status={}, 未影响任何行", fileId, vectorizeStatus);
                }
            } else {
                log.warn("更新文件状态失败: fileId={} 对应的文件不存在", fileId);
            }
        } catch (Exception e) {
            log.error("更新文件向量化状态失败: fileId={}, status={}, error={}", fileId, vectorizeStatus, e.getMessage(), e);
            // Wraps every failure and rethrows it. When called from the vectorize catch blocks,
            // this exception escapes in place of the vectorize error being reported.
            throw new RuntimeException("更新文件状态失败", e);
        }
    }

    /**
     * Builds a fixed-difficulty (3) request whose filePath uses the same "collection/filename"
     * form as vectorDbAddress. The requestId is "auto_gen_<fileId>_<millis>", for example
     * "auto_gen_42_<millis>".
     */
    private void triggerExamGeneration(Long fileId, String collection, String filename, Long userId) {
        try {
            log.info("触发出题任务: fileId={}, collection={}, filename={}", fileId, collection, filename);
            
            ExamGenerateRequest request = new ExamGenerateRequest();
            request.setFileId(fileId);
            request.setCollection(collection);
            request.setFilePath(collection + "/" + filename);
            request.setDifficulty(3);
            request.setRequestId("auto_gen_" + fileId + "_" + System.currentTimeMillis());
            
            asyncExamService.generateQuestionsAsync(request);
            
            log.info("出题任务已触发: requestId={}", request.getRequestId());
            
        } catch (Exception e) {
            // Any failure to start question generation is logged and swallowed, so the file stays
            // INDEXED.
            log.error("触发出题任务失败: fileId={}", fileId, e);
        }
    }
}
