/*
 * Exposes REST endpoints under /collection that manage vector collections, the documents inside
 * them and their chunks by forwarding each request to a remote AI/RAG service through
 * RestTemplate, and keeps the local knowledge_base_path, collection_file and file tables in step
 * with the remote results. Write endpoints first check login through getCurrentUserId and build
 * the remote URL from AiApiConfig. They touch local rows only after the remote call reports a 2xx
 * status, or a 400 that reads as "already exists" when creating a collection. Vectorization and
 * exam generation run in the background after the file's processing status is set, so those
 * requests return at once. Document removals end with a sync trigger to the AI side. Each endpoint
 * catches its own exceptions and turns them into an error Result.
 */
package top.tqx.demo_1.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.config.AiApiConfig;
import top.tqx.demo_1.entity.CollectionFile;
import top.tqx.demo_1.entity.Department;
import top.tqx.demo_1.entity.File;
import top.tqx.demo_1.entity.KnowledgeBasePath;
import top.tqx.demo_1.enums.FileProcessStepStatus;
import top.tqx.demo_1.mapper.CollectionFileMapper;
import top.tqx.demo_1.mapper.DepartmentMapper;
import top.tqx.demo_1.mapper.FileMapper;
import top.tqx.demo_1.mapper.KnowledgeBasePathMapper;
import top.tqx.demo_1.mapper.QuestionMapper;
import top.tqx.demo_1.service.AsyncVectorizeService;
import top.tqx.demo_1.service.CollectionFileService;
import top.tqx.demo_1.vo.CollectionVO;

/**
 * 知识库/文档控制器
 * 提供向量库和文档的CRUD操作，与AI端同步
 */
@Tag(name = "知识库管理", description = "向量库和文档的CRUD操作，与AI端同步")
@RestController
@RequestMapping("/collection")
public class CollectionController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(CollectionController.class);

    /**
     * Supplies the remote base URL and the per-operation path templates. getFullUrl turns a
     * template into an absolute URL, and the methods below fill the {name}, {filename}, {id} and
     * {path} placeholders by plain string replacement, with no escaping of their own.
     */
    @Resource
    private AiApiConfig aiApiConfig;

    /**
     * The single HTTP client for every remote call here. Each call reads the status of the
     * returned ResponseEntity, and exceptions that escape a call are caught by the surrounding
     * endpoint's try/catch.
     */
    @Resource
    private RestTemplate restTemplate;

    @Resource
    private KnowledgeBasePathMapper knowledgeBasePathMapper;

    @Resource
    private DepartmentMapper departmentMapper;

    @Resource
    private FileMapper fileMapper;

    @Resource
    private QuestionMapper questionMapper;

    /**
     * Used for collection_file lookups (by file id, by collection, by collection plus document
     * name) and for deletes. Status changes in deprecate and restore go through
     * collectionFileMapper instead.
     */
    @Resource
    private CollectionFileService collectionFileService;

    @Resource
    private CollectionFileMapper collectionFileMapper;

    /**
     * Owns the file processing-status updates and the background vectorization tasks. Endpoints
     * mark a file through it first and then submit the task, so the marker is written before any
     * background work on that file starts.
     */
    @Resource
    private AsyncVectorizeService asyncVectorizeService;

    /**
     * Root folder for uploaded files, defaulting to ./uploads/. A file row's relative filePath is
     * resolved against it, and the result must exist on disk before vectorization is submitted.
     */
    @Value("${file.upload.path:./uploads/}")
    private String uploadPath;

    @Resource
    private top.tqx.demo_1.service.ExamService examService;

    @Resource
    private top.tqx.demo_1.service.QuestionService questionService;

    /**
     * 通知AI端触发文档同步
     * 在文档增删操作后调用此方法
     */
    private void triggerSync() {
        // Asks the AI side to resynchronise its documents with an empty POST body. A non-2xx reply
        // is only logged as a warning, and any exception is swallowed, so a failed sync never
        // changes the result of the delete that called it.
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
            // 同步失败不影响主操作，只记录日志
            log.warn("触发文档同步时发生异常: {}", e.getMessage());
        }
    }

    // ==================== Collection（向量库）操作 ====================

    /**
     * 获取向量库列表（从本地数据库查询）
     * GET /collection
     */
    @Operation(summary = "获取向量库列表", description = "从本地数据库获取所有向量库列表")
    @GetMapping
    public Result<List<CollectionVO>> getCollections(HttpServletRequest request) {
        // Builds the list purely from local knowledge_base_path rows and makes no remote call.
        // Rows come back in whatever order the unfiltered selectList returns them.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            log.info("从本地数据库获取向量库列表");

            // 直接从本地数据库查询 knowledge_base_path 表
            List<KnowledgeBasePath> kbPaths = knowledgeBasePathMapper.selectList(null);

            // Each row becomes one CollectionVO, so an empty table yields an empty list and a
            // success result, not an error.
            List<CollectionVO> result = new ArrayList<>();
            for (KnowledgeBasePath kbPath : kbPaths) {
                CollectionVO vo = new CollectionVO();
                vo.setName(kbPath.getName());
                // Falls back to the technical name when no display name is stored. For example, a
                // row named dept_7_kb with a null display name is shown as dept_7_kb.
                vo.setDisplayName(kbPath.getDisplayName() != null ? kbPath.getDisplayName() : kbPath.getName());
                vo.setDescription(kbPath.getDescription());
                vo.setDepartment(kbPath.getDepartment());

                vo.setDocumentCount(0); // 文档数量暂时设为0
                vo.setCreateTime(kbPath.getCreateTime());

                result.add(vo);
            }

            log.info("获取向量库列表成功，共 {} 个", result.size());
            return success(result);

        } catch (Exception e) {
            log.error("获取向量库列表失败", e);
            return error("获取向量库列表失败: " + e.getMessage());
        }
    }

    /**
     * 创建向量库
     * POST /collection
     */
    @Operation(summary = "创建向量库", description = "在AI端创建向量库并同步到knowledge_base_path表")
    @PostMapping
    public Result<CollectionVO> createCollection(
            @Parameter(description = "向量库名称", required = true)
            @RequestParam String name,
            @Parameter(description = "显示名称")
            @RequestParam(required = false) String displayName,
            @Parameter(description = "所属部门ID")
            @RequestParam(required = false) Long departmentId,
            @Parameter(description = "描述")
            @RequestParam(required = false) String description,
            HttpServletRequest request) {
        // Creates the collection remotely first and inserts the local knowledge_base_path row only
        // afterwards. This keeps the local table from listing a collection the AI side lacks.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // Only null and the empty string are rejected; a name made only of spaces passes this
            // check and goes to the remote service as is.
            if (name == null || name.isEmpty()) {
                return error("向量库名称不能为空");
            }

            // 检查本地数据库中是否已存在
            KnowledgeBasePath existingKb = getKnowledgeBasePathByName(name);
            // The duplicate check runs against the local table only. A collection that exists
            // remotely but not locally passes here and is handled by the 400 branch below.
            if (existingKb != null) {
                return error("向量库已存在: " + name);
            }

            // 部门名称映射：ID -> 名称（从数据库查询）
            String departmentName = getDepartmentName(departmentId);

            // 调用RAG服务创建向量库
            String url = aiApiConfig.getFullUrl(aiApiConfig.getCollection().getCreate());
            log.info("调用RAG服务创建向量库: {}", url);

            // The remote API expects snake_case keys. department and description are added only
            // when present, so an unresolved department id sends no department at all.
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("name", name);
            // Mirrors the local row: display_name defaults to the name itself when none is
            // supplied.
            requestBody.put("display_name", displayName != null ? displayName : name);
            if (departmentName != null) {
                requestBody.put("department", departmentName);
            }
            if (description != null) {
                requestBody.put("description", description);
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);

            // A JSON POST. The resolved department name is sent, not the numeric id the client
            // passed.
            ResponseEntity<String> response = restTemplate.postForEntity(url, entity, String.class);

            // 检查 AI 端创建结果
            // 200-299: 成功
            // 400: 可能已存在（也视为成功，继续同步到本地数据库）
            // 其他: 失败
            boolean aiSuccess = false;
            // A 2xx status is success. A 400 counts as success only when its body contains "已存在",
            // "exists" or "already". For example, a 400 whose body reads "collection already
            // exists" sets aiSuccess, and the local row is then inserted. A 400 with any other
            // body returns an error at once.
            if (response.getStatusCode().is2xxSuccessful()) {
                aiSuccess = true;
            } else if (response.getStatusCode().value() == 400) {
                // 检查错误消息，如果是已存在错误，视为成功，继续同步本地数据库
                String body = response.getBody() != null ? response.getBody() : "";
                log.warn("AI服务返回400错误: {}", body);
                if (body.contains("已存在") || body.contains("exists") || body.contains("already")) {
                    log.warn("AI端向量库已存在，同步本地记录: {}", name);
                    aiSuccess = true;
                } else {
                    return error("创建向量库失败: " + response.getStatusCode() + " - " + body);
                }
            }

            // Any status outside 2xx and 400 that comes back as a response, rather than as an
            // exception, ends here without touching the local table.
            if (!aiSuccess) {
                return error("创建向量库失败: " + response.getStatusCode());
            }

            // AI端创建成功后，写入本地数据库
            KnowledgeBasePath knowledgeBase = new KnowledgeBasePath();
            knowledgeBase.setName(name);
            knowledgeBase.setDisplayName(displayName != null ? displayName : name);
            // The stored path is derived from the name, so creating "hr" records "/knowledge/hr".
            knowledgeBase.setPath("/knowledge/" + name);  // 默认路径
            knowledgeBase.setDepartment(departmentName);
            knowledgeBase.setDescription(description);
            // Stores the creator's numeric id as a string in the uploader column.
            knowledgeBase.setUploader(userId.toString());
            // Ownership follows whether the department id resolved to a name. A missing or unknown
            // id gives "personal". Visibility is set to "public" in both cases.
            knowledgeBase.setOwnerType(departmentName != null ? "department" : "personal");
            knowledgeBase.setVisibility("public");
            knowledgeBase.setCreateTime(java.time.LocalDateTime.now());
            knowledgeBase.setUpdateTime(java.time.LocalDateTime.now());

            // If this insert throws, the remote collection already exists and the endpoint still
            // reports an error. A later create with the same name reaches the remote 400 "exists"
            // path and then inserts the local row.
            knowledgeBasePathMapper.insert(knowledgeBase);

            // 转换为VO返回
            CollectionVO vo = new CollectionVO();
            vo.setName(knowledgeBase.getName());
            vo.setDisplayName(knowledgeBase.getDisplayName());
            vo.setDepartment(knowledgeBase.getDepartment());
            vo.setDescription(knowledgeBase.getDescription());
            vo.setOwnerType(knowledgeBase.getOwnerType());
            vo.setVisibility(knowledgeBase.getVisibility());
            vo.setUploader(knowledgeBase.getUploader());
            vo.setCreateTime(knowledgeBase.getCreateTime());

            log.info("创建向量库成功: name={}, displayName={}, departmentName={}, departmentId={}, userId={}",
                    name, displayName, departmentName, departmentId, userId);
            return success(vo);

        } catch (Exception e) {
            log.error("创建向量库失败", e);
            return error("创建向量库失败: " + e.getMessage());
        }
    }

    /**
     * 根据部门ID获取部门名称
     */
    private String getDepartmentName(Long deptId) {
        // Returns null in four cases: no id, no such department, a department without a name, or a
        // failed lookup. A failed lookup is logged and not rethrown, so callers carry on with a
        // null department.
        if (deptId == null) {
            return null;
        }
        try {
            Department dept = departmentMapper.selectById(deptId);
            if (dept != null && dept.getDeptName() != null) {
                return dept.getDeptName();
            }
        } catch (Exception e) {
            log.warn("查询部门名称失败: deptId={}", deptId, e);
        }
        return null;
    }

    /**
     * 修改向量库
     * PUT /collection/{name}
     */
    @Operation(summary = "修改向量库", description = "更新AI端向量库信息并同步到knowledge_base_path表")
    @PutMapping("/{name}")
    public Result<CollectionVO> updateCollection(
            @Parameter(description = "向量库名称", required = true)
            @PathVariable String name,
            @Parameter(description = "显示名称")
            @RequestParam(required = false) String displayName,
            @Parameter(description = "所属部门")
            @RequestParam(required = false) String department,
            @Parameter(description = "描述")
            @RequestParam(required = false) String description,
            HttpServletRequest request) {
        // Updates the remote collection first and then saves the local row. If the local row is
        // missing, a fresh one is built in memory and inserted only after the remote update
        // succeeds.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 先检查本地数据库
            KnowledgeBasePath knowledgeBase = getKnowledgeBasePathByName(name);
            // A missing local row is not an error. The new in-memory record starts with
            // displayName equal to name and takes ownership from whether a department was passed.
            // It has no id yet, and that is how it is recognised below for an insert.
            if (knowledgeBase == null) {
                // 本地数据库中不存在，可能是AI端有但本地没有
                log.warn("本地数据库中未找到向量库: {}, 尝试从AI端同步", name);
                // 用请求参数创建本地记录（AI端修改成功后才写入）
                knowledgeBase = new KnowledgeBasePath();
                knowledgeBase.setName(name);
                knowledgeBase.setDisplayName(name);
                knowledgeBase.setPath("/knowledge/" + name);
                knowledgeBase.setDepartment(department);
                knowledgeBase.setDescription(description);
                knowledgeBase.setUploader(userId.toString());
                knowledgeBase.setOwnerType(department != null ? "department" : "personal");
                knowledgeBase.setVisibility("public");
                knowledgeBase.setCreateTime(java.time.LocalDateTime.now());
                knowledgeBase.setUpdateTime(java.time.LocalDateTime.now());
            }

            // 调用RAG服务修改向量库
            String url = aiApiConfig.getFullUrl(aiApiConfig.getCollection().getUpdate());
            // The {name} placeholder is filled with the raw path variable; no URL encoding is
            // applied in this method.
            url = url.replace("{name}", name);
            log.info("调用RAG服务修改向量库: {}", url);

            Map<String, Object> requestBody = new HashMap<>();
            if (displayName != null) {
                requestBody.put("display_name", displayName);
            }
            if (department != null) {
                requestBody.put("department", department);
            }
            if (description != null) {
                requestBody.put("description", description);
            }

            // This check runs after the local lookup but before any write, so a request with no
            // fields changes neither side. For example, PUT /collection/hr with no parameters
            // returns an error even when hr has no local row.
            if (requestBody.isEmpty()) {
                return error("至少需要提供一个修改参数");
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);

            // PUT with only the supplied fields, so omitted fields are left alone remotely.
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.PUT, entity, String.class);

            if (!response.getStatusCode().is2xxSuccessful()) {
                String errorMsg = response.getBody() != null ? response.getBody() : "";
                log.error("AI服务返回错误: status={}, body={}", response.getStatusCode(), errorMsg);
                return error("修改向量库失败: " + response.getStatusCode());
            }

            // 更新本地数据库
            if (displayName != null) {
                // Each local field changes only when its parameter was given. A null parameter
                // means "unchanged", so this endpoint cannot clear a field.
                knowledgeBase.setDisplayName(displayName);
            }
            // Passing any department also switches ownerType to "department". Nothing here
            // switches it back to "personal".
            if (department != null) {
                knowledgeBase.setDepartment(department);
                knowledgeBase.setOwnerType("department");
            }
            if (description != null) {
                knowledgeBase.setDescription(description);
            }
            knowledgeBase.setUpdateTime(java.time.LocalDateTime.now());
            // A null id identifies the record built in the missing-row branch, which needs an
            // insert. Rows loaded from the table already have an id and are updated by it.
            if (knowledgeBase.getId() == null) {
                knowledgeBasePathMapper.insert(knowledgeBase);
                log.info("已同步向量库到本地数据库: {}", name);
            } else {
                knowledgeBasePathMapper.updateById(knowledgeBase);
            }

            // 转换为VO返回
            CollectionVO vo = new CollectionVO();
            vo.setName(knowledgeBase.getName());
            vo.setDisplayName(knowledgeBase.getDisplayName());
            vo.setDepartment(knowledgeBase.getDepartment());
            vo.setDescription(knowledgeBase.getDescription());
            vo.setOwnerType(knowledgeBase.getOwnerType());
            vo.setVisibility(knowledgeBase.getVisibility());
            vo.setUploader(knowledgeBase.getUploader());
            vo.setCreateTime(knowledgeBase.getCreateTime());

            log.info("修改向量库成功: name={}, userId={}", name, userId);
            return success(vo);

        } catch (Exception e) {
            log.error("修改向量库失败", e);
            return error("修改向量库失败: " + e.getMessage());
        }
    }

    /**
     * 删除向量库
     * DELETE /collection/{name}
     */
    @Operation(summary = "删除向量库", description = "删除AI端向量库并从knowledge_base_path表移除")
    @DeleteMapping("/{name}")
    public Result<Void> deleteCollection(@Parameter(description = "向量库名称", required = true) @PathVariable String name,
            HttpServletRequest request) {
        // Deletes the remote collection first. A non-2xx reply leaves the local row in place and
        // returns an error.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 调用RAG服务删除向量库
            String url = aiApiConfig.getFullUrl(aiApiConfig.getCollection().getDelete());
            url = url.replace("{name}", name);
            log.info("调用RAG服务删除向量库: {}", url);

            // DELETE without a body. The name is placed into the URL template without encoding.
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, null, String.class);

            if (!response.getStatusCode().is2xxSuccessful()) {
                String errorMsg = response.getBody() != null ? response.getBody() : "";
                log.error("AI服务返回错误: status={}, body={}", response.getStatusCode(), errorMsg);
                return error("删除向量库失败: " + response.getStatusCode());
            }

            // 从本地数据库删除
            KnowledgeBasePath knowledgeBase = getKnowledgeBasePathByName(name);
            if (knowledgeBase != null) {
                knowledgeBasePathMapper.deleteById(knowledgeBase.getId());
            }

            log.info("删除向量库成功: name={}, userId={}", name, userId);
            return success();

        } catch (Exception e) {
            log.error("删除向量库失败", e);
            return error("删除向量库失败: " + e.getMessage());
        }
    }

    /**
     * 获取向量库切片列表
     * GET /collection/{name}/chunks
     */
    @Operation(summary = "获取向量库切片列表", description = "获取指定向量库的所有文档切片")
    @GetMapping("/{name}/chunks")
    public Result<Map<String, Object>> getCollectionChunks(
            @Parameter(description = "向量库名称", required = true)
            @PathVariable String name,
            @Parameter(description = "每页数量")
            @RequestParam(defaultValue = "100") Integer limit,
            @Parameter(description = "偏移量")
            @RequestParam(defaultValue = "0") Integer offset,
            HttpServletRequest request) {
        // A read-only pass-through. The remote JSON object is parsed into a map and returned
        // without reshaping.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 调用RAG服务获取向量库切片
            String url = aiApiConfig.getFullUrl(aiApiConfig.getCollection().getChunks());
            // The query string is appended after the placeholder replacement. With the defaults
            // the URL ends in "?limit=100&offset=0". Neither value is range-checked here.
            url = url.replace("{name}", name) + "?limit=" + limit + "&offset=" + offset;
            log.info("调用RAG服务获取向量库切片: {}", url);

            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);

            // A 2xx reply with no body counts as a failure, just like a non-2xx status.
            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                // A new ObjectMapper per call. readValue throws if the body is not a JSON object,
                // and the outer catch turns that into an error result.
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, Object> body = objectMapper.readValue(response.getBody(),
                        new TypeReference<Map<String, Object>>() {
                        });

                log.info("获取向量库切片成功: collection={}", name);
                return success(body);
            }

            log.error("获取向量库切片失败: status={}, body={}", response.getStatusCode(), response.getBody());
            return error("获取向量库切片失败: " + response.getStatusCode());

        } catch (Exception e) {
            log.error("获取向量库切片失败", e);
            return error("获取向量库切片失败: " + e.getMessage());
        }
    }

    /**
     * 文件向量化 - 将已上传的文件向量化并存储到指定向量库
     * 使用异步处理，立即返回，后台执行向量化操作
     * POST /collection/{name}/vectorize
     */
    @Operation(summary = "文件向量化", description = "将已上传的文件解析并存储到向量库")
    @PostMapping("/{name}/vectorize")
    public Result<Map<String, Object>> vectorizeFile(
            @Parameter(description = "向量库名称", required = true)
            @PathVariable String name,
            @Parameter(description = "文件ID", required = true)
            @RequestParam Long fileId,
            HttpServletRequest request) {
        // Checks that the file row exists, that it has a path, and that the file is on disk, then
        // marks it VECTORIZING and submits the background task. The response only confirms
        // submission, not that vectorization finished.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            log.info("触发文件向量化: collection={}, fileId={}, userId={}", name, fileId, userId);

            // 1. 检查文件是否存在
            File file = fileMapper.selectById(fileId);
            // Every check that follows returns an error without changing the file's status, so a
            // rejected request leaves the previous status intact.
            if (file == null) {
                log.warn("文件不存在: fileId={}", fileId);
                return error("文件不存在");
            }

            // 2. 检查文件路径
            String filePath = file.getFilePath();
            // An empty path means the row exists but no upload was stored for it.
            if (filePath == null || filePath.isEmpty()) {
                log.warn("文件路径为空: fileId={}", fileId);
                return error("文件路径为空，请先上传文件");
            }

            // 构建完整路径
            Path path = Paths.get(uploadPath, filePath).normalize();
            // Paths.get(uploadPath, filePath).normalize() with the default root and filePath
            // docs/a.pdf gives uploads/docs/a.pdf. Files.exists then checks that path relative to
            // the process's working directory.
            if (!Files.exists(path)) {
                log.warn("文件不存在于路径: fullPath={}", path.toAbsolutePath());
                return error("文件不存在于服务器: " + filePath);
            }

            // 3. 更新文件处理状态为向量化中
            asyncVectorizeService.updateFileProcessStatus(fileId, "VECTORIZING", "正在向量化，请稍后...");

            // 4. 提交异步向量化任务
            asyncVectorizeService.vectorizeFileAsync(name, fileId, userId);

            // 5. 立即返回响应
            Map<String, Object> result = new HashMap<>();
            // The reply echoes the collection from the path variable and the VECTORIZING status
            // just written, so a client can poll the file for progress.
            result.put("success", true);
            result.put("message", "向量化任务已提交，正在后台处理中");
            result.put("fileId", fileId);
            result.put("fileName", file.getFileName());
            result.put("collection", name);
            result.put("status", "VECTORIZING");

            log.info("文件向量化任务已提交: collection={}, fileId={}, fileName={}", name, fileId, file.getFileName());
            return success(result);

        } catch (Exception e) {
            log.error("触发文件向量化失败: collection={}, fileId={}", name, fileId, e);
            return error("触发文件向量化失败: " + e.getMessage());
        }
    }

    /**
     * 智能文件向量化 - 自动判断部门和向量库后执行向量化
     * POST /collection/vectorize/smart
     */
    @Operation(summary = "智能文件向量化", description = "自动判断部门向量库并执行向量化，无需指定向量库名称")
    @PostMapping("/vectorize/smart")
    public Result<Map<String, Object>> smartVectorizeFile(
            @Parameter(description = "文件ID", required = true)
            @RequestParam Long fileId,
            HttpServletRequest request) {
        // Works like vectorizeFile, except that the collection name is chosen by
        // determineCollectionForFile from the file's department and public flag, not by the
        // caller.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            log.info("触发智能文件向量化: fileId={}, userId={}", fileId, userId);

            // 1. 检查文件是否存在
            File file = fileMapper.selectById(fileId);
            if (file == null) {
                log.warn("文件不存在: fileId={}", fileId);
                return error("文件不存在");
            }

            // 2. 检查文件路径
            String filePath = file.getFilePath();
            if (filePath == null || filePath.isEmpty()) {
                log.warn("文件路径为空: fileId={}", fileId);
                return error("文件路径为空，请先上传文件");
            }

            // 构建完整路径
            Path path = Paths.get(uploadPath, filePath).normalize();
            // The existence check runs before the collection is chosen, so a file missing from
            // disk never triggers the department lookup.
            if (!Files.exists(path)) {
                log.warn("文件不存在于路径: fullPath={}", path.toAbsolutePath());
                return error("文件不存在于服务器: " + filePath);
            }

            // 3. 确定向量库名称
            String collectionName = determineCollectionForFile(file);
            // The chosen name may be a default such as dept_7_kb that has no knowledge_base_path
            // row yet. This endpoint does not create one.
            log.info("自动确定向量库名称: fileId={}, collection={}", fileId, collectionName);

            // 4. 更新文件处理状态为向量化中
            asyncVectorizeService.updateFileProcessStatus(fileId, "VECTORIZING", "正在向量化，请稍后...");

            // 5. 提交异步向量化任务
            asyncVectorizeService.vectorizeFileAsync(collectionName, fileId, userId);

            // 6. 立即返回响应
            Map<String, Object> result = new HashMap<>();
            // The reported collection is the one chosen automatically, so the client learns where
            // the file is being stored.
            result.put("success", true);
            result.put("message", "向量化任务已提交，正在后台处理中");
            result.put("fileId", fileId);
            result.put("fileName", file.getFileName());
            result.put("collection", collectionName);
            result.put("status", "VECTORIZING");

            log.info("智能文件向量化任务已提交: collection={}, fileId={}, fileName={}", collectionName, fileId,
                    file.getFileName());
            return success(result);

        } catch (Exception e) {
            log.error("触发智能文件向量化失败: fileId={}", fileId, e);
            return error("触发智能文件向量化失败: " + e.getMessage());
        }
    }

    /**
     * 批量智能文件向量化 - 批量自动判断部门和向量库后执行向量化
     * POST /collection/vectorize/batch/smart
     */
    @Operation(summary = "批量智能文件向量化", description = "批量自动判断部门向量库并执行向量化")
    @PostMapping("/vectorize/batch/smart")
    public Result<Map<String, Object>> batchSmartVectorizeFiles(
            @Parameter(description = "文件ID列表", required = true)
            @RequestParam List<Long> fileIds,
            HttpServletRequest request) {
        // Handles each file id on its own. One invalid or failing file is added to failedFiles and
        // the loop continues, so a batch never aborts part-way.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            log.info("触发批量智能文件向量化: fileIds={}, userId={}", fileIds, userId);

            List<Map<String, Object>> submittedFiles = new ArrayList<>();
            List<Map<String, Object>> failedFiles = new ArrayList<>();
            // The batch id comes from the current millisecond, for example "BATCH_1700000000000".
            // Two batches started in the same millisecond get the same id.
            String batchId = "BATCH_" + System.currentTimeMillis();

            // Ids are processed in request order. A duplicated id is handled twice and adds two
            // entries.
            for (Long fileId : fileIds) {
                try {
                    // 检查文件是否存在
                    File file = fileMapper.selectById(fileId);
                    // A missing row, an empty path and a file absent from disk each add one entry
                    // with a short reason and skip to the next id.
                    if (file == null) {
                        Map<String, Object> failed = new HashMap<>();
                        failed.put("fileId", fileId);
                        failed.put("error", "文件不存在");
                        failedFiles.add(failed);
                        continue;
                    }

                    // 检查文件路径
                    String filePath = file.getFilePath();
                    if (filePath == null || filePath.isEmpty()) {
                        Map<String, Object> failed = new HashMap<>();
                        failed.put("fileId", fileId);
                        failed.put("error", "文件路径为空");
                        failedFiles.add(failed);
                        continue;
                    }

                    // 检查文件是否存在于服务器
                    Path path = Paths.get(uploadPath, filePath).normalize();
                    if (!Files.exists(path)) {
                        Map<String, Object> failed = new HashMap<>();
                        failed.put("fileId", fileId);
                        failed.put("error", "文件不存在于服务器");
                        failedFiles.add(failed);
                        continue;
                    }

                    // 确定向量库名称
                    String collectionName = determineCollectionForFile(file);
                    log.info("自动确定向量库名称: fileId={}, collection={}", fileId, collectionName);

                    // 更新文件处理状态为向量化中
                    asyncVectorizeService.updateFileProcessStatus(fileId, "VECTORIZING",
                            String.format("正在向量化，请稍后...（批次ID: %s）", batchId));

                    // 提交异步向量化任务
                    asyncVectorizeService.batchVectorizeFilesAsync(collectionName, fileId, userId, batchId);

                    // 记录提交成功
                    Map<String, Object> submitted = new HashMap<>();
                    // Recorded only after both the status update and the task submission have
                    // returned without throwing.
                    submitted.put("fileId", fileId);
                    submitted.put("fileName", file.getFileName());
                    submitted.put("collection", collectionName);
                    submitted.put("status", "SUBMITTED");
                    submittedFiles.add(submitted);

                    log.info("文件向量化任务已提交: fileId={}, fileName={}, collection={}, batchId={}",
                            fileId, file.getFileName(), collectionName, batchId);

                } catch (Exception e) {
                    // An exception at any step for this id, including the department lookup or the
                    // status update, becomes a failed entry carrying the exception message.
                    log.error("提交文件向量化任务失败: fileId={}", fileId, e);
                    Map<String, Object> failed = new HashMap<>();
                    failed.put("fileId", fileId);
                    failed.put("error", e.getMessage());
                    failedFiles.add(failed);
                }
            }

            // 立即返回响应
            Map<String, Object> result = new HashMap<>();
            // success is true even when every file failed. Callers must read failedCount or
            // failedFiles to detect that.
            result.put("success", true);
            result.put("message", String.format("批量向量化任务已提交: 提交 %d 个, 无效 %d 个",
                    submittedFiles.size(), failedFiles.size()));
            result.put("batchId", batchId);
            result.put("submittedFiles", submittedFiles);
            result.put("failedFiles", failedFiles);
            // total is the size of the request list, duplicates included. Each iteration adds
            // exactly one entry to one of the two lists, so submittedCount plus failedCount equals
            // total. For example, 5 ids with 2 missing give total 5, submitted 3 and failed 2.
            result.put("total", fileIds.size());
            result.put("submittedCount", submittedFiles.size());
            result.put("failedCount", failedFiles.size());

            String message = String.format("批量向量化任务已提交: 提交 %d 个, 无效 %d 个（批次ID: %s）",
                    submittedFiles.size(), failedFiles.size(), batchId);
            log.info(message);
            return success(result);

        } catch (Exception e) {
            log.error("触发批量智能文件向量化失败", e);
            return error("触发批量智能文件向量化失败: " + e.getMessage());
        }
    }

    /**
     * 根据文件信息确定向量库名称
     */
    private String determineCollectionForFile(File file) {
        // Picks the collection in three steps. A file with a department uses the first
        // knowledge_base_path row matching the department name or the conventional name
        // dept_<id>_kb, and falls back to that conventional name when no row matches. A file
        // without a department goes to public_kb or private_kb. Any exception yields public_kb.
        try {
            Long deptId = file.getDeptId();
            // Only an isPublic value of exactly 1 counts as public. Null or any other number
            // selects private_kb below.
            Boolean isPublic = file.getIsPublic() != null && file.getIsPublic() == 1;

            // 优先使用文件所属部门
            if (deptId != null) {
                // 获取部门名称
                String deptName = getDepartmentName(deptId);

                // 1. 先从knowledge_base_path表中查找
                LambdaQueryWrapper<KnowledgeBasePath> wrapper = new LambdaQueryWrapper<>();
                // Department name OR the conventional name, limited to one row by raw SQL appended
                // with last(). Without an ORDER BY, when both conditions match different rows,
                // which one is returned is up to the database. If the department name is null, the
                // equality on it matches no row in SQL, so only the name condition can hit.
                wrapper.eq(KnowledgeBasePath::getDepartment, deptName)
                        .or()
                        .eq(KnowledgeBasePath::getName, "dept_" + deptId + "_kb")
                        .last("LIMIT 1");

                // selectOne can receive at most one row here because of the LIMIT 1 appended
                // above.
                KnowledgeBasePath kb = knowledgeBasePathMapper.selectOne(wrapper);

                // For example, deptId 7 with no matching row returns "dept_7_kb", and a row named
                // "hr_kb" whose department equals the department's name returns "hr_kb".
                if (kb != null) {
                    log.info("找到现有向量库: collection={}, department={}", kb.getName(), deptName);
                    return kb.getName();
                } else {
                    // 2. 向量库不存在时返回按部门ID生成的默认名称
                    String newCollectionName = "dept_" + deptId + "_kb";
                    log.info("未找到向量库，将自动创建: collection={}, department={}", newCollectionName, deptName);
                    return newCollectionName;
                }
            }

            // 使用默认向量库
            String collectionName = isPublic ? "public_kb" : "private_kb";
            log.info("无部门信息，使用默认向量库: collection={}", collectionName);
            return collectionName;

        } catch (Exception e) {
            log.error("确定向量库名称失败，使用默认值", e);
            // Lookup failures send the file to the public collection rather than failing the
            // request.
            return "public_kb";
        }
    }

    /**
     * 文件生成题目 - 对已向量化完成的文件生成考试题目
     * POST /collection/{name}/generate-exam
     */
    @Operation(summary = "文件生成题目", description = "对已向量化完成的文件生成考试题目")
    @PostMapping("/{name}/generate-exam")
    public Result<Map<String, Object>> generateExamFromFile(
            @Parameter(description = "向量库名称", required = true)
            @PathVariable String name,
            @Parameter(description = "文件ID", required = true)
            @RequestParam Long fileId,
            @Parameter(description = "题目类型（逗号分隔）", example = "single,multiple")
            @RequestParam(required = false) String questionTypes,
            @Parameter(description = "难度等级（1-5）", example = "3")
            @RequestParam(required = false) Integer difficulty,
            @Parameter(description = "题目数量", example = "10")
            @RequestParam(required = false) Integer questionCount,
            HttpServletRequest request) {
        // Generates questions in the background for a file that already has vector data. The
        // request only validates the file, fills in defaults, marks the status and returns the
        // requestId at once.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            log.info("触发文件生成题目: collection={}, fileId={}, userId={}", name, fileId, userId);

            // 1. 检查文件是否存在
            File file = fileMapper.selectById(fileId);
            // A missing file and a file without a vector address are both rejected before the
            // status is touched.
            if (file == null) {
                log.warn("文件不存在: fileId={}", fileId);
                return error("文件不存在");
            }

            // 2. 检查文件是否已向量化完成
            if (file.getVectorDbAddress() == null || file.getVectorDbAddress().isEmpty()) {
                // A non-empty vectorDbAddress is what this endpoint treats as "vectorization
                // finished"; the processing status is not consulted.
                log.warn("文件未完成向量化，无法生成题目: fileId={}", fileId);
                return error("文件未完成向量化，请先进行向量化处理");
            }

            // 3. 设置默认参数
            if (questionTypes == null || questionTypes.isEmpty()) {
                // Defaults apply only to missing values. A call without the optional parameters
                // asks for "single" questions at difficulty 3, ten of them. An explicit difficulty
                // or count is passed on unchecked.
                questionTypes = "single";
            }
            if (difficulty == null) {
                difficulty = 3;
            }
            if (questionCount == null) {
                questionCount = 10;
            }

            // 4. 构建请求对象
            top.tqx.demo_1.dto.ExamGenerateRequest examRequest = new top.tqx.demo_1.dto.ExamGenerateRequest();
            // The request also carries the stems of the file's existing questions, looked up by
            // the file id as a string, so duplicates can be avoided. Its requestId has the form
            // EXAM_<millis>_<fileId>, for example EXAM_1700000000000_42.
            examRequest.setFileId(fileId);
            examRequest.setQuestionTypes(questionTypes);
            examRequest.setDifficulty(difficulty);
            examRequest.setQuestionCount(questionCount);
            // 该文件已有题目的题干用于去重
            examRequest.setExcludeStems(questionMapper.selectStemsByDocumentId(fileId.toString()));
            // 设置 requestId
            examRequest.setRequestId("EXAM_" + System.currentTimeMillis() + "_" + fileId);

            // 5. 更新文件处理状态为生成题目中
            asyncVectorizeService.updateFileProcessStatus(fileId, "GENERATING_EXAM", "正在生成题目，请稍后...");

            // 6. 异步调用生成题目服务
            CompletableFuture.runAsync(() -> {
                // runAsync without an executor runs on the common ForkJoinPool. The lambda
                // captures the file entity and the request, so it works on the file as it was
                // loaded before the HTTP response was sent.
                try {
                    // Every exception inside the task is caught below, so the future always
                    // completes normally. Failures reach callers only through the file's status
                    // fields.
                    log.info("开始异步生成题目: fileId={}, requestId={}", fileId, examRequest.getRequestId());

                    // 调用 ExamService.generateQuestionsWithFileId()，再按准备好的参数生成并保存题目
                    Map<String, Object> result = examService.generateQuestionsWithFileId(examRequest);
                    examService.generateQuestions(examRequest);

                    // 更新文件状态为成功
                    asyncVectorizeService.updateFileProcessStatus(fileId, "EXAM_GENERATED", "题目生成成功");
                    // The entity loaded by the request is updated and written back by id after the
                    // service status update.
                    file.setExamStatus("GENERATED");
                    fileMapper.updateById(file);

                    log.info("题目生成成功: fileId={}, result={}", fileId, result);

                } catch (Exception e) {
                    log.error("题目生成失败: fileId={}", fileId, e);

                    // 更新文件状态为失败
                    asyncVectorizeService.updateFileProcessStatus(fileId, "EXAM_FAILED",
                            "题目生成失败: " + e.getMessage());
                    // On failure both the service status (EXAM_FAILED) and the entity fields
                    // examStatus FAILED and processMessage carry the exception message.
                    file.setExamStatus("FAILED");
                    file.setProcessMessage("题目生成失败: " + e.getMessage());
                    fileMapper.updateById(file);
                }
            });

            // 7. 立即返回响应
            Map<String, Object> result = new HashMap<>();
            // The reply reports "GENERATING", while the status written to the file is
            // "GENERATING_EXAM".
            result.put("success", true);
            result.put("message", "题目生成任务已提交，正在后台处理中");
            result.put("fileId", fileId);
            result.put("fileName", file.getFileName());
            result.put("collection", name);
            result.put("requestId", examRequest.getRequestId());
            result.put("status", "GENERATING");

            log.info("文件题目生成任务已提交: collection={}, fileId={}, fileName={}, requestId={}",
                    name, fileId, file.getFileName(), examRequest.getRequestId());
            return success(result);

        } catch (Exception e) {
            log.error("触发文件生成题目失败: collection={}, fileId={}", name, fileId, e);
            return error("触发文件生成题目失败: " + e.getMessage());
        }
    }

    /**
     * 级联软删除文件及题目
     * POST /collection/cascade-delete/{fileId}
     */
    @Operation(summary = "级联软删除文件及题目", description = "软删除文件并自动软删除该文件对应的所有题目")
    @PostMapping("/cascade-delete/{fileId}")
    public Result<Map<String, Object>> cascadeSoftDeleteFile(
            @Parameter(description = "文件ID", required = true)
            @PathVariable Long fileId,
            HttpServletRequest request) {
        // Soft-deletes the file and all its questions. Rows are kept and marked, not removed, and
        // neither the vector data nor the remote document is touched.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            log.info("开始级联软删除: fileId={}, userId={}", fileId, userId);

            // 1. 检查文件是否存在
            File file = fileMapper.selectById(fileId);
            // A missing file and an already soft-deleted one are reported as distinct errors.
            if (file == null) {
                log.warn("文件不存在: fileId={}", fileId);
                return error("文件不存在");
            }

            // 2. 检查文件是否已被删除
            if (file.getStatus() != null && file.getStatus() == 0) {
                // Status 0 marks a soft-deleted file. A null status is treated as live, so such a
                // file can be deleted.
                log.warn("文件已被软删除: fileId={}", fileId);
                return error("文件已被软删除");
            }

            // The name is captured before the update so the log and the reply can use it.
            String documentName = file.getFileName();

            // 3. 软删除该文件的所有题目
            int deletedQuestionCount = questionService.softDeleteByFileId(fileId);
            // Questions are soft-deleted first. If the file update below throws, the questions
            // stay deleted and the endpoint returns an error.
            log.info("题目软删除完成: fileId={}, documentName={}, 删除数量={}",
                    fileId, documentName, deletedQuestionCount);

            // 4. 软删除文件（设置状态为0）
            file.setStatus(0);
            file.setUpdateTime(java.time.LocalDateTime.now());
            file.setProcessStatus("DELETED");
            file.setProcessStepStatus("DELETED");
            file.setProcessStepMessage("文件已软删除");
            // The vectorDbAddress is left as it was, so the file still reads as vectorized to
            // other endpoints.
            fileMapper.updateById(file);

            log.info("文件软删除完成: fileId={}, fileName={}", fileId, documentName);

            // 5. 返回结果
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("message", "文件和题目已成功软删除");
            result.put("fileId", fileId);
            result.put("fileName", documentName);
            result.put("deletedQuestionCount", deletedQuestionCount);

            return success(result);

        } catch (Exception e) {
            log.error("级联软删除失败: fileId={}", fileId, e);
            return error("级联软删除失败: " + e.getMessage());
        }
    }

    /**
     * 删除文件向量化数据
     * POST /collection/{name}/devectorize
     */
    @Operation(summary = "删除文件向量化数据", description = "删除文件的向量化数据，如果存在关联题目则先软删除题目")
    @PostMapping("/{name}/devectorize")
    public Result<Map<String, Object>> devectorizeFile(
            @Parameter(description = "向量库名称", required = true)
            @PathVariable String name,
            @Parameter(description = "文件ID", required = true)
            @RequestParam Long fileId,
            HttpServletRequest request) {
        // Removes a file's vectors from the RAG service and returns the file to the uploaded
        // state. Linked questions and the collection_file link are removed too, and the AI side is
        // told to sync.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // The collection path variable is only logged. The remote delete takes its collection
            // and file name from the stored vectorDbAddress.
            log.info("开始删除文件向量化数据: collection={}, fileId={}, userId={}", name, fileId, userId);

            // 1. 检查文件是否存在
            File file = fileMapper.selectById(fileId);
            if (file == null) {
                log.warn("文件不存在: fileId={}", fileId);
                return error("文件不存在");
            }

            // 2. 检查文件是否已向量化
            if (file.getVectorDbAddress() == null || file.getVectorDbAddress().isEmpty()) {
                // Without a stored address there is nothing to delete remotely, so the request
                // stops before any change.
                log.warn("文件没有向量化数据: fileId={}", fileId);
                return error("文件没有向量化数据");
            }

            // 3. 软删除该文件的所有题目（如果存在）
            int deletedQuestionCount = questionService.softDeleteByFileId(fileId);
            // The question soft-delete happens before the remote delete. If that remote delete
            // then fails, the questions stay soft-deleted while the file keeps its vector address.
            if (deletedQuestionCount > 0) {
                log.info("检测到关联题目，已软删除: fileId={}, 删除数量={}", fileId, deletedQuestionCount);
            }

            // 4. 调用RAG服务删除向量化数据
            String vectorDbAddress = file.getVectorDbAddress();
            // Throws when the remote delete fails, which skips every local change below and
            // returns an error, so the address is never cleared while the vectors still exist.
            deleteDocumentFromRAG(vectorDbAddress);
            log.info("已删除RAG服务中的向量化数据: fileId={}, vectorDbAddress={}", fileId, vectorDbAddress);

            // 5. 清空向量化地址并重置处理状态
            file.setVectorDbAddress(null);
            // PENDING together with the UPLOADED step code and description lets the file be
            // vectorized again.
            file.setProcessStatus("PENDING");
            file.setProcessStepStatus(FileProcessStepStatus.UPLOADED.getCode());
            file.setProcessStepMessage(FileProcessStepStatus.UPLOADED.getDescription());
            file.setUpdateTime(java.time.LocalDateTime.now());
            // updateById is given a null vectorDbAddress. Whether that column is cleared in the
            // database depends on the mapper's field update strategy.
            fileMapper.updateById(file);

            // 6. 同步删除本地数据库中的文档关联
            CollectionFile cf = collectionFileService.findByFileId(fileId);
            // Only the first link found for the file id is removed; a file with no link is
            // skipped.
            if (cf != null) {
                collectionFileService.delete(cf.getId());
                log.info("已删除本地数据库文档关联: fileId={}", fileId);
            }

            // 7. 触发AI端同步
            triggerSync();

            // 8. 返回结果
            Map<String, Object> result = new HashMap<>();
            // deletedQuestionCount can be 0 when the file had no questions.
            result.put("success", true);
            result.put("message", "向量化数据已删除");
            result.put("fileId", fileId);
            result.put("fileName", file.getFileName());
            result.put("deletedQuestionCount", deletedQuestionCount);

            log.info("文件向量化数据删除完成: collection={}, fileId={}, fileName={}", name, fileId, file.getFileName());
            return success(result);

        } catch (Exception e) {
            log.error("删除文件向量化数据失败: collection={}, fileId={}", name, fileId, e);
            return error("删除文件向量化数据失败: " + e.getMessage());
        }
    }

    /**
     * 从RAG服务删除文档
     */
    private void deleteDocumentFromRAG(String vectorDbAddress) {
        // Deletes one document remotely, using the last two '/'-separated segments of the address
        // as collection and file name. Failures raised after parsing are rethrown as
        // IllegalStateException so callers can stop.
        try {
            // A null or empty address returns silently, which callers see as success.
            if (vectorDbAddress == null || vectorDbAddress.isEmpty()) {
                return;
            }

            // For example "kb/dept_7_kb/report.pdf" splits into three parts, giving collection
            // dept_7_kb and file report.pdf. An address without any '/' yields one part and
            // returns after a warning without throwing, so callers go on to clear it locally.
            String[] parts = vectorDbAddress.split("/");
            if (parts.length < 2) {
                log.warn("无效的vectorDbAddress格式: {}", vectorDbAddress);
                return;
            }

            // Only the last two segments are used, so any leading segments of the address are
            // ignored.
            String collection = parts[parts.length - 2];
            String filename = parts[parts.length - 1];

            // The document path is appended as /<collection>/<filename> after the base delete URL,
            // not substituted into a template.
            String url = aiApiConfig.getFullUrl(aiApiConfig.getDocument().getDelete());
            // RestTemplate encodes the URL once itself; a URLEncoder pass here would encode the name twice
            url = url + "/" + collection + "/" + filename;

            log.info("调用RAG服务删除文档: {}", url);
            // DELETE without a body. The reply body is only logged.
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, null, String.class);

            if (!response.getStatusCode().is2xxSuccessful()) {
                log.warn("删除RAG文档失败: status={}, body={}", response.getStatusCode(), response.getBody());
                // A non-2xx status becomes an exception here. The catch below wraps it once more,
                // so callers receive an IllegalStateException in both cases.
                throw new IllegalStateException(String.valueOf(response.getStatusCode()));
            } else {
                log.info("RAG文档删除成功: collection={}, filename={}", collection, filename);
            }
        } catch (Exception e) {
            // The original exception is kept as the cause of the rethrown one.
            log.error("删除RAG文档异常: vectorDbAddress={}", vectorDbAddress, e);
            // 向量未删除时不能清空本地记录，交给调用方报错
            throw new IllegalStateException("删除RAG文档失败: " + e.getMessage(), e);
        }
    }

    // ==================== Document（文档）操作 ====================

    /**
     * 获取文档列表
     * GET /collection/{name}/documents
     */
    @Operation(summary = "获取文档列表", description = "从本地数据库获取指定向量库中的文档列表")
    @GetMapping("/{name}/documents")
    public Result<List<Map<String, Object>>> getDocuments(
            @Parameter(description = "向量库名称", required = true) @PathVariable String name,
            HttpServletRequest request) {
        // Reads the document list from the local collection_file table only, with no remote call.
        // An unknown collection returns an empty list.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            log.info("从本地数据库获取文档列表: collection={}", name);

            // 从本地数据库获取文档列表
            List<CollectionFile> collectionFiles = collectionFileService.findByCollectionName(name);

            // Each map uses the keys name, type, path, fileId, status and createTime.
            List<Map<String, Object>> documents = new ArrayList<>();
            for (CollectionFile cf : collectionFiles) {
                Map<String, Object> doc = new HashMap<>();
                doc.put("name", cf.getDocName());
                doc.put("type", cf.getDocType());
                doc.put("path", cf.getFilePath());
                doc.put("fileId", cf.getFileId());
                // Status 1 is written by restore and 0 by deprecate, so clients can tell
                // deprecated documents apart.
                doc.put("status", cf.getStatus());
                doc.put("createTime", cf.getCreateTime());
                documents.add(doc);
            }

            log.info("获取文档列表成功: collection={}, count={}", name, documents.size());
            return success(documents);

        } catch (Exception e) {
            log.error("获取文档列表失败", e);
            return error("获取文档列表失败: " + e.getMessage());
        }
    }

    /**
     * 删除文档
     * DELETE /collection/{name}/documents/{filename}
     */
    @Operation(summary = "删除文档", description = "从向量库中删除指定文档，同步更新本地数据库")
    @DeleteMapping("/{name}/documents/{filename}")
    public Result<Void> deleteDocument(
            @Parameter(description = "向量库名称", required = true) @PathVariable String name,
            @Parameter(description = "文档文件名", required = true) @PathVariable String filename,
            @Parameter(description = "文件ID（优先使用，避免同名文件删除错误）") @RequestParam(required = false) Long fileId,
            HttpServletRequest request) {
        // Deletes the remote document first. The local collection_file link is removed only after
        // a 2xx reply, and the AI side is then told to sync.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 调用RAG服务删除文档
            String url = aiApiConfig.getFullUrl(aiApiConfig.getDocument().getDelete());
            // filename 由 RestTemplate 统一做一次URL编码
            url = url + "/" + name + "/" + filename;
            log.info("调用RAG服务删除文档: {}", url);

            // A non-2xx reply returns an error before any local change and without a sync.
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, null, String.class);

            if (!response.getStatusCode().is2xxSuccessful()) {
                String errorMsg = response.getBody() != null ? response.getBody() : "";
                log.error("AI服务返回错误: status={}, body={}", response.getStatusCode(), errorMsg);
                return error("删除文档失败: " + response.getStatusCode());
            }

            // 从本地数据库删除文档关联记录
            // 优先使用fileId查询，避免同名文件删除错误
            CollectionFile cf = null;
            // The file id is tried first because two collection_file rows can share a document
            // name. The name lookup runs only when no id was given or nothing matched it.
            if (fileId != null) {
                cf = collectionFileService.findByFileId(fileId);
                log.info("通过fileId查找collection_file: fileId={}, result={}", fileId, cf != null ? "找到" : "未找到");
            }
            // 如果fileId查不到，再通过collection+filename查询
            if (cf == null) {
                cf = collectionFileService.findByCollectionAndDocName(name, filename);
                log.info("通过collection+filename查找collection_file: name={}, filename={}, result={}", name, filename,
                        cf != null ? "找到" : "未找到");
            }
            // At most one link row is removed. A document with no local link still counts as
            // deleted.
            if (cf != null) {
                collectionFileService.delete(cf.getId());
                log.info("本地数据库文档关联已删除: collection={}, filename={}, fileId={}", name, filename, cf.getFileId());
            }

            // The fileId logged is the request parameter and may be null.
            log.info("删除文档成功: collection={}, filename={}, fileId={}, userId={}", name, filename, fileId, userId);

            // 触发AI端同步
            triggerSync();

            return success();

        } catch (Exception e) {
            log.error("删除文档失败", e);
            return error("删除文档失败: " + e.getMessage());
        }
    }

    /**
     * 废止文档
     * POST /collection/{name}/documents/{filename}/deprecate
     * 将文档标记为废止状态
     */
    @Operation(summary = "废止文档", description = "将文档标记为废止状态，同步更新本地数据库")
    @PostMapping("/{name}/documents/{filename}/deprecate")
    public Result<Map<String, Object>> deprecateDocument(
            @Parameter(description = "向量库名称", required = true) @PathVariable String name,
            @Parameter(description = "文档文件名", required = true) @PathVariable String filename,
            @Parameter(description = "废止原因") @RequestParam(required = false) String reason,
            HttpServletRequest request) {
        // Deprecates a remote document. On a 2xx reply with a body, the matching local link is set
        // to status 0 and the remote JSON is returned.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 调用RAG服务废止文档
            String url = aiApiConfig.getFullUrl(aiApiConfig.getDocument().getDeprecate());
            // Both placeholders take the raw path values, for example name "hr" and filename
            // "a.pdf" into the template's {name} and {filename}.
            url = url.replace("{name}", name).replace("{filename}", filename);
            log.info("调用RAG服务废止文档: {}", url);

            // 构建请求体
            Map<String, Object> requestBody = new HashMap<>();
            // An empty or missing reason is left out, and the request body is then an empty JSON
            // object.
            if (reason != null && !reason.isEmpty()) {
                requestBody.put("reason", reason);
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);

            ResponseEntity<String> response = restTemplate.postForEntity(url, entity, String.class);

            // A 2xx reply with no body counts as a failure, so the local status stays unchanged.
            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                // 解析响应
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, Object> body = objectMapper.readValue(response.getBody(),
                        new TypeReference<Map<String, Object>>() {
                        });

                // 同步更新本地数据库状态
                CollectionFile cf = collectionFileService.findByCollectionAndDocName(name, filename);
                // Looked up by collection and document name only. When names repeat, only the row
                // returned here changes.
                if (cf != null) {
                    // Writes the whole CollectionFile row by id through the mapper, with status
                    // set to 0.
                    cf.setStatus(0); // 0 表示已废止
                    collectionFileMapper.updateById(cf);
                    log.info("本地数据库文档已标记为废止: collection={}, filename={}", name, filename);
                }

                log.info("废止文档成功: collection={}, filename={}, userId={}", name, filename, userId);
                return success(body);
            }

            String errorMsg = response.getBody() != null ? response.getBody() : "";
            log.error("AI服务返回错误: status={}, body={}", response.getStatusCode(), errorMsg);
            return error("废止文档失败: " + response.getStatusCode());

        } catch (Exception e) {
            log.error("废止文档失败", e);
            return error("废止文档失败: " + e.getMessage());
        }
    }

    /**
     * 恢复已废止文档
     * POST /collection/{name}/documents/{filename}/restore
     * 将已废止的文档恢复为正常状态
     */
    @Operation(summary = "恢复已废止文档", description = "将已废止的文档恢复为正常状态，同步更新本地数据库")
    @PostMapping("/{name}/documents/{filename}/restore")
    public Result<Map<String, Object>> restoreDocument(
            @Parameter(description = "向量库名称", required = true) @PathVariable String name,
            @Parameter(description = "文档文件名", required = true) @PathVariable String filename,
            HttpServletRequest request) {
        // Reverses deprecateDocument: the remote restore comes first, and the local link returns
        // to status 1 only after a 2xx reply with a body.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 调用RAG服务恢复文档
            String url = aiApiConfig.getFullUrl(aiApiConfig.getDocument().getRestore());
            url = url.replace("{name}", name).replace("{filename}", filename);
            log.info("调用RAG服务恢复文档: {}", url);

            // The POST has no body; the path alone identifies the document.
            ResponseEntity<String> response = restTemplate.postForEntity(url, null, String.class);

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                // 解析响应
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, Object> body = objectMapper.readValue(response.getBody(),
                        new TypeReference<Map<String, Object>>() {
                        });

                // 同步更新本地数据库状态
                CollectionFile cf = collectionFileService.findByCollectionAndDocName(name, filename);
                if (cf != null) {
                    // Status 1 is the value getDocuments reports for a normal document. A missing
                    // local row is skipped without error.
                    cf.setStatus(1); // 1 表示正常
                    collectionFileMapper.updateById(cf);
                    log.info("本地数据库文档已恢复: collection={}, filename={}", name, filename);
                }

                log.info("恢复文档成功: collection={}, filename={}, userId={}", name, filename, userId);
                return success(body);
            }

            String errorMsg = response.getBody() != null ? response.getBody() : "";
            log.error("AI服务返回错误: status={}, body={}", response.getStatusCode(), errorMsg);
            return error("恢复文档失败: " + response.getStatusCode());

        } catch (Exception e) {
            log.error("恢复文档失败", e);
            return error("恢复文档失败: " + e.getMessage());
        }
    }

    /**
     * 获取文档版本历史
     * GET /collection/{name}/documents/{filename}/versions
     * 获取文档的版本历史记录
     */
    @Operation(summary = "获取文档版本历史", description = "获取文档的版本历史记录")
    @GetMapping("/{name}/documents/{filename}/versions")
    public Result<Map<String, Object>> getDocumentVersions(
            @Parameter(description = "向量库名称", required = true) @PathVariable String name,
            @Parameter(description = "文档文件名", required = true) @PathVariable String filename,
            @Parameter(description = "返回数量限制") @RequestParam(defaultValue = "10") Integer limit,
            HttpServletRequest request) {
        // A read-only pass-through of the remote version history. limit defaults to 10 and is
        // passed on unchecked.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 调用RAG服务获取版本历史
            String url = aiApiConfig.getFullUrl(aiApiConfig.getDocument().getVersions());
            // Placeholders are filled first and the query string is appended after, giving for
            // example ".../a.pdf/versions?limit=10" when the template ends that way.
            url = url.replace("{name}", name).replace("{filename}", filename) + "?limit=" + limit;
            log.info("调用RAG服务获取文档版本历史: {}", url);

            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);

            // As in the other read endpoints, a 2xx reply with no body is reported as a failure.
            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                // 解析响应
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, Object> body = objectMapper.readValue(response.getBody(),
                        new TypeReference<Map<String, Object>>() {
                        });

                log.info("获取文档版本历史成功: collection={}, filename={}", name, filename);
                return success(body);
            }

            log.error("获取文档版本历史失败: status={}, body={}", response.getStatusCode(), response.getBody());
            return error("获取文档版本历史失败: " + response.getStatusCode());

        } catch (Exception e) {
            log.error("获取文档版本历史失败", e);
            return error("获取文档版本历史失败: " + e.getMessage());
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 上传文件到RAG服务
     */
    private Map<String, Object> uploadToRAG(String collection, String filename, byte[] content) {
        // Sends raw bytes as a multipart upload and never throws. The outcome is reported through
        // the returned map's success flag plus either the remote fields or a message.
        Map<String, Object> result = new HashMap<>();
        try {
            String url = aiApiConfig.getFullUrl(aiApiConfig.getDocument().getUpload());

            // 构建multipart请求
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);

            // 使用 ByteArrayResource 来发送字节内容
            ByteArrayResource resource = new ByteArrayResource(content) {
                @Override
                public String getFilename() {
                    return filename;
                }
            };

            // A multi-value map is what Spring's form converter needs to encode a multipart body.
            // It holds two parts: file and collection.
            org.springframework.util.LinkedMultiValueMap<String, Object> body = new org.springframework.util.LinkedMultiValueMap<>();
            body.add("file", resource);
            body.add("collection", collection);

            HttpEntity<org.springframework.util.LinkedMultiValueMap<String, Object>> entity = new HttpEntity<>(body,
                    headers);

            ResponseEntity<String> response = restTemplate.postForEntity(url, entity, String.class);

            // A 2xx reply with no body falls to the error branch and reports the status with an
            // empty message suffix.
            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, Object> responseBody = objectMapper.readValue(response.getBody(),
                        new TypeReference<Map<String, Object>>() {
                        });
                // The remote fields are copied first and success is put last, so a remote
                // "success" key is overwritten with true.
                result.putAll(responseBody);
                result.put("success", true);
            } else {
                String errorBody = response.getBody() != null ? response.getBody() : "";
                result.put("success", false);
                result.put("message", "RAG服务返回错误: " + response.getStatusCode() + " - " + errorBody);
            }
        } catch (Exception e) {
            // The exception message may be null, in which case the map holds a null message.
            result.put("success", false);
            result.put("message", e.getMessage());
            log.error("上传文件到RAG服务失败", e);
        }
        return result;
    }

    // ==================== Chunk（切片）操作 ====================

    /**
     * 获取文档切片列表
     * GET /collection/{name}/documents/{filename}/chunks
     * 获取指定文档的所有切片内容
     */
    @Operation(summary = "获取文档切片列表", description = "获取指定文档的所有切片内容")
    @GetMapping("/{name}/documents/{filename}/chunks")
    public Result<Map<String, Object>> getDocumentChunks(
            @Parameter(description = "向量库名称", required = true) @PathVariable String name,
            @Parameter(description = "文档文件名", required = true) @PathVariable String filename,
            @Parameter(description = "页码") @RequestParam(defaultValue = "1") Integer page,
            @Parameter(description = "每页数量") @RequestParam(defaultValue = "20") Integer pageSize,
            HttpServletRequest request) {
        // A read-only pass-through of one document's chunks with page-based paging, unlike the
        // limit/offset paging of getCollectionChunks.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 调用RAG服务获取切片列表
            String url = aiApiConfig.getFullUrl(aiApiConfig.getChunk().getDocumentChunks());
            // {path} becomes "<name>/<filename>", and paging uses snake_case page_size. With the
            // defaults, name "hr" and file "a.pdf" give ".../hr/a.pdf...?page=1&page_size=20",
            // depending on where the template places {path}.
            url = url.replace("{path}", name + "/" + filename) + "?page=" + page + "&page_size=" + pageSize;
            log.info("调用RAG服务获取文档切片列表: {}", url);

            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);

            // Non-2xx statuses and empty bodies both produce an error result.
            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                // 解析响应
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, Object> body = objectMapper.readValue(response.getBody(),
                        new TypeReference<Map<String, Object>>() {
                        });

                log.info("获取文档切片列表成功: collection={}, filename={}", name, filename);
                return success(body);
            }

            log.error("获取文档切片列表失败: status={}, body={}", response.getStatusCode(), response.getBody());
            return error("获取文档切片列表失败: " + response.getStatusCode());

        } catch (Exception e) {
            log.error("获取文档切片列表失败", e);
            return error("获取文档切片列表失败: " + e.getMessage());
        }
    }

    /**
     * 新增切片
     * POST /collection/{name}/chunks
     * 在指定向量库中创建新的切片
     */
    @Operation(summary = "新增切片", description = "在指定向量库中创建新的切片")
    @PostMapping("/{name}/chunks")
    public Result<Map<String, Object>> createChunk(
            @Parameter(description = "向量库名称", required = true) @PathVariable String name,
            @Parameter(description = "切片内容", required = true) @RequestParam String content,
            @Parameter(description = "章节信息") @RequestParam(required = false) String section,
            HttpServletRequest request) {
        // Creates a chunk remotely and returns the remote JSON as is. Nothing is stored locally.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // Only null and the empty string are rejected; whitespace-only content is sent on.
            if (content == null || content.isEmpty()) {
                return error("切片内容不能为空");
            }

            // 调用RAG服务创建切片
            String url = aiApiConfig.getFullUrl(aiApiConfig.getChunk().getCreate());
            log.info("调用RAG服务新增切片: {}", url);

            // The collection goes in the body, not the URL. For example content "x" with section
            // "1.2" sends {collection, content, metadata:{section:"1.2"}}.
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("collection", name);
            requestBody.put("content", content);
            // An empty section is treated like no section, so no metadata key is sent.
            if (section != null && !section.isEmpty()) {
                Map<String, Object> metadata = new HashMap<>();
                metadata.put("section", section);
                requestBody.put("metadata", metadata);
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);

            // The remote create endpoint is a fixed URL with no placeholders.
            ResponseEntity<String> response = restTemplate.postForEntity(url, entity, String.class);

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                // 解析响应
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, Object> body = objectMapper.readValue(response.getBody(),
                        new TypeReference<Map<String, Object>>() {
                        });

                log.info("新增切片成功: collection={}, userId={}", name, userId);
                return success(body);
            }

            String errorMsg = response.getBody() != null ? response.getBody() : "";
            log.error("AI服务返回错误: status={}, body={}", response.getStatusCode(), errorMsg);
            return error("新增切片失败: " + response.getStatusCode());

        } catch (Exception e) {
            log.error("新增切片失败", e);
            return error("新增切片失败: " + e.getMessage());
        }
    }

    /**
     * 修改切片
     * PUT /collection/{name}/chunks/{chunkId}
     * 更新指定切片的内容或元数据
     */
    @Operation(summary = "修改切片", description = "更新指定切片的内容或元数据")
    @PutMapping("/{name}/chunks/{chunkId}")
    public Result<Map<String, Object>> updateChunk(
            @Parameter(description = "向量库名称", required = true) @PathVariable String name,
            @Parameter(description = "切片ID", required = true) @PathVariable String chunkId,
            @Parameter(description = "新内容") @RequestParam(required = false) String content,
            @Parameter(description = "章节信息") @RequestParam(required = false) String section,
            HttpServletRequest request) {
        // Updates one chunk remotely. On a 2xx reply it returns a locally built confirmation, not
        // the remote body.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // This check rejects only nulls. Empty strings pass it and are then dropped below, so
            // content="" with section="" sends only the collection name.
            if (content == null && section == null) {
                return error("至少需要提供内容或章节信息");
            }

            // 调用RAG服务更新切片
            String url = aiApiConfig.getFullUrl(aiApiConfig.getChunk().getUpdate());
            // The chunk id fills the {id} placeholder. The collection is sent in the body instead
            // of the URL.
            url = url.replace("{id}", chunkId);
            log.info("调用RAG服务修改切片: {}", url);

            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("collection", name);
            // A missing or empty content leaves the chunk's text unchanged, so content cannot be
            // cleared through this endpoint.
            if (content != null && !content.isEmpty()) {
                requestBody.put("content", content);
            }
            if (section != null && !section.isEmpty()) {
                Map<String, Object> metadata = new HashMap<>();
                metadata.put("section", section);
                requestBody.put("metadata", metadata);
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);

            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.PUT, entity, String.class);

            // Any 2xx counts as success even with an empty body, since the body is not parsed.
            if (response.getStatusCode().is2xxSuccessful()) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("message", "切片更新成功");
                result.put("chunkId", chunkId);
                log.info("修改切片成功: chunkId={}, userId={}", chunkId, userId);
                return success(result);
            }

            String errorMsg = response.getBody() != null ? response.getBody() : "";
            log.error("AI服务返回错误: status={}, body={}", response.getStatusCode(), errorMsg);
            return error("修改切片失败: " + response.getStatusCode());

        } catch (Exception e) {
            log.error("修改切片失败", e);
            return error("修改切片失败: " + e.getMessage());
        }
    }

    /**
     * 删除切片
     * DELETE /collection/{name}/chunks/{chunkId}
     * 从向量库中删除指定切片
     */
    @Operation(summary = "删除切片", description = "从向量库中删除指定切片")
    @DeleteMapping("/{name}/chunks/{chunkId}")
    public Result<Void> deleteChunk(
            @Parameter(description = "向量库名称", required = true) @PathVariable String name,
            @Parameter(description = "切片ID", required = true) @PathVariable String chunkId,
            HttpServletRequest request) {
        // Deletes one chunk by id. The collection path variable is not used in the request URL.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 调用RAG服务删除切片
            String url = aiApiConfig.getFullUrl(aiApiConfig.getChunk().getDelete());
            // The raw chunk id fills the {id} placeholder.
            url = url.replace("{id}", chunkId);
            log.info("调用RAG服务删除切片: {}", url);

            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, null, String.class);

            // No local state is touched and no sync is triggered after a chunk delete.
            if (response.getStatusCode().is2xxSuccessful()) {
                log.info("删除切片成功: chunkId={}, userId={}", chunkId, userId);
                return success();
            }

            String errorMsg = response.getBody() != null ? response.getBody() : "";
            log.error("AI服务返回错误: status={}, body={}", response.getStatusCode(), errorMsg);
            return error("删除切片失败: " + response.getStatusCode());

        } catch (Exception e) {
            log.error("删除切片失败", e);
            return error("删除切片失败: " + e.getMessage());
        }
    }

    /**
     * 根据名称获取向量库
     */
    private KnowledgeBasePath getKnowledgeBasePathByName(String name) {
        // selectByMap treats the keys as column names, so this filters on the name column by
        // equality. When several rows share a name, the first one returned is used; no match gives
        // null, which create, update and delete each handle.
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        List<KnowledgeBasePath> list = knowledgeBasePathMapper.selectByMap(params);
        return list.isEmpty() ? null : list.get(0);
    }
}
