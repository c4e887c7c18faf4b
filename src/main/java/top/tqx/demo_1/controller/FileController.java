/*
 * Serves the /file REST endpoints for listing, uploading, reading, previewing, auditing, updating
 * and soft-deleting stored files, plus one streamed question-answer endpoint. Almost every handler
 * first gets the caller's id, then resolves the Authorization token into a full User, and stops
 * early if either step fails. Most file work is handed to FileService with that User, so access
 * checks can use the user's role and department. Delete and update make their own role check:
 * super admin, department admin of the file's department, or the uploader. When visibility
 * changes, update also moves the file on disk under uploadPath into a new version folder chosen by
 * rebuildFilePath.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.entity.File;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.service.AiChatService;
import top.tqx.demo_1.service.DepartmentService;
import top.tqx.demo_1.service.FileService;
import top.tqx.demo_1.service.QuestionService;
import top.tqx.demo_1.vo.FileVO;

/**
 * 文件管理控制器
 * 提供文件的上传、下载、管理等接口
 *
 */
@Tag(name = "文件管理", description = "文件的上传、下载、删除等操作")
@RestController
@RequestMapping("/file")
public class FileController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(FileController.class);

    @Autowired
    private FileService fileService;

    @Autowired
    private AiChatService aiChatService;

    /**
     * Used for two things: the department path that names admin upload folders in rebuildFilePath,
     * and the department name shown by convertToVO.
     */
    @Autowired
    private DepartmentService departmentService;

    /**
     * Looks up uploaders by id. The result sets the uploader's role for path building and the user
     * name used in folder names and in returned views.
     */
    @Autowired
    private top.tqx.demo_1.mapper.UserMapper userMapper;

    /**
     * Only deleteFile uses this, to soft-delete the questions tied to a file before the file
     * itself is marked deleted.
     */
    @Autowired
    private QuestionService questionService;

    /**
     * Root folder for stored files; it is "./uploads/" when the property is not set. It is used as
     * the first segment in Paths.get, and its exact text is also cut out of rebuilt paths, so
     * changing its form changes the relative paths saved in the database.
     */
    @Value("${file.upload.path:./uploads/}")
    private String uploadPath;

    @Autowired
    private org.springframework.core.env.Environment environment;

    /**
     * 分页查询文件
     *
     * @param pageNum 页码
     * @param pageSize 每页大小
     * @param fileName 文件名
     * @return 文件列表
     */
    @Operation(summary = "分页查询文件", description = "根据条件分页查询文件列表")
    @GetMapping("/page")
    public Result<PageResult<FileVO>> pageFiles(
            @Parameter(description = "页码", example = "1")
            @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "每页大小", example = "10")
            @RequestParam(defaultValue = "10") Integer pageSize,
            @Parameter(description = "文件名")
            @RequestParam(required = false) String fileName,
            HttpServletRequest request) {

        // A null id means no logged-in user. It is checked before the header is read, so the token
        // step below runs only when this returns a value.
        Long userId = getCurrentUserId(request);
        if (userId == null) {
            return error("用户未登录");
        }

        // 从Token中获取完整的用户信息
        String token = request.getHeader("Authorization").substring(7);
        // The token is the Authorization header with its first seven characters removed, which is
        // the length of a "Bearer " prefix. Validating it again gives the full User with
        // department and role, which the service needs for visibility filtering; getCurrentUserId
        // alone returns only an id.
        User user = authService.validateToken(token);
        if (user == null) {
            return error("用户信息获取失败");
        }

        // The whole User goes to the service so the page can be limited to what this user may see.
        // fileName is passed as received and may be null.
        PageResult<FileVO> result = fileService.pageFiles(pageNum, pageSize, fileName, user);
        return success(result);
    }

    /**
     * 根据ID查询文件详情
     *
     * @param id 文件ID
     * @return 文件详情
     */
    @Operation(summary = "查询文件详情", description = "根据ID查询文件详细信息")
    @GetMapping("/{id}")
    public Result<FileVO> getFileById(
            @Parameter(description = "文件ID")
            @PathVariable Long id,
            HttpServletRequest request) {

        Long userId = getCurrentUserId(request);
        if (userId == null) {
            return error("用户未登录");
        }

        // 从Token中获取完整的用户信息
        String token = request.getHeader("Authorization").substring(7);
        User user = authService.validateToken(token);
        if (user == null) {
            return error("用户信息获取失败");
        }

        // The access decision for this id is made inside the service, using the passed User.
        FileVO file = fileService.getFileById(id, user);
        return success(file);
    }



    /**
     * 上传文件
     *
     * @param file 文件对象
     * @param deptId 部门ID（可选，管理员上传制度文件时使用）
     * @param isPublic 是否公开（可选，默认公开）
     * @param description 文件描述（可选）
     * @param autoVectorize 是否自动向量化（可选，默认false）
     * @param request HTTP请求
     * @return 上传结果
     */
    @Operation(summary = "上传文件", description = "上传文件到服务器，支持个人文件和部门制度文件")
    @PostMapping("/upload")
    @top.tqx.demo_1.annotation.RateLimit(maxRequests = 10, timeWindow = 60, key = "user")
    public Result<FileVO> uploadFile(
            @Parameter(description = "文件对象", required = true) @RequestParam("file") MultipartFile file,
            @Parameter(description = "部门ID（管理员上传制度文件时指定）") @RequestParam(required = false) Long deptId,
            @Parameter(description = "是否公开", example = "true") @RequestParam(required = false, defaultValue = "true") Boolean isPublic,
            @Parameter(description = "文件描述") @RequestParam(required = false) String description,
            @Parameter(description = "是否自动向量化", example = "false") @RequestParam(required = false, defaultValue = "false") Boolean autoVectorize,
            HttpServletRequest request) {

        // Any exception in this block, including a validation failure, is logged and turned into
        // an error Result that carries the exception message, not an HTTP error status.
        try {
            // 验证文件
            top.tqx.demo_1.util.FileUtil.validateFile(file);

            // File validation runs before the login check, so an invalid file is rejected even for
            // a caller who is not logged in.
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 从Token中获取完整的用户信息
            String token = request.getHeader("Authorization").substring(7);
            User user = authService.validateToken(token);
            if (user == null) {
                return error("用户信息获取失败");
            }

            // Both the uploader's own department and role and the optional requested deptId are
            // passed; the service decides which department the file belongs to. isPublic defaults
            // to true and autoVectorize to false when the parameters are absent.
            FileVO fileVO = fileService.uploadFile(file, userId, user.getDeptId(), user.getUserType(), deptId, isPublic, autoVectorize);

            // 更新文件描述
            if (description != null && !description.isEmpty()) {
                // The description is saved in a second service call after the upload. It is also
                // set on the returned view so the response shows it without reloading; a null or
                // empty description skips both steps.
                fileService.updateFileDescription(fileVO.getId(), description);
                fileVO.setDescription(description);
            }

            return success(fileVO);

        } catch (Exception e) {
            log.error("文件上传失败", e);
            return error("文件上传失败: " + e.getMessage());
        }
    }

    /**
     * 流式问答接口
     *
     * @param message 用户问题
     * @param httpRequest HTTP请求
     * @return SSE流
     */
    @Operation(summary = "RAG流式问答", description = "向RAG服务发起流式问答请求，实时返回处理过程，完成后自动保存到数据库")
    @PostMapping(value = "/rag/stream", produces = org.springframework.http.MediaType.TEXT_EVENT_STREAM_VALUE)
    public org.springframework.web.servlet.mvc.method.annotation.SseEmitter ragStream(
            @Parameter(description = "用户问题", required = true) @RequestParam("message") String message,
            HttpServletRequest httpRequest) {

        // The response type is an event stream, so failures are reported as a single "error" event
        // on a new emitter, not as an HTTP status. Each early exit builds its own emitter, sends
        // one event and closes it.
        try {
            Long userId = getCurrentUserId(httpRequest);
            if (userId == null) {
                org.springframework.web.servlet.mvc.method.annotation.SseEmitter emitter =
                    new org.springframework.web.servlet.mvc.method.annotation.SseEmitter();
                try {
                    emitter.send(org.springframework.web.servlet.mvc.method.annotation.SseEmitter.event()
                            .name("error")
                            .data("{\"type\":\"error\",\"message\":\"用户未登录\"}"));
                    // complete ends the stream right after the single error event. If send throws,
                    // completeWithError closes the emitter with that exception.
                    emitter.complete();
                } catch (Exception e) {
                    emitter.completeWithError(e);
                }
                return emitter;
            }

            // 获取完整的用户信息
            String token = httpRequest.getHeader("Authorization").substring(7);
            User user = authService.validateToken(token);
            if (user == null) {
                org.springframework.web.servlet.mvc.method.annotation.SseEmitter emitter =
                    new org.springframework.web.servlet.mvc.method.annotation.SseEmitter();
                try {
                    emitter.send(org.springframework.web.servlet.mvc.method.annotation.SseEmitter.event()
                            .name("error")
                            .data("{\"type\":\"error\",\"message\":\"用户信息获取失败\"}"));
                    emitter.complete();
                } catch (Exception e) {
                    emitter.completeWithError(e);
                }
                return emitter;
            }

            // 构建RAG请求
            top.tqx.demo_1.dto.RagRequest ragRequest = new top.tqx.demo_1.dto.RagRequest();
            // The question text is forwarded without change to the request for the RAG service.
            ragRequest.setMessage(message);

            // 添加默认集合
            java.util.List<String> collections = new java.util.ArrayList<>();
            // Only the "public_kb" collection is listed, so this endpoint queries that one
            // collection whatever the caller's department.
            collections.add("public_kb"); // 公共知识库
            ragRequest.setCollections(collections);

            // 生成会话ID
            String sessionId = "sess_" + System.currentTimeMillis() + "_" + java.util.UUID.randomUUID().toString().substring(0, 8);
            // The id has the form "sess_" + current milliseconds + "_" + the first 8 characters of
            // a random UUID, for example "sess_123456_1a2b3c4d". Each call gets a new session.
            ragRequest.setSessionId(sessionId);

            // 设置用户信息
            ragRequest.setUserId(userId);
            // Department and role from the validated User travel with the request, next to the
            // caller id.
            ragRequest.setDeptId(user.getDeptId());
            ragRequest.setUserRole(user.getUserType());

            log.info("开始RAG流式问答: userId={}, deptId={}, role={}, message={}, collections={}, sessionId={}",
                     userId, user.getDeptId(), user.getUserType(), ragRequest.getMessage(),
                     ragRequest.getCollections(), ragRequest.getSessionId());

            // The service builds and returns the emitter that streams the answer. userId and
            // deptId are passed again as separate arguments as well as inside the request.
            return aiChatService.streamFromRagService(ragRequest, userId, user.getDeptId());

        } catch (Exception e) {
            log.error("RAG流式问答失败", e);
            org.springframework.web.servlet.mvc.method.annotation.SseEmitter emitter =
                new org.springframework.web.servlet.mvc.method.annotation.SseEmitter();
            try {
                // Here the payload is a Map, which the emitter serializes through the configured
                // message converters. String.valueOf turns a null exception message into the text
                // "null", because Map.of rejects null values.
                emitter.send(org.springframework.web.servlet.mvc.method.annotation.SseEmitter.event()
                        .name("error")
                        .data(Map.of("type", "error", "message", String.valueOf(e.getMessage()))));
                emitter.complete();
            } catch (Exception ex) {
                emitter.completeWithError(ex);
            }
            return emitter;
        }
    }

    /**
     * 下载文件
     *
     * @param id 文件ID
     * @param response HTTP响应
     */
    @Operation(summary = "下载文件", description = "根据ID下载文件")
    @GetMapping("/download/{id}")
    public org.springframework.http.ResponseEntity<org.springframework.core.io.Resource> downloadFile(
            @Parameter(description = "文件ID") @PathVariable Long id,
            HttpServletResponse response,
            HttpServletRequest request) {

        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                // Unlike the Result-based endpoints, download reports login problems as a bare 401
                // with no body.
                return org.springframework.http.ResponseEntity.status(org.springframework.http.HttpStatus.UNAUTHORIZED).build();
            }

            // 获取完整的用户信息
            String token = request.getHeader("Authorization").substring(7);
            User user = authService.validateToken(token);
            if (user == null) {
                return org.springframework.http.ResponseEntity.status(org.springframework.http.HttpStatus.UNAUTHORIZED).build();
            }

            // 获取文件实体
            top.tqx.demo_1.entity.File fileEntity = fileService.getFileEntityById(id);
            // The entity is read first because its name and extension build the headers. A missing
            // id gives 404 before any content is read.
            if (fileEntity == null) {
                return org.springframework.http.ResponseEntity.notFound().build();
            }

            // 获取文件内容并进行严格附属属性检查
            byte[] fileContent = fileService.getFileContent(id, user);

            // 根据文件类型设置正确的Content-Type
            String contentType = determineContentType(fileEntity);

            // 构建响应头（文件名由ContentDisposition按UTF-8编码）
            org.springframework.http.HttpHeaders headers = new org.springframework.http.HttpHeaders();
            // The type comes from the extension mapping below; unknown extensions are sent as
            // application/octet-stream. Any access denial was already thrown by getFileContent
            // above and is handled in the catch blocks.
            headers.setContentType(org.springframework.http.MediaType.parseMediaType(contentType));
            // attachment makes the browser download the file. Passing UTF-8 makes Spring encode
            // non-ASCII file names in the extended filename form.
            headers.setContentDisposition(
                org.springframework.http.ContentDisposition.attachment()
                    .filename(fileEntity.getFileName(), StandardCharsets.UTF_8)
                    .build()
            );

            // 设置缓存控制
            headers.setContentLength(fileContent.length);
            // Clients may cache the response for 3600 seconds. The length is taken from the byte
            // array that was read, not from stored metadata.
            headers.setCacheControl("max-age=3600");

            // 返回二进制内容
            org.springframework.core.io.ByteArrayResource resource = new org.springframework.core.io.ByteArrayResource(fileContent);

            return new org.springframework.http.ResponseEntity<>(resource, headers, org.springframework.http.HttpStatus.OK);

        } catch (RuntimeException e) {
            // Denial is detected only by the exception message containing "无权限". A service that
            // signals denial with any other wording gets a logged 500 instead of 403.
            if (e.getMessage() != null && e.getMessage().contains("无权限")) {
                return org.springframework.http.ResponseEntity.status(org.springframework.http.HttpStatus.FORBIDDEN).build();
            }
            log.error("下载文件失败: fileId={}", id, e);
            return org.springframework.http.ResponseEntity.status(org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR).build();
        } catch (Exception e) {
            // Checked exceptions land here and always become a 500 with the file id logged.
            log.error("下载文件异常: fileId={}", id, e);
            return org.springframework.http.ResponseEntity.status(org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * 获取文件内容（返回二进制数据，供后端服务使用）
     *
     * @param id 文件ID
     * @param request HTTP请求
     * @return 文件二进制内容
     */
    @Operation(summary = "获取文件内容", description = "根据ID获取文件二进制内容，供后端服务使用")
    @GetMapping("/content/{id}")
    public Result<byte[]> getFileContent(
            @Parameter(description = "文件ID") @PathVariable Long id,
            HttpServletRequest request) {

        // The byte array is wrapped in the JSON Result, where Jackson writes byte[] as a Base64
        // string, not as raw binary.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 获取完整的用户信息
            String token = request.getHeader("Authorization").substring(7);
            User user = authService.validateToken(token);
            if (user == null) {
                return error("用户信息获取失败");
            }

            // 获取文件内容并进行严格附属属性检查
            byte[] fileContent = fileService.getFileContent(id, user);
            return success(fileContent);

        } catch (RuntimeException e) {
            // Same message-text rule as download: "无权限" in the message maps to a fixed denial
            // message; other runtime failures return their own message.
            if (e.getMessage() != null && e.getMessage().contains("无权限")) {
                return error("无权限查看此文件");
            }
            log.error("获取文件内容失败: fileId={}", id, e);
            return error("获取文件内容失败: " + e.getMessage());
        } catch (Exception e) {
            log.error("获取文件内容异常: fileId={}", id, e);
            return error("获取文件内容失败");
        }
    }

    /**
     * 获取文件详细信息
     *
     * @param id 文件ID
     * @param request HTTP请求
     * @return 文件详细信息
     */
    @Operation(summary = "获取文件详细信息", description = "获取文件的所有信息包括内容，供后端服务使用")
    @GetMapping("/info/{id}")
    public Result<FileVO> getFileInfo(
            @Parameter(description = "文件ID") @PathVariable Long id,
            HttpServletRequest request) {

        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 获取完整的用户信息
            String token = request.getHeader("Authorization").substring(7);
            User user = authService.validateToken(token);
            if (user == null) {
                return error("用户信息获取失败");
            }

            // 获取文件详细信息并进行严格附属属性检查
            FileVO fileInfo = fileService.getFileById(id, user);
            return success(fileInfo);

        } catch (Exception e) {
            // Every failure, including an access denial thrown by the service, gives the same
            // generic message. Only the log keeps the detail.
            log.error("获取文件信息失败", e);
            return error("获取文件信息失败");
        }
    }

    /**
     * 预览文件（返回文件二进制内容，供前端预览）
     *
     * @param id 文件ID
     * @param request HTTP请求
     * @return 文件预览内容
     */
    @Operation(summary = "预览文件", description = "获取文件二进制内容用于前端预览，支持PDF、图片、文本等格式")
    @GetMapping("/preview/{id}")
    public org.springframework.http.ResponseEntity<byte[]> previewFile(
            @Parameter(description = "文件ID") @PathVariable Long id,
            HttpServletRequest request) {

        // Content is read before the entity lookup. For a missing id, whatever getFileContent
        // throws decides the response before the null check below runs.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return org.springframework.http.ResponseEntity.status(org.springframework.http.HttpStatus.UNAUTHORIZED).build();
            }

            // 获取完整的用户信息
            String token = request.getHeader("Authorization").substring(7);
            User user = authService.validateToken(token);
            if (user == null) {
                return org.springframework.http.ResponseEntity.status(org.springframework.http.HttpStatus.UNAUTHORIZED).build();
            }

            // 获取文件内容并进行严格附属属性检查
            byte[] fileContent = fileService.getFileContent(id, user);

            // 获取文件实体用于确定Content-Type
            top.tqx.demo_1.entity.File fileEntity = fileService.getFileEntityById(id);
            if (fileEntity == null) {
                return org.springframework.http.ResponseEntity.notFound().build();
            }

            // 根据文件扩展名确定Content-Type（用于预览）
            String contentType = determineContentType(fileEntity);

            // 构建响应头
            org.springframework.http.HttpHeaders headers = new org.springframework.http.HttpHeaders();
            headers.setContentType(org.springframework.http.MediaType.parseMediaType(contentType));
            // inline asks the browser to show the content in place rather than save it, while the
            // UTF-8 file name is kept for a later save.
            headers.setContentDisposition(
                org.springframework.http.ContentDisposition.inline()
                    .filename(fileEntity.getFileName(), StandardCharsets.UTF_8)
                    .build()
            );
            // 上传的HTML/SVG/XML在沙箱中预览，其脚本不在本站源中运行
            if (contentType.startsWith("text/html") || contentType.startsWith("image/svg") || contentType.startsWith("application/xml")) {
                // The prefixes match values from determineContentType: ".html" and ".htm" give
                // text/html, ".svg" gives image/svg+xml, ".xml" gives application/xml. The sandbox
                // header then applies to those three kinds only; plain text, JavaScript and the
                // rest are sent without it.
                headers.set("Content-Security-Policy", "sandbox");
            }
            headers.setCacheControl("max-age=3600"); // 缓存1小时
            headers.setContentLength(fileContent.length);

            // The raw byte array is the body here, with the same one-hour cache and explicit
            // length as download.
            return new org.springframework.http.ResponseEntity<>(fileContent, headers, org.springframework.http.HttpStatus.OK);

        } catch (RuntimeException e) {
            if (e.getMessage() != null && e.getMessage().contains("无权限")) {
                return org.springframework.http.ResponseEntity.status(org.springframework.http.HttpStatus.FORBIDDEN).build();
            }
            log.error("预览文件失败: fileId={}", id, e);
            return org.springframework.http.ResponseEntity.status(org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR).build();
        } catch (Exception e) {
            log.error("预览文件异常: fileId={}", id, e);
            return org.springframework.http.ResponseEntity.status(org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * 获取文本文件内容（返回字符串，供前端直接显示）
     *
     * @param id 文件ID
     * @param request HTTP请求
     * @return 文本文件内容
     */
    @Operation(summary = "获取文本文件内容", description = "获取文本类文件的字符串内容，适用于txt、json、xml、csv等格式")
    @GetMapping("/text/{id}")
    public Result<String> getTextFileContent(
            @Parameter(description = "文件ID") @PathVariable Long id,
            HttpServletRequest request) {

        // Checks run in this order: login, token, entity exists, text extension, then content
        // read. A non-text file is rejected before the service's access check runs.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 获取完整的用户信息
            String token = request.getHeader("Authorization").substring(7);
            User user = authService.validateToken(token);
            if (user == null) {
                return error("用户信息获取失败");
            }

            // 获取文件实体
            top.tqx.demo_1.entity.File fileEntity = fileService.getFileEntityById(id);
            if (fileEntity == null) {
                return error("文件不存在");
            }

            // 检查是否为文本文件
            String extension = fileEntity.getExtension() != null ? fileEntity.getExtension().toLowerCase() : "";
            // The extension is lowercased and a null extension becomes "", which the whitelist
            // rejects. ".TXT" is accepted, but "txt" without the dot is not.
            if (!isTextFile(extension)) {
                return error("该文件不是文本格式，请使用预览接口");
            }

            // 获取文件内容并进行严格附属属性检查
            byte[] fileContent = fileService.getFileContent(id, user);
            // Bytes are always decoded as UTF-8. Invalid sequences become the Unicode replacement
            // character instead of raising an error.
            String content = new String(fileContent, StandardCharsets.UTF_8);
            return success(content);

        } catch (RuntimeException e) {
            if (e.getMessage() != null && e.getMessage().contains("无权限")) {
                return error("无权限查看此文件");
            }
            log.error("获取文本文件内容失败: fileId={}", id, e);
            return error("获取文件内容失败: " + e.getMessage());
        } catch (Exception e) {
            log.error("获取文本文件内容异常: fileId={}", id, e);
            return error("获取文件内容失败");
        }
    }

    /**
     * 根据文件扩展名确定Content-Type
     *
     * @param fileEntity 文件实体
     * @return Content-Type字符串
     */
    private String determineContentType(top.tqx.demo_1.entity.File fileEntity) {
        // Extensions are matched with their leading dot and in lower case, so ".PDF" becomes
        // ".pdf", while a null extension becomes "" and falls to the default.
        String extension = fileEntity.getExtension() != null ? fileEntity.getExtension().toLowerCase() : "";
        // A switch expression over exact strings; each case returns a full Content-Type value,
        // including charset where one is given.
        return switch (extension) {
            case ".pdf" -> "application/pdf";
            case ".jpg", ".jpeg" -> "image/jpeg";
            case ".png" -> "image/png";
            case ".gif" -> "image/gif";
            case ".webp" -> "image/webp";
            case ".bmp" -> "image/bmp";
            case ".svg" -> "image/svg+xml";
            // Text-like types name utf-8 explicitly, matching the UTF-8 decoding used by the text
            // endpoint.
            case ".txt" -> "text/plain; charset=utf-8";
            case ".html", ".htm" -> "text/html; charset=utf-8";
            case ".json" -> "application/json; charset=utf-8";
            case ".xml" -> "application/xml; charset=utf-8";
            case ".csv" -> "text/csv; charset=utf-8";
            case ".md" -> "text/markdown; charset=utf-8";
            case ".js" -> "application/javascript; charset=utf-8";
            case ".css" -> "text/css; charset=utf-8";
            // Any extension not listed, including "" and ".log", is sent as a generic binary
            // stream.
            default -> "application/octet-stream"; // 默认二进制流
        };
    }

    /**
     * 判断是否为文本文件
     *
     * @param extension 文件扩展名
     * @return 是否为文本文件
     */
    private boolean isTextFile(String extension) {
        // Ten accepted extensions, each with its leading dot and in lower case; the caller must
        // lowercase first. ".log" counts as text here even though determineContentType has no
        // entry for it.
        return ".txt".equals(extension) || ".json".equals(extension) || ".xml".equals(extension) ||
               ".csv".equals(extension) || ".html".equals(extension) || ".htm".equals(extension) ||
               ".md".equals(extension) || ".log".equals(extension) || ".js".equals(extension) ||
               ".css".equals(extension);
    }

    /**
     * 删除文件（软删除，同时级联删除该文件对应的所有题目）
     *
     * @param id 文件ID
     * @param request HTTP请求
     * @return 删除结果
     */
    @Operation(summary = "删除文件", description = "软删除文件，同时级联删除该文件对应的所有题目")
    @DeleteMapping("/{id}")
    public Result<Map<String, Object>> deleteFile(
            @Parameter(description = "文件ID") @PathVariable Long id,
            HttpServletRequest request) {

        // Any exception, including one from the question or file update, is logged and returned as
        // an error Result that includes its message.
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 获取完整的用户信息
            String token = request.getHeader("Authorization").substring(7);
            User user = authService.validateToken(token);
            if (user == null) {
                return error("用户信息获取失败");
            }

            // 权限验证
            top.tqx.demo_1.entity.File file = fileService.getFileEntityById(id);
            // Lookup by id returns soft-deleted rows too, which is why the next check looks at the
            // status.
            if (file == null) {
                return error("文件不存在");
            }

            // 已软删除（status=0）的文件不能重复删除
            if (file.getStatus() != null && file.getStatus().equals(CommonConstant.STATUS_DISABLE)) {
                // A file whose status is already STATUS_DISABLE is refused here. That is the same
                // value set below, so a second delete of the same id stops at this point.
                return error("文件已被软删除");
            }

            // 验证删除权限（管理员、部门管理员或文件上传者）
            boolean canDelete = false;
            // Rules are tried in order: a super admin may delete any file; a department admin only
            // when the file's deptId equals their own (Objects.equals, so two nulls also match);
            // otherwise only the uploader.
            if (user.getUserType().equals(CommonConstant.RoleType.SUPER_ADMIN)) { // 管理员
                canDelete = true;
            } else if (user.getUserType().equals(CommonConstant.RoleType.DEPT_ADMIN) && java.util.Objects.equals(file.getDeptId(), user.getDeptId())) { // 部门管理员
                canDelete = true;
            } else if (file.getUploadUserId().equals(userId)) { // 文件上传者
                // The uploader rule compares the file's uploadUserId with the caller id taken from
                // the request.
                canDelete = true;
            }

            if (!canDelete) {
                return error("无权限删除此文件");
            }

            // 1. 级联软删除该文件对应的所有题目（通过fileId）
            int deletedQuestionCount = questionService.softDeleteByFileId(id);
            // Questions are soft-deleted first and their count is kept for the response. The file
            // update below is a separate call that runs afterwards.
            log.info("题目软删除完成: fileId={}, documentName={}, 删除数量={}",
                    id, file.getFileName(), deletedQuestionCount);

            // 2. 文件软删除（设置status=0，更新process_status和process_step_status为DELETED）
            file.setStatus(CommonConstant.STATUS_DISABLE);
            // Besides the status flag, the time and both process status fields are set to DELETED
            // and saved in one entity update.
            file.setUpdateTime(java.time.LocalDateTime.now());
            file.setProcessStatus("DELETED");
            file.setProcessStepStatus("DELETED");
            file.setProcessStepMessage("文件已软删除");
            fileService.updateFileEntity(file);
            log.info("文件软删除完成: fileId={}, fileName={}", id, file.getFileName());

            // The response map has success, message, fileId, fileName and deletedQuestionCount.
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("message", "文件和题目已成功软删除");
            result.put("fileId", id);
            result.put("fileName", file.getFileName());
            result.put("deletedQuestionCount", deletedQuestionCount);

            return success(result);

        } catch (Exception e) {
            log.error("文件软删除失败: fileId={}", id, e);
            return error("文件软删除失败: " + e.getMessage());
        }
    }



    /**
     * 审核通过文件
     *
     * @param id 文件ID
     * @param request HTTP请求
     * @return 操作结果
     */
    @Operation(summary = "审核通过文件", description = "管理员审核通过用户上传的公开文件")
    @PostMapping("/audit/approve/{id}")
    public Result<Void> approveFile(
            @Parameter(description = "文件ID") @PathVariable Long id,
            HttpServletRequest request) {

        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 获取完整的用户信息
            String token = request.getHeader("Authorization").substring(7);
            User user = authService.validateToken(token);
            if (user == null) {
                return error("用户信息获取失败");
            }

            // 权限验证（管理员）
            if (!user.getUserType().equals(CommonConstant.RoleType.SUPER_ADMIN) && !user.getUserType().equals(CommonConstant.RoleType.DEPT_ADMIN)) {
                // Reached when the role is neither super admin nor department admin. No department
                // comparison is made in this method, so any department admin passes to the
                // service.
                return error("无权限执行此操作");
            }

            // 审核通过
            fileService.approveFile(id, userId);

            // The reviewer's id is passed with the file id, and the approval itself happens in the
            // service.
            return success();

        } catch (Exception e) {
            log.error("审核通过失败", e);
            return error("审核通过失败: " + e.getMessage());
        }
    }

    /**
     * 审核拒绝文件
     *
     * @param id 文件ID
     * @param request HTTP请求
     * @return 操作结果
     */
    @Operation(summary = "审核拒绝文件", description = "管理员拒绝用户上传的公开文件")
    @PostMapping("/audit/reject/{id}")
    public Result<Void> rejectFile(
            @Parameter(description = "文件ID") @PathVariable Long id,
            HttpServletRequest request) {

        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 获取完整的用户信息
            String token = request.getHeader("Authorization").substring(7);
            User user = authService.validateToken(token);
            if (user == null) {
                return error("用户信息获取失败");
            }

            // 权限验证（管理员）
            if (!user.getUserType().equals(CommonConstant.RoleType.SUPER_ADMIN) && !user.getUserType().equals(CommonConstant.RoleType.DEPT_ADMIN)) {
                return error("无权限执行此操作");
            }

            // 审核拒绝
            fileService.rejectFile(id, userId);

            // Rejection uses the same role check as approval and passes the reviewer's id to the
            // service.
            return success();

        } catch (Exception e) {
            log.error("审核拒绝失败", e);
            return error("审核拒绝失败: " + e.getMessage());
        }
    }

    /**
     * 查询待审核文件列表
     *
     * @param pageNum 页码
     * @param pageSize 每页大小
     * @param request HTTP请求
     * @return 待审核文件列表
     */
    @Operation(summary = "查询待审核文件列表", description = "管理员查询所有待审核的文件")
    @GetMapping("/audit/pending")
    public Result<PageResult<FileVO>> getPendingFiles(
            @Parameter(description = "页码", example = "1")
            @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "每页大小", example = "10")
            @RequestParam(defaultValue = "10") Integer pageSize,
            HttpServletRequest request) {

        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 获取完整的用户信息
            String token = request.getHeader("Authorization").substring(7);
            User user = authService.validateToken(token);
            if (user == null) {
                return error("用户信息获取失败");
            }

            // 权限验证（管理员）
            if (!user.getUserType().equals(CommonConstant.RoleType.SUPER_ADMIN) && !user.getUserType().equals(CommonConstant.RoleType.DEPT_ADMIN)) {
                return error("无权限执行此操作");
            }

            // Only paging values go to the service; the caller's department is not passed, so this
            // method adds no department filter.
            PageResult<FileVO> result = fileService.getPendingFiles(pageNum, pageSize);

            return success(result);

        } catch (Exception e) {
            log.error("查询待审核文件失败", e);
            return error("查询待审核文件失败: " + e.getMessage());
        }
    }

    /**
     * 更新文件信息（包括公开状态）
     *
     * @param id 文件ID
     * @param request 更新请求
     * @param httpRequest HTTP请求
     * @return 更新结果
     */
    @Operation(summary = "更新文件信息", description = "更新文件的公开状态、描述等信息")
    @PutMapping("/{id}")
    public Result<FileVO> updateFileInfo(
            @Parameter(description = "文件ID") @PathVariable Long id,
            @RequestBody top.tqx.demo_1.dto.FileUpdateRequest request,
            HttpServletRequest httpRequest) {

        // Any exception, including a file-move failure, is logged and returned as an error Result
        // with its message. Changes already made to the entity in memory are not saved in that
        // case.
        try {
            Long userId = getCurrentUserId(httpRequest);
            if (userId == null) {
                return error("用户未登录");
            }

            // 获取完整的用户信息
            String token = httpRequest.getHeader("Authorization").substring(7);
            User user = authService.validateToken(token);
            if (user == null) {
                return error("用户信息获取失败");
            }

            // 获取文件信息
            top.tqx.demo_1.entity.File file = fileService.getFileEntityById(id);
            if (file == null) {
                return error("文件不存在");
            }

            // 验证修改权限（管理员、部门管理员或文件上传者）
            boolean canUpdate = false;
            if (user.getUserType().equals(CommonConstant.RoleType.SUPER_ADMIN)) { // 管理员
                canUpdate = true;
            } else if (user.getUserType().equals(CommonConstant.RoleType.DEPT_ADMIN) && java.util.Objects.equals(file.getDeptId(), user.getDeptId())) { // 部门管理员
                // The same role order as delete. The uploader match uses Objects.equals, so a file
                // with a null uploadUserId never matches here.
                canUpdate = true;
            } else if (java.util.Objects.equals(file.getUploadUserId(), userId)) { // 文件上传者
                canUpdate = true;
            }

            if (!canUpdate) {
                return error("无权限修改此文件");
            }

            // 审核状态仅管理员可修改
            if (request.getAuditStatus() != null
                    && !request.getAuditStatus().equals(file.getAuditStatus())
                    && !user.getUserType().equals(CommonConstant.RoleType.SUPER_ADMIN) && !user.getUserType().equals(CommonConstant.RoleType.DEPT_ADMIN)) {
                // A non-admin may send auditStatus only if it equals the current value. A
                // different value is refused before any field or file is changed.
                return error("无权限执行此操作");
            }

            // 更新isPublic状态（需要同步更新路径）
            if (request.getIsPublic() != null) {
                // isPublic is an Integer; only the value 1 counts as public when the new path is
                // built. Nothing happens when the value equals the stored one.
                final Integer newIsPublic = request.getIsPublic();
                if (!newIsPublic.equals(file.getIsPublic())) {
                    // 路径需要变化，移动文件
                    String oldPath = file.getFilePath();
                    // 将Integer转换为Boolean用于路径判断
                    Boolean isPublicBool = newIsPublic == 1;
                    // 路径随文件上传者而定，与修改者无关
                    String newPath = rebuildFilePath(file, isPublicBool, userMapper.selectById(file.getUploadUserId()));

                    // 执行文件移动
                    java.nio.file.Path fullOldPath = java.nio.file.Paths.get(uploadPath, oldPath);
                    // The new relative path comes from the uploader's role and name, not the
                    // editor's. For an admin uploader the visibility does not change the folder,
                    // so only a new version folder is picked. Both paths are resolved under
                    // uploadPath.
                    java.nio.file.Path fullNewPath = java.nio.file.Paths.get(uploadPath, newPath);

                    // If the old file is not on disk, no move happens and filePath stays as it
                    // was, but isPublic below is still updated.
                    if (java.nio.file.Files.exists(fullOldPath)) {
                        // The version folder is new, so its parent folders must exist before the
                        // move.
                        java.nio.file.Files.createDirectories(fullNewPath.getParent());
                        // Without REPLACE_EXISTING the move fails if the target exists;
                        // rebuildFilePath picks a version folder that did not exist when checked.
                        java.nio.file.Files.move(fullOldPath, fullNewPath);
                        // The stored path changes only after a successful move, so the database
                        // path points at where the file now is.
                        file.setFilePath(newPath);
                        log.info("文件路径已更新: {} -> {}", oldPath, newPath);
                    }

                    file.setIsPublic(newIsPublic);
                }
            }

            // 更新描述
            if (request.getDescription() != null) {
                // Any non-null description, including an empty string, replaces the old one.
                file.setDescription(request.getDescription());
            }

            // 更新审核状态
            if (request.getAuditStatus() != null) {
                file.setAuditStatus(request.getAuditStatus());
            }

            // 更新标签
            if (request.getTags() != null) {
                // Tags are turned into a JSON tree by a new ObjectMapper before being stored on
                // the entity.
                com.fasterxml.jackson.databind.ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();
                file.setTags(objectMapper.valueToTree(request.getTags()));
                log.info("文件标签已更新: fileId={}, tags={}", id, request.getTags());
            }

            file.setUpdateTime(java.time.LocalDateTime.now());

            // 更新文件信息
            fileService.updateFileEntity(file);


            // The response is built from the updated entity, with the uploader and department
            // names looked up again.
            return success(convertToVO(file));

        } catch (Exception e) {
            log.error("更新文件信息失败", e);
            return error("更新文件信息失败: " + e.getMessage());
        }
    }

    /**
     * 重建文件路径
     * <p>
     * 路径结构：
     * - 用户文件：resources/user/{用户名}/(public|private)/{文件名}/v{n}/
     * - 管理员/制度文件：resources/rule/{部门路径}/{文件名}/v{n}/
     *
     * @param file 文件实体
     * @param isPublic 是否公开
     * @param user 文件上传者（不存在时为 null）
     * @return 新的文件路径
     */
    private String rebuildFilePath(File file, Boolean isPublic, User user) {
        // 去除扩展名获取文件名基础
        String fileNameWithoutExt = file.getFileName().contains(".")
                ? file.getFileName().substring(0, file.getFileName().lastIndexOf("."))
                : file.getFileName();

        // The base name drops only the text from the last dot, so "report.v2.pdf" gives
        // "report.v2". A name with no dot is kept whole.
        Path basePath;
        // The branch depends on the uploader's role. A null uploader (not found) goes to the user
        // branch.
        if (user != null && (user.getUserType().equals(CommonConstant.RoleType.SUPER_ADMIN) || user.getUserType().equals(CommonConstant.RoleType.DEPT_ADMIN))) {
            // 管理员或部门管理员上传的文件：文件所属部门的rule路径
            String fullPath = departmentService.getDepartmentFullPath(file.getDeptId());
            // A null or empty department path falls back to the folder name "默认部门".
            if (fullPath == null || fullPath.isEmpty()) {
                fullPath = "默认部门";
            }
            // For admin uploads the folder is resources/rule/<department path>/<base name>;
            // isPublic is not part of it.
            basePath = Paths.get(uploadPath, "resources", "rule", fullPath, fileNameWithoutExt);
        } else {
            // 普通用户：user路径 - 需要从数据库获取当前文件上传者的用户名
            String username = getUserUsername(file.getUploadUserId());
            // Only user uploads split into public and private folders, under the uploader's name
            // or "user_<id>".
            String privacyPath = isPublic ? "public" : "private";
            basePath = Paths.get(uploadPath, "resources", "user", username, privacyPath, fileNameWithoutExt);
        }

        // 找到下一个可用的版本号
        int version = 1;
        // Starts at v1 and stops at the first missing folder: with v1 and v2 present it picks v3;
        // with only v1 and v3 present it picks v2.
        while (Files.exists(basePath.resolve("v" + version))) {
            version++;
        }

        // 构建最终文件路径
        Path filePath = basePath.resolve("v" + version).resolve(file.getFileName());

        // 返回相对路径
        String relativePath = filePath.toString().replace(uploadPath, "");
        // The uploadPath text is cut out to make the path relative. With "./uploads/", the path
        // "./uploads/resources/user/u1/public/report/v1/report.pdf" becomes
        // "resources/user/u1/public/report/v1/report.pdf".
        if (relativePath.startsWith(java.io.File.separator)) {
            relativePath = relativePath.substring(1);
        }
        // Also strips a leading "/" when the platform separator is something else.
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }

        // This relative path is what gets saved as filePath and later joined with uploadPath
        // again.
        return relativePath;
    }

    /**
     * 获取用户名（用于构建路径）
     *
     * @param userId 用户ID
     * @return 用户名
     */
    private String getUserUsername(Long userId) {
        // Lookup failures are only logged, so path building falls back instead of failing.
        try {
            top.tqx.demo_1.entity.User user = userMapper.selectById(userId);
            if (user != null && user.getUsername() != null && !user.getUsername().isEmpty()) {
                return user.getUsername();
            }
        } catch (Exception e) {
            log.warn("获取用户名失败: userId={}", userId, e);
        }
        // The fallback is "user_" plus the id; for id 42 this gives "user_42". It is used when the
        // user is missing, has a null or empty name, or the lookup throws.
        return "user_" + userId;
    }

    /**
     * 转换为VO
     *
     * @param file 文件实体
     * @return 文件VO
     */
    private FileVO convertToVO(File file) {
        FileVO vo = new FileVO();
        // Properties with matching names are copied from entity to view; uploader and department
        // names are filled in afterwards.
        BeanUtils.copyProperties(file, vo);

        // 查询用户名称
        if (file.getUploadUserId() != null) {
            try {
                // The same "user_<id>" fallback as getUserUsername, except that an empty user name
                // is copied as is here.
                top.tqx.demo_1.entity.User user = userMapper.selectById(file.getUploadUserId());
                if (user != null && user.getUsername() != null) {
                    vo.setUploadUserName(user.getUsername());
                } else {
                    vo.setUploadUserName("user_" + file.getUploadUserId());
                }
            } catch (Exception e) {
                // The warning logs only the id, not the exception, and the fallback name is still
                // set.
                log.warn("获取上传用户名称失败: userId={}", file.getUploadUserId());
                vo.setUploadUserName("user_" + file.getUploadUserId());
            }
        }

        // 查询部门名称
        if (file.getDeptId() != null) {
            try {
                // If the department is missing or the lookup throws, deptName stays unset and the
                // view is still returned.
                top.tqx.demo_1.entity.Department dept = departmentService.getDepartmentById(file.getDeptId());
                if (dept != null) {
                    vo.setDeptName(dept.getDeptName());
                }
            } catch (Exception e) {
                log.warn("获取部门名称失败: deptId={}", file.getDeptId());
            }
        }

        return vo;
    }
}
