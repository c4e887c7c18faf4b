/*
 * Stores uploaded files on disk under the configured upload root, records one metadata row per
 * upload through MyBatis-Plus, and answers listing, reading, auditing and deletion requests
 * against those rows. An upload writes the bytes into a new versioned directory, stores the path
 * relative to the upload root, saves the row, then either waits for audit or hands the file to the
 * asynchronous vectorization service. Approval moves a pending file into the uploader's public
 * folder before updating the row and queuing vectorization. Deletion asks the RAG backend over
 * REST to drop the indexed document, removes the disk file, then marks the row disabled. Every
 * method that reads or moves a file rebuilds the location by joining the upload root with the
 * stored relative path.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.config.AiApiConfig;
import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.entity.Department;
import top.tqx.demo_1.entity.File;
import top.tqx.demo_1.entity.KnowledgeBasePath;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.enums.FileProcessStepStatus;
import top.tqx.demo_1.mapper.FileMapper;
import top.tqx.demo_1.mapper.KnowledgeBasePathMapper;
import top.tqx.demo_1.mapper.UserMapper;
import top.tqx.demo_1.service.AsyncVectorizeService;
import top.tqx.demo_1.service.CollectionFileService;
import top.tqx.demo_1.service.DepartmentService;
import top.tqx.demo_1.service.FilePermissionService;
import top.tqx.demo_1.service.FileService;
import top.tqx.demo_1.vo.FileVO;

/**
 * 文件服务实现类
 */
@Service
public class FileServiceImpl extends ServiceImpl<FileMapper, File> implements FileService {

    private static final Logger log = LoggerFactory.getLogger(FileServiceImpl.class);

    @Autowired
    private DepartmentService departmentService;  // 注入部门服务

    @Autowired
    private AsyncVectorizeService asyncVectorizeService;  // 异步向量化服务
    
    @Autowired
    private KnowledgeBasePathMapper knowledgeBasePathMapper;  // 注入知识库路径Mapper

    @Autowired
    private UserMapper userMapper;  // 注入用户Mapper，用于查询用户名

    @Autowired
    private CollectionFileService collectionFileService;  // 集合文件服务

    @Autowired
    private FilePermissionService filePermissionService;  // 文件授权服务

    @Autowired
    private RestTemplate restTemplate;  // HTTP客户端，用于调用RAG后端
    
    @Autowired
    private AiApiConfig aiApiConfig;  // AI API配置
    
    /**
     * Root for every stored relative path; the path column never includes this prefix, so changing
     * it moves where all existing rows resolve on disk.
     */
    @Value("${file.upload.path:./uploads/}")
    private String uploadPath;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public PageResult<FileVO> pageFiles(Integer pageNum, Integer pageSize, String fileName, User user) {
        // 构建分页对象
        Page<File> page = new Page<>(pageNum, pageSize);

        // 构建查询条件
        LambdaQueryWrapper<File> wrapper = new LambdaQueryWrapper<>();

        // 文件名模糊查询
        if (fileName != null && !fileName.isEmpty()) {
            // Produces a SQL LIKE on the file name, so a partial name such as "report" also
            // matches "monthly_report.pdf".
            wrapper.like(File::getFileName, fileName);
        }

        // 根据用户角色权限查询
        Integer userType = user.getUserType();
        Long currentUserId = user.getId();
        Long currentDeptId = user.getDeptId();

        // Role constants are compared with equals on boxed Integers; the three branches each add
        // the enabled-status filter themselves.
        if (userType.equals(CommonConstant.RoleType.SUPER_ADMIN)) {
            // 系统管理员：可以查看所有文件
            wrapper.eq(File::getStatus, CommonConstant.STATUS_ENABLE);

        } else if (userType.equals(CommonConstant.RoleType.DEPT_ADMIN)) {
            // 部门管理员：可以查看本部门的所有文件 + 自己上传的文件
            wrapper.eq(File::getStatus, CommonConstant.STATUS_ENABLE);

            // 本部门的文件，或者自己上传的文件
            wrapper.and(w -> w.eq(File::getDeptId, currentDeptId).or().eq(File::getUploadUserId, currentUserId)
            );

        } else if (userType.equals(CommonConstant.RoleType.NORMAL_USER)) {
            // 普通用户：可以查看本部门非待审核的文件 + 自己上传的非待审核文件
            wrapper.eq(File::getStatus, CommonConstant.STATUS_ENABLE);

            // 排除待审核的文件（已拒绝的文件可以查看）
            wrapper.ne(File::getAuditStatus, 0);

            // 本部门的文件或者自己上传的文件
            wrapper.and(w -> w.eq(File::getDeptId, currentDeptId)
                    .or()
                    .eq(File::getUploadUserId, currentUserId)
            );
        }


        // 按创建时间降序排序
        wrapper.orderByDesc(File::getCreateTime);

        // 执行分页查询
        Page<File> filePage = page(page, wrapper);

        // 转换为VO
        List<FileVO> voList = filePage.getRecords().stream()
                .map(this::convertToVO)
                .collect(Collectors.toList());

        // Total, size and current page come from the MyBatis-Plus page after the query, so the
        // total counts all matching rows, not just this page.
        return PageResult.of(voList, filePage.getTotal(), filePage.getSize(), filePage.getCurrent());
    }

    /**
     * Validates the name, picks a storage folder and audit status from the role and flags, writes
     * the bytes into the next free version directory, saves the row, then optionally queues
     * vectorization. Example: a normal user uploading a public file with no target department gets
     * needAudit true, a path under user/<username>/pending, isPublic 0, audit status 0, category
     * "rule", and no vectorization until approval.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public FileVO uploadFile(MultipartFile file, Long userId, Long deptId, Integer userType,
                           Long targetDeptId, Boolean isPublic, Boolean autoVectorize) {
        // 验证文件名
        String originalFilename = file.getOriginalFilename();
        if (originalFilename == null || originalFilename.isEmpty()) {
            throw new RuntimeException("文件名不能为空");
        }
        // Checked on the whole name and again on the name without extension: "..." passes this
        // first check but strips to "..", which the second check rejects.
        validateFileNameSegment(originalFilename);

        try {
            // 1. 获取文件内容字节数组
            byte[] fileContent = file.getBytes();

            // 2. 提取文件名（不带扩展名）
            String fileNameWithoutExt = originalFilename.contains(".")
                    ? originalFilename.substring(0, originalFilename.lastIndexOf("."))
                    : originalFilename;
            // Everything after the last dot becomes the extension and the rest the folder name;
            // "report.final.pdf" gives folder "report.final" and extension ".pdf", while a name
            // with no dot keeps the full name and an empty extension.
            validateFileNameSegment(fileNameWithoutExt);

            // 3. 获取文件扩展名
            String extension = originalFilename.contains(".")
                    ? originalFilename.substring(originalFilename.lastIndexOf("."))
                    : "";

            // 4. 判断是否需要审核
            boolean needAudit = shouldRequireAudit(userType, isPublic, targetDeptId);

            // 5. 确定上传路径
            Path basePath = determineUploadPath(userType, userId, deptId, targetDeptId,
                                              fileNameWithoutExt, isPublic, needAudit);

            // 6. 确保基础目录存在
            if (!Files.exists(basePath)) {
                // Creates every missing parent, so the first upload of a name in a new department
                // or user folder needs no prior setup.
                Files.createDirectories(basePath);
            }

            // 7. 查找可用版本号（不覆盖已有版本）
            int version = findAvailableVersion(basePath);

            // 8. 创建版本目录（已被同时进行的上传占用时取下一个版本号）
            Path versionPath = basePath.resolve("v" + version);
            // findAvailableVersion only guesses; createDirectory is the step that actually claims
            // the folder. If v1 and v2 exist the guess is v3, and if a concurrent upload made v3
            // meanwhile the loop moves on to v4.
            while (!createVersionDirectory(versionPath)) {
                versionPath = basePath.resolve("v" + (++version));
            }

            // 9. 写入文件
            Path filePath = versionPath.resolve(originalFilename);
            // Files.write creates or truncates the target, but the version folder was just created
            // empty by this call, so an earlier version is never overwritten.
            Files.write(filePath, fileContent);

            // 10. 构建相对路径（相对于 uploadPath，不包含 uploadPath 本身）
            String relativePath = buildRelativePath(filePath);

            // 11. 保存到数据库
            File fileEntity = new File();
            fileEntity.setFileName(originalFilename);
            // Stores the path relative to uploadPath with forward slashes, e.g.
            // "resources/rule/<dept path>/report/v1/report.pdf".
            fileEntity.setFilePath(relativePath);
            fileEntity.setFileSize((long) fileContent.length);

            // 处理 fileType 长度限制
            String contentType = file.getContentType();
            // MIME types longer than 50 characters are cut to their first 50; a null content type
            // is stored as null.
            if (contentType != null && contentType.length() > 50) {
                // 如果 MIME 类型太长，只保存前 50 个字符
                contentType = contentType.substring(0, 50);
            }
            fileEntity.setFileType(contentType);

            fileEntity.setExtension(extension);
            // No checksum is computed here, so duplicate content is not detected by MD5.
            fileEntity.setFileMd5(null);  // 暂不计算 MD5
            fileEntity.setUploadUserId(userId);

            // 设置部门ID
            Long finalDeptId = determineDeptId(userType, deptId, targetDeptId);
            // Admins store the target department, or their own when none is given; other users
            // always store their own department even if a target was passed.
            fileEntity.setDeptId(finalDeptId);



            // 设置是否公开和审核状态
            Integer isPublicValue = determineIsPublicValue(userType, isPublic, needAudit);
            // Pending files are stored as not public (0) until approveFile sets 1.
            fileEntity.setIsPublic(isPublicValue);

            // 设置文件分类（personal/rule）
            String fileCategory = determineFileCategory(userType, targetDeptId, isPublic);
            // Category depends on targetDeptId and the public flag, not on the folder chosen
            // above; a normal user giving targetDeptId 9 and isPublic true skips audit, is stored
            // under user/<username>/public, keeps their own department id and gets category
            // "rule".
            fileEntity.setFileCategory(fileCategory);

            fileEntity.setStatus(CommonConstant.STATUS_ENABLE);
            // 审核状态：需要审核则待审核（0），否则自动通过（1）
            Integer auditStatus = needAudit ? 0 : 1;
            fileEntity.setAuditStatus(auditStatus);
            // Rows created here carry processing status PENDING and the UPLOADED step, which later
            // stages of the pipeline move forward.
            fileEntity.setCreateTime(LocalDateTime.now());

            // 设置处理状态
            fileEntity.setProcessStatus("PENDING");
            // 默认没有试题
            fileEntity.setExamStatus("UNGENERATED");

            // 设置流程步骤状态（每个文件独立跟踪）
            fileEntity.setProcessStepStatus(FileProcessStepStatus.UPLOADED.getCode());
            fileEntity.setProcessStepMessage(FileProcessStepStatus.UPLOADED.getDescription());
            
            // 保存到数据库
            boolean saved = this.save(fileEntity);
            // A false return from save is turned into an exception so the transaction rolls back
            // the row.
            if (!saved) {
                throw new RuntimeException("文件记录保存到数据库失败");
            }

            log.info("文件上传成功: fileName={}, userId={}, deptId={}, isPublic={}, category={}, auditStatus={}, path={}, autoVectorize={}",
                    originalFilename, userId, finalDeptId, isPublicValue, fileCategory, auditStatus, relativePath, autoVectorize);

            // 12. 如果需要审核，不立即向量化，等待审核通过
            if (needAudit) {
                // MyBatis-Plus fills the generated id into the entity on save, which is why the id
                // can be logged and passed on after this point.
                log.info("文件需要审核，暂不向量化: fileId={}", fileEntity.getId());
            } else if (autoVectorize != null && autoVectorize) {
                // 使用异步向量化服务
                String collectionName = determineCollectionName(userType, finalDeptId, isPublic);

                // determineCollectionName falls back to fixed names, so the null branch only
                // applies if that method itself returns null.
                if (collectionName != null) {
                    // 检查并删除同名旧文件的向量化数据
                    checkAndDeleteOldVectorization(originalFilename, finalDeptId, collectionName);

                    log.info("文件上传完成，准备触发异步向量化: fileId={}, collection={}", fileEntity.getId(), collectionName);
                    // Only the collection, file id and user id are handed over; the async service
                    // reloads the file itself using that id.
                    asyncVectorizeService.vectorizeFileAsync(collectionName, fileEntity.getId(), userId);
                } else {
                    log.warn("无法确定collection名称，跳过向量化: fileId={}, userType={}, deptId={}, isPublic={}",
                            fileEntity.getId(), userType, finalDeptId, isPublic);
                }
            } else {
                log.info("文件上传完成，未触发自定向量化（autoVectorize=false）: fileId={}", fileEntity.getId());
            }

            return convertToVO(fileEntity);

        } catch (IOException e) {
            log.error("文件IO操作失败", e);
            // IO failures and any other exception are both rethrown as RuntimeException, which the
            // rollbackFor setting turns into a rollback of the saved row.
            throw new RuntimeException("文件上传失败: " + e.getMessage(), e);
        } catch (Exception e) {
            log.error("文件上传异常", e);
            throw new RuntimeException("文件上传失败: " + e.getMessage(), e);
        }
    }

    /**
     * 检查并删除同名旧文件的向量化数据
     * 
     * @param fileName 文件名
     * @param deptId 部门ID
     * @param collectionName 集合名称
     */
    private void checkAndDeleteOldVectorization(String fileName, Long deptId, String collectionName) {
        // Finds enabled rows with the same file name and department that have already been indexed
        // and asks the RAG backend to delete each one's document, without passing a file id. The
        // rows themselves are left unchanged.
        try {
            LambdaQueryWrapper<File> wrapper = new LambdaQueryWrapper<>();
               wrapper.eq(File::getFileName, fileName)
                   .eq(File::getDeptId, deptId)
                   .eq(File::getStatus, CommonConstant.STATUS_ENABLE)
                   .isNotNull(File::getVectorDbAddress)
                   .orderByDesc(File::getCreateTime);
            // Rows without a vector address were never indexed and are excluded by isNotNull, so
            // they cause no RAG call.
            List<File> oldFiles = this.list(wrapper);
            
            if (oldFiles != null && !oldFiles.isEmpty()) {
                for (File oldFile : oldFiles) {
                    log.info("发现同名旧文件，准备删除其向量化数据: fileId={}, fileName={}, vectorDbAddress={}", 
                        oldFile.getId(), oldFile.getFileName(), oldFile.getVectorDbAddress());
                    deleteDocumentFromRAG(oldFile.getVectorDbAddress());
                    log.info("已删除旧文件向量化数据: fileId={}", oldFile.getId());
                }
            }
        } catch (Exception e) {
            // Any failure here, including a database error, is only logged so the caller continues
            // with the upload.
            log.error("检查并删除旧文件向量化数据失败: fileName={}, deptId={}", fileName, deptId, e);
        }
    }

    /**
     * 校验文件名只包含单一路径段（不含分隔符，且不为 . 或 ..）
     */
    private void validateFileNameSegment(String name) {
        // Rejects anything that could change the directory when joined into a path: separators of
        // either platform and the "." and ".." names. "a..b.txt" is allowed because it is a single
        // segment.
        if (name.contains("/") || name.contains("\\") || ".".equals(name) || "..".equals(name)) {
            throw new RuntimeException("文件名不合法: " + name);
        }
    }

    /**
     * 判断是否需要审核
     */
    private boolean shouldRequireAudit(Integer userType, Boolean isPublic, Long targetDeptId) {
        // userType 为 3 的公开文件且未指定目标部门时需要审核
        return userType.equals(CommonConstant.RoleType.NORMAL_USER) && isPublic != null && isPublic && targetDeptId == null;
    }

    /**
     * 确定文件上传路径
     */
    private Path determineUploadPath(Integer userType, Long userId, Long deptId, Long targetDeptId,
                                  String fileNameWithoutExt, Boolean isPublic, boolean needAudit) {
        // 规则文件（系统管理员或部门管理员上传的部门文件）
        if (userType.equals(CommonConstant.RoleType.SUPER_ADMIN) || userType.equals(CommonConstant.RoleType.DEPT_ADMIN)) {
            // 优先使用 targetDeptId，如果没有则使用 deptId
            Long finalDeptId = targetDeptId != null ? targetDeptId : deptId;

            // 使用部门服务的方法获取部门全路径（支持多级结构）
            String fullPath = departmentService.getDepartmentFullPath(finalDeptId);

            // A null or empty department path falls back to the fixed folder "默认部门", so such
            // uploads share one folder.
            if (fullPath == null || fullPath.isEmpty()) {
                fullPath = "默认部门";  // 如果没有部门路径，使用默认值
            }

            // 规则文件路径: resources/rule/部门全路径/文件名（不含扩展名）
            return Paths.get(uploadPath, "resources", "rule", fullPath, fileNameWithoutExt);
        }

        // 个人文件路径: resources/user/用户名/(private|public|pending)/文件名
        // 使用用户名而不是用户ID
        String username = getUserUsername(userId);

        if (needAudit) {
            return Paths.get(uploadPath, "resources", "user", username, "pending", fileNameWithoutExt);
        }

        // A null public flag is treated as private.
        String privacyPath = (isPublic != null && isPublic) ? "public" : "private";
        return Paths.get(uploadPath, "resources", "user", username, privacyPath, fileNameWithoutExt);
    }

    /**
     * 确定是否公开的值
     */
    private Integer determineIsPublicValue(Integer userType, Boolean isPublic, boolean needAudit) {
        // Pending files report 0 regardless of the requested flag; otherwise a null flag counts as
        // 0.
        if (needAudit) {
            return 0;  // 待审核状态
        }
        return (isPublic != null && isPublic) ? 1 : 0;  // 1=公开, 0=私有
    }

    /**
     * 查找可用版本号（不覆盖已有版本）
     * 从v1开始递增，找到第一个不存在的版本号
     */
    private int findAvailableVersion(Path basePath) {
        // Counts up from v1 and stops at the first missing folder, so gaps are filled: with v1 and
        // v3 present this returns 2.
        int version = 1;
        while (Files.exists(basePath.resolve("v" + version))) {
            version++;
        }
        return version;
    }

    /**
     * 创建版本目录；目录已存在（被另一个上传占用）时返回 false
     */
    private boolean createVersionDirectory(Path versionPath) throws IOException {
        try {
            // createDirectory fails with FileAlreadyExistsException when the folder exists, which
            // makes the existence check and creation a single step.
            Files.createDirectory(versionPath);
            return true;
        } catch (java.nio.file.FileAlreadyExistsException e) {
            return false;
        }
    }

    /**
     * 构建相对路径（去掉 uploadPath 前缀）
     */
    private String buildRelativePath(Path filePath) {
        // Removes the uploadPath text from the path string. With the default "./uploads/", the
        // joined path prints as "./uploads/resources/rule/X/report/v1/report.pdf", which becomes
        // "resources/rule/X/report/v1/report.pdf".
        String relativePath = filePath.toString().replace(uploadPath, "");

        // 去掉开头的 File.separator（Windows: \, Unix: /）
        if (relativePath.startsWith(java.io.File.separator)) {
            relativePath = relativePath.substring(1);
        }

        // 去掉开头的 / (Unix路径分隔符)
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }

        // 去掉开头的 \ (Windows路径分隔符)
        if (relativePath.startsWith("\\")) {
            relativePath = relativePath.substring(1);
        }

        // 统一使用 / 作为路径分隔符
        relativePath = relativePath.replace("\\", "/");

        return relativePath;
    }

    /**
     * 确定部门ID
     */
    private Long determineDeptId(Integer userType, Long deptId, Long targetDeptId) {
        // 规则文件：使用目标部门ID
        if (userType.equals(CommonConstant.RoleType.SUPER_ADMIN) || userType.equals(CommonConstant.RoleType.DEPT_ADMIN)) {
            // Mirrors the department choice in determineUploadPath, so the row's department
            // matches the rule folder the file was written to.
            return targetDeptId != null ? targetDeptId : deptId;
        }

        // 其他用户上传：使用自己的部门ID
        return deptId;
    }

    /**
     * 确定文件分类（personal/rule）
     */
    private String determineFileCategory(Integer userType, Long targetDeptId, Boolean isPublic) {
        // 指定目标部门：规则文件
        if (targetDeptId != null) {
            // Any upload naming a target department is a rule file, whatever the role.
            return "rule";
        }

        // userType 为 3 的公开文件：也是规则文件
        if (userType.equals(CommonConstant.RoleType.NORMAL_USER) && Boolean.TRUE.equals(isPublic)) {
            // A normal user's public file is also "rule"; an admin upload without a target
            // department falls through to "personal".
            return "rule";
        }

        // 其他情况：个人文件
        return "personal";
    }

    /**
     * 安全地获取部门信息
     */
    private Department getDepartmentByIdSafe(Long deptId) {
        // Returns null for a null id and logs and returns null if the department lookup throws.
        if (deptId == null) {
            return null;
        }
        try {
            return departmentService.getDepartmentById(deptId);
        } catch (Exception e) {
            log.warn("获取部门信息失败: deptId={}", deptId, e);
            return null;
        }
    }

    /**
     * 获取用户名
     * 查询失败或用户名为空时返回 "user_" + userId
     *
     * @param userId 用户ID
     * @return 用户名
     */
    private String getUserUsername(Long userId) {
        // A missing user, a null or empty username, or a lookup exception all fall through to the
        // "user_" + userId form, so a folder name is always produced.
        try {
            User user = userMapper.selectById(userId);
            if (user != null && user.getUsername() != null && !user.getUsername().isEmpty()) {
                log.debug("获取用户名成功: userId={}, username={}", userId, user.getUsername());
                return user.getUsername();
            }
        } catch (Exception e) {
            log.warn("获取用户名失败，使用默认格式: userId={}", userId, e);
        }
        return "user_" + userId;
    }

    /**
     * Stores a file supplied as a stream by another backend component as a public,
     * already-approved rule file under the department's rule folder. Unlike uploadFile it sets
     * processing status INDEXED, does not set the step status, and does not trigger vectorization.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public FileVO uploadStreamFromBackend(InputStream inputStream, String fileName,
                                         String fileType, Long userId, Long deptId) throws Exception {
        if (fileName == null || fileName.isEmpty()) {
            throw new RuntimeException("文件名不能为空");
        }
        validateFileNameSegment(fileName);
        
        // 1. 获取部门信息
        String fullPath;
        // A department id whose full path cannot be resolved is an error here, while a null id
        // uses the "默认部门" folder instead.
        if (deptId != null) {
            fullPath = departmentService.getDepartmentFullPath(deptId);
            if (fullPath == null || fullPath.isEmpty()) {
                throw new RuntimeException("部门路径获取失败");
            }
        } else {
            fullPath = "默认部门";
        }
        
        try {
            // 2. 读取流到字节数组
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192];  // 8KB 缓冲区
            int nRead;
            long totalSize = 0;
            
            // Copies the stream in 8 KB chunks until read returns -1; totalSize ends equal to
            // fileContent.length and is what the row records.
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
                totalSize += nRead;
            }
            buffer.flush();
            byte[] fileContent = buffer.toByteArray();
            
            // 3. 提取文件名（不带扩展名）
            String fileNameWithoutExt = fileName.contains(".") 
                    ? fileName.substring(0, fileName.lastIndexOf("."))
                    : fileName;
            validateFileNameSegment(fileNameWithoutExt);
            
            // 4. 获取文件扩展名
            String extension = fileName.contains(".") 
                    ? fileName.substring(fileName.lastIndexOf("."))
                    : "";
            
            // 5. 确定上传路径：rule/部门名称/文件名/v版本/文件
            Path basePath = Paths.get(uploadPath, "resources", "rule", fullPath, fileNameWithoutExt);
            
            // 6. 确保基础目录存在
            if (!Files.exists(basePath)) {
                Files.createDirectories(basePath);
            }
            
            // 7. 查找可用版本号
            int version = 1;
            while (Files.exists(basePath.resolve("v" + version))) {
                version++;
            }
            
            Path versionPath = basePath.resolve("v" + version);
            // Same claim-and-retry loop as uploadFile, so concurrent uploads of the same name end
            // up in different version folders.
            while (!createVersionDirectory(versionPath)) {
                versionPath = basePath.resolve("v" + (++version));
            }
            
            // 8. 写入文件
            Path filePath = versionPath.resolve(fileName);
            Files.write(filePath, fileContent);
            
            // 9. 构建相对路径
            String relativePath = buildRelativePath(filePath);
            
            // 10. 保存到数据库
            File fileEntity = new File();
            fileEntity.setFileName(fileName);
            fileEntity.setFilePath(relativePath);  // 相对路径
            fileEntity.setFileSize(totalSize);
            fileEntity.setFileType(fileType);
            fileEntity.setExtension(extension);
            fileEntity.setUploadUserId(userId);
            // The department id is stored as given, so a null id gives a row with no department
            // even though the file sits in the default folder.
            fileEntity.setDeptId(deptId);
            fileEntity.setIsPublic(1);  // 规则文件是公开的
            fileEntity.setFileCategory("rule");  // 规则文件
            fileEntity.setStatus(CommonConstant.STATUS_ENABLE);
            fileEntity.setAuditStatus(1);  // 规则文件不需要审核
            fileEntity.setCreateTime(LocalDateTime.now());
            fileEntity.setProcessStatus("INDEXED");
            fileEntity.setExamStatus("UNGENERATED");  // 默认没有试题
            
            // 11. 保存到数据库
            boolean saved = this.save(fileEntity);
            if (!saved) {
                throw new RuntimeException("文件记录保存到数据库失败");
            }
            
            log.info("流式文件上传成功: {}, 大小: {} bytes", fileName, totalSize);
            return convertToVO(fileEntity);
            
        } catch (IOException e) {
            log.error("流式文件IO操作失败", e);
            throw new RuntimeException("流式文件上传失败: " + e.getMessage(), e);
        } catch (Exception e) {
            log.error("流式文件上传异常", e);
            // Non-IO exceptions, including the save failure above, are rethrown unchanged rather
            // than wrapped.
            throw e;
        }
    }

    /**
     * Removes the indexed document first, then the disk file, then marks the row disabled; only a
     * failure to delete the disk file stops the operation.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteFile(Long id) {
        File file = this.getById(id);
        if (file == null) {
            throw new RuntimeException("文件不存在");
        }

        // 1. 如果文件已向量化，先删除RAG后端中的文档
        try {
            // Only rows with a non-empty vector address call the RAG backend; the file id is
            // passed so the backend can match the document to this row.
            if (file.getVectorDbAddress() != null && !file.getVectorDbAddress().isEmpty()) {
                log.info("文件已向量化，准备删除向量库中的文档: fileId={}, vectorDbAddress={}", 
                    id, file.getVectorDbAddress());
                deleteDocumentFromRAG(file.getVectorDbAddress(), id);
            }
        } catch (Exception e) {
            // deleteDocumentFromRAG already catches its own errors, so this handler covers
            // anything thrown before or around that call.
            log.error("删除向量库文档失败，但继续删除本地文件: fileId={}, error={}", id, e.getMessage(), e);
            // 不抛出异常，继续删除本地文件
        }

        // 2. 删除物理文件
        try {
            // Joins uploadPath with the stored path directly; deleteIfExists succeeds silently
            // when the file is already gone.
            Path filePath = Paths.get(uploadPath, file.getFilePath());
            Files.deleteIfExists(filePath);
        } catch (IOException e) {
            throw new RuntimeException("删除文件失败", e);
        }

        // 3. 逻辑删除数据库记录（软删除）
        file.setStatus(CommonConstant.STATUS_DISABLE);
        file.setUpdateTime(LocalDateTime.now());
        this.updateById(file);

        log.info("文件删除成功: fileId={}, fileName={}", id, file.getFileName());
    }

    /**
     * 从RAG后端删除文档
     *
     * @param vectorDbAddress 格式: "collection_name/filename"
     */
    private void deleteDocumentFromRAG(String vectorDbAddress) {
        // Same delete call without the fileId query parameter.
        deleteDocumentFromRAG(vectorDbAddress, null);
    }

    /**
     * 从RAG后端删除文档（可附带fileId参数）
     *
     * @param vectorDbAddress 格式: "collection_name/filename"
     * @param fileId 文件ID，不为空时作为查询参数传递给RAG后端
     */
    private void deleteDocumentFromRAG(String vectorDbAddress, Long fileId) {
        try {
            // 解析向量库地址，提取collection_name和filename
            String[] parts = vectorDbAddress.split("/");
            if (parts.length < 2) {
                log.warn("向量库地址格式错误: {}", vectorDbAddress);
                return;
            }

            String collectionName = parts[0];
            String filename = parts[1];

            // 调用RAG后端DELETE接口（使用配置的URL，并传递fileId参数）
            String url = aiApiConfig.getFullUrl(aiApiConfig.getDocument().getDelete());
            // The URL becomes the configured delete endpoint plus "/public_kb/report.pdf", with
            // "?fileId=12" appended when an id is given.
            url += "/" + collectionName + "/" + filename;
            if (fileId != null) {
                url += "?fileId=" + fileId;
            }

            log.info("调用RAG服务删除文档: collection={}, filename={}, fileId={}, url={}",
                collectionName, filename, fileId, url);

            ResponseEntity<String> response = restTemplate.exchange(
                url,
                HttpMethod.DELETE,
                null,
                String.class
            );

            // A non-2xx response is only logged with its body.
            if (response.getStatusCode().is2xxSuccessful()) {
                log.info("向量库文档删除成功: collection={}, filename={}, fileId={}", collectionName, filename, fileId);
            } else {
                String errorMsg = response.getBody() != null ? response.getBody() : "";
                log.warn("向量库文档删除失败: status={}, body={}", response.getStatusCode(), errorMsg);
            }

        } catch (Exception e) {
            // Every failure is logged and swallowed, so callers never see an exception from this
            // method.
            log.error("删除向量库文档异常: vectorDbAddress={}, fileId={}", vectorDbAddress, fileId, e);
            // 不抛出异常
        }
    }

    /**
     * Loads the row, applies the same access rules as content reads, and returns the view object;
     * a missing id throws.
     */
    @Override
    public FileVO getFileById(Long id, User user) {
        File file = this.getById(id);
        if (file == null) {
            throw new RuntimeException("文件不存在");
        }

        // 检查权限
        checkFilePermission(file, user);

        return convertToVO(file);
    }

    /**
     * Checks access, resolves the stored path under uploadPath after cleaning it, and returns the
     * whole file as bytes when it is at most 50 MB.
     */
    @Override
    public byte[] getFileContent(Long id, User user) {
        // 1. 验证文件是否存在
        File file = this.getById(id);
        if (file == null) {
            throw new RuntimeException("文件不存在");
        }

        // 2. 检查权限
        checkFilePermission(file, user);

        // 3. 读取文件内容
        try {
            String dbFilePath = file.getFilePath();

            if (dbFilePath == null || dbFilePath.isEmpty()) {
                log.error("文件路径为空: fileId={}", id);
                throw new RuntimeException("文件路径为空");
            }

            // 清理路径：移除数据库路径中可能存在的错误前缀
            String cleanedPath = cleanFilePath(dbFilePath);

            // 从正确的绝对路径读取文件
            Path fullPath = Paths.get(uploadPath, cleanedPath).normalize();

            log.info("尝试读取文件: fileId={}, fileName={}, dbPath={}, cleanedPath={}, uploadPath={}, fullPath={}",
                    id, file.getFileName(), dbFilePath, cleanedPath, uploadPath, fullPath.toAbsolutePath());

            // 检查文件是否存在
            if (!Files.exists(fullPath)) {
                log.error("文件物理路径不存在: fileId={}, fileName={}, dbFilePath={}, cleanedPath={}, fullPath={}",
                        id, file.getFileName(), dbFilePath, cleanedPath, fullPath.toAbsolutePath());

                // 尝试列出父目录内容，帮助调试
                Path parentDir = fullPath.getParent();
                if (parentDir != null && Files.exists(parentDir)) {
                    log.error("父目录存在，列出目录内容: {}", parentDir.toAbsolutePath());
                    try (java.util.stream.Stream<Path> entries = Files.list(parentDir)) {
                        entries.forEach(p -> log.error("  - {}", p.getFileName()));
                    } catch (Exception e) {
                        log.error("无法列出目录内容", e);
                    }
                } else {
                    log.error("父目录也不存在: {}", parentDir != null ? parentDir.toAbsolutePath() : "null");
                }

                throw new RuntimeException("文件不存在: " + file.getFileName());
            }

            // 检查文件大小（限制预览大小为 50MB，避免内存溢出）
            long fileSize = Files.size(fullPath);
            // 52428800 bytes is 50 × 1024 × 1024; the size is read before loading so larger files
            // are refused without reading them into memory.
            if (fileSize > 52428800L) {
                throw new RuntimeException("文件过大，无法预览（最大50MB）");
            }

            byte[] content = Files.readAllBytes(fullPath);
            log.info("读取文件成功: fileId={}, fileName={}, size={} bytes", id, file.getFileName(), content.length);
            return content;
        } catch (RuntimeException e) {
            // RuntimeExceptions from the steps above are rethrown as they are so their specific
            // messages reach the caller instead of being wrapped as read failures.
            throw e;
        } catch (IOException e) {
            log.error("读取文件内容失败: fileId={}, filePath={}", id, file.getFilePath(), e);
            throw new RuntimeException("读取文件内容失败: " + e.getMessage(), e);
        }
    }

    /**
     * 清理文件路径中的错误字符
     * 移除可能存在的错误前缀，确保路径正确
     *
     * @param filePath 原始路径
     * @return 清理后的路径
     */
    private String cleanFilePath(String filePath) {
        // Null or empty input is returned unchanged.
        if (filePath == null || filePath.isEmpty()) {
            return filePath;
        }

        // 移除常见的错误前缀
        String cleaned = filePath;

        // 移除开头的 .\  ./
        cleaned = cleaned.replaceFirst("^\\.\\\\", "");
        cleaned = cleaned.replaceFirst("^\\./", "");

        // 移除开头的 \ 或 /
        cleaned = cleaned.replaceFirst("^\\\\", "");
        cleaned = cleaned.replaceFirst("^/", "");

        // 统一使用 / 作为分隔符
        cleaned = cleaned.replace("\\\\", "\\");
        cleaned = cleaned.replace("//", "/");
        cleaned = cleaned.replace("\\", "/");

        // 移除开头的 uploads/
        if (cleaned.startsWith("uploads/") || cleaned.startsWith("uploads\\")) {
            // Eight characters is the length of "uploads/"; after the replacements above only the
            // forward-slash form can still occur.
            cleaned = cleaned.substring(8); // 移除 "uploads/" 或 "uploads\"
        }

        // 安全检查：防止跨目录访问（检测 .. 路径段或绝对路径；文件名中的 .. 不算）
        if (java.util.Arrays.asList(cleaned.split("/")).contains("..") || cleaned.startsWith("/") || cleaned.matches("^[a-zA-Z]:.*")) {
            log.error("检测到非法路径遍历攻击: original={}, cleaned={}", filePath, cleaned);
            throw new RuntimeException("文件路径包含非法字符");
        }

        return cleaned;
    }

    /**
     * 检查文件权限
     */
    private void checkFilePermission(File file, User user) {
        // Order matters: super admins pass first, then any unexpired read grant from the
        // permission service, and only then the role rules, so a grant lets a user see files
        // outside their department.
        Integer userType = user.getUserType();
        Long currentUserId = user.getId();
        Long currentDeptId = user.getDeptId();

        // 系统管理员：可以查看所有文件
        if (userType.equals(CommonConstant.RoleType.SUPER_ADMIN)) {
            return;
        }

        // 被授权（直接或通过部门）且未过期的用户可以查看
        if (filePermissionService.checkFilePermission(currentUserId, file.getId(), CommonConstant.FilePermissionType.READ_ONLY)) {
            return;
        }

        // 部门管理员：只能查看本部门的文件
        if (userType.equals(CommonConstant.RoleType.DEPT_ADMIN)) {
            // Department admins without a grant may see any file of their own department;
            // Objects.equals treats two null department ids as equal.
            if (java.util.Objects.equals(file.getDeptId(), currentDeptId)) {
                return; // 本部门文件可以查看
            }

            throw new RuntimeException("无权限查看此文件");
        }

        // 普通用户：只能查看本部门中自己上传且非待审核的文件
        if (userType.equals(CommonConstant.RoleType.NORMAL_USER)) {
            // A normal user without a grant must share the department, be the uploader, and the
            // file must not be pending, all three together.
            if (!java.util.Objects.equals(file.getDeptId(), currentDeptId)) {
                throw new RuntimeException("无权限查看此文件");
            }

            if (!file.getUploadUserId().equals(currentUserId)) {
                throw new RuntimeException("无权限查看此文件");
            }

            // Rejected files (audit status 2) are still readable by their uploader; only pending
            // status 0 is refused here.
            if (file.getAuditStatus() != null && file.getAuditStatus() == 0) {
                throw new RuntimeException("文件待审核，暂时无法查看");
            }
        }
    }

    /**
     * 转换为VO
     * 上传用户不存在或查询失败时使用 "user_" + uploadUserId 作为用户名
     */
    private FileVO convertToVO(File file) {
        // Copies properties with matching names from the entity, then adds names looked up
        // separately; each record costs one user and one department query.
        FileVO vo = new FileVO();
        BeanUtils.copyProperties(file, vo);

        // 填充上传用户姓名
        if (file.getUploadUserId() != null) {
            try {
                User user = userMapper.selectById(file.getUploadUserId());
                // An empty username is copied as-is here, unlike getUserUsername, which treats
                // empty as missing.
                if (user != null && user.getUsername() != null) {
                    vo.setUploadUserName(user.getUsername());
                } else {
                    vo.setUploadUserName("user_" + file.getUploadUserId());
                }
            } catch (Exception e) {
                log.warn("获取上传用户名称失败: userId={}", file.getUploadUserId());
                vo.setUploadUserName("user_" + file.getUploadUserId());
            }
        }

        // 填充部门名称
        if (file.getDeptId() != null) {
            try {
                Department department = departmentService.getDepartmentById(file.getDeptId());
                if (department != null) {
                    vo.setDeptName(department.getDeptName());
                }
            } catch (Exception e) {
                // On a missing department or a failed lookup the department name stays unset.
                log.warn("获取部门名称失败: deptId={}", file.getDeptId());
            }
        }

        return vo;
    }

    @Override
    public void updateFileDescription(Long fileId, String description) {
        File file = this.getById(fileId);
        if (file != null) {
            file.setDescription(description);
            file.setUpdateTime(LocalDateTime.now());
            this.updateById(file);
        }
    }

    @Override
    public File getFileEntityById(Long id) {
        return this.getById(id);
    }

    /**
     * Writes every non-null field of the given entity by its id, using the MyBatis-Plus default
     * update behaviour.
     */
    @Override
    public void updateFileEntity(File file) {
        this.updateById(file);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void approveFile(Long fileId, Long auditorId) {
        File file = this.getById(fileId);
        if (file == null) {
            throw new RuntimeException("文件不存在");
        }

        // 说明：允许已审核通过的文件再次点击审核通过，执行相同的操作
        if (file.getAuditStatus() == null) {
            throw new RuntimeException("文件审核状态异常");
        }

        // 如果已经审核通过，记录日志但继续执行
        if (file.getAuditStatus() == 1) {
            log.warn("文件已审核通过，执行更新操作: fileId={}, auditorId={}", fileId, auditorId);
        }

        // 1. 移动文件到公开目录
        String oldPath = file.getFilePath();
        // The move happens before the row update, and the returned relative path replaces the
        // stored one so later reads find the file at its new location.
        String newPath = moveFileToPublic(file);
        file.setFilePath(newPath);
        log.info("审核通过，文件已移动到公开目录: {} -> {}", oldPath, newPath);

        // 2. 更新文件状态
        // 注意：审核通过后设置为公开文件
        file.setIsPublic(1);  // 设置为公开
        file.setAuditStatus(1);  // 已通过
        file.setUpdateTime(LocalDateTime.now());

        // 3. 更新文件分类：personal → rule
        if ("personal".equals(file.getFileCategory())) {
            file.setFileCategory("rule");
            log.info("审核通过，文件分类已从 personal 更新为 rule: fileId={}", fileId);
        }

        this.updateById(file);

        log.info("文件审核通过: fileId={}, auditorId={}", fileId, auditorId);

        // 4. 自动向量化文件
        String collectionName = determineCollectionName(CommonConstant.RoleType.NORMAL_USER, file.getDeptId(), true);
        if (collectionName != null) {
            log.info("审核通过，准备触发异步向量化: fileId={}, collection={}", fileId, collectionName);
            // The auditor's id, not the uploader's, is passed as the user for vectorization.
            asyncVectorizeService.vectorizeFileAsync(collectionName, fileId, auditorId);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void rejectFile(Long fileId, Long auditorId) {
        File file = this.getById(fileId);
        if (file == null) {
            throw new RuntimeException("文件不存在");
        }

        // 说明：允许重复点击拒绝操作
        if (file.getAuditStatus() == null) {
            throw new RuntimeException("文件审核状态异常");
        }

        // 如果已经拒绝，记录日志但继续执行
        if (file.getAuditStatus() == 2) {
            log.warn("文件已被拒绝，执行更新操作: fileId={}, auditorId={}", fileId, auditorId);
        }

        file.setAuditStatus(2);  // 已拒绝
        file.setStatus(CommonConstant.STATUS_DISABLE);
        file.setUpdateTime(LocalDateTime.now());
        
        this.updateById(file);
        
        log.info("文件审核拒绝: fileId={}, auditorId={}", fileId, auditorId);
    }

    @Override
    public PageResult<FileVO> getPendingFiles(Integer pageNum, Integer pageSize) {
        // 构建分页对象
        Page<File> page = new Page<>(pageNum, pageSize);

        // 构建查询条件
        LambdaQueryWrapper<File> wrapper = new LambdaQueryWrapper<>();
        // Lists pending (0) enabled files from all departments, newest first, with no role filter;
        // callers decide who may see this queue.
        wrapper.eq(File::getAuditStatus, 0);  // 待审核
        wrapper.eq(File::getStatus, CommonConstant.STATUS_ENABLE);

        // 按创建时间降序排序
        wrapper.orderByDesc(File::getCreateTime);

        // 执行分页查询
        Page<File> filePage = this.page(page, wrapper);

        // 转换为VO
        List<FileVO> voList = filePage.getRecords().stream()
                .map(this::convertToVO)
                .collect(Collectors.toList());

        return PageResult.of(voList, filePage.getTotal(), filePage.getSize(), filePage.getCurrent());
    }

    /**
     * 从pending目录移动文件到public目录
     *
     * @param file 文件实体
     * @return 新的相对路径
     */
    private String moveFileToPublic(File file) {
        // Resolves the stored path under uploadPath, moves the file into
        // resources/user/<username>/public/<name>/v<N>/ with N the first free version, and returns
        // the new path relative to uploadPath.
        try {
            // 1. 提取文件信息
            String fileNameWithoutExt = file.getFileName().contains(".")
                    ? file.getFileName().substring(0, file.getFileName().lastIndexOf("."))
                    : file.getFileName();

            // 2. 获取用户名（而不是用户ID）
            String username = getUserUsername(file.getUploadUserId());

            // 3. 构建原始路径（包含文件名）
            // 注意：数据库中存储的是相对路径，需要拼接上传根目录
            String filePath = file.getFilePath();

            // 清理可能存在的错误前缀
            if (filePath.startsWith("./uploads/") || filePath.startsWith("/uploads/") || filePath.startsWith("uploads/")) {
                // The pattern removes an optional ".", an optional "/", then "uploads" and an
                // optional "/", so "./uploads/resources/x" becomes "resources/x".
                filePath = filePath.replaceFirst("^\\.?/?uploads/?", "");
                log.warn("检测到路径包含uploads前缀，已清理: original={}, cleaned={}", file.getFilePath(), filePath);
            }

            Path oldPath = Paths.get(uploadPath, filePath);

            log.info("开始移动文件: fileId={}, oldPath={}, fullPath={}", file.getId(), filePath, oldPath.toString());

            // 4. 验证原文件是否存在
            if (!Files.exists(oldPath)) {
                log.error("原文件不存在: fileId={}, fileName={}, filePath={}, fullPath={}",
                        file.getId(), file.getFileName(), filePath, oldPath.toString());

                // 如果原文件不存在，可能文件已经在目标位置或者路径有问题
                // 尝试检查目标位置是否有文件
                String newPath = "resources/user/" + username + "/public/" +
                        fileNameWithoutExt + "/v1/" + file.getFileName();
                Path newFullPath = Paths.get(uploadPath, newPath);

                if (Files.exists(newFullPath)) {
                    log.warn("目标文件已存在，跳过移动: newPath={}", newPath);
                    return newPath;
                }

                throw new RuntimeException("原文件不存在: " + oldPath.toString());
            }

            // 5. 确定目标路径
            Path newBasePath = Paths.get(uploadPath, "resources", "user", username,
                    "public", fileNameWithoutExt);

            // 6. 确定版本号（从 v1 开始查找可用版本）
            int version = 1;
            // Same first-free-version search as uploads; v2 is chosen when v1 already exists.
            while (Files.exists(newBasePath.resolve("v" + version))) {
                version++;
            }

            Path newVersionPath = newBasePath.resolve("v" + version);
            Files.createDirectories(newVersionPath);

            // 7. 移动文件
            Path newPath = newVersionPath.resolve(file.getFileName());
            Files.createDirectories(newPath.getParent());  // 确保目标目录存在
            // Files.move without options fails if the target file already exists, which cannot
            // happen here because the version folder was just created.
            Files.move(oldPath, newPath);

            // 8. 返回新的相对路径（相对于 uploads 目录）
            String relativePath = newPath.toString().replace(uploadPath, "");

            // 去掉开头的 File.separator（Windows: \, Unix: /）
            if (relativePath.startsWith(java.io.File.separator)) {
                relativePath = relativePath.substring(1);
            }

            // 去掉开头的 / (Unix路径分隔符)
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }

            log.info("文件移动成功: {} -> {}", oldPath, newPath);

            return relativePath;

        } catch (IOException e) {
            log.error("移动文件失败: fileId={}, filePath={}", file.getId(), file.getFilePath(), e);
            // Wrapped as RuntimeException so approveFile's transaction rolls back and the row
            // keeps its pending path.
            throw new RuntimeException("移动文件失败: " + e.getMessage(), e);
        }
    }

    /**
     * Admins map a department to a knowledge base name read from knowledge_base_path, or
     * "dept_<id>_kb" when none matches, and get "public_kb" with no department; every other role
     * gets "public_kb" or "private_kb" by the public flag. Example: department 7 with no matching
     * row gives "dept_7_kb".
     */
    private String determineCollectionName(Integer userType, Long deptId, Boolean isPublic) {
        try {
            // 系统管理员(1)/部门管理员(2) → 从DB查询规则库名称
            if (userType.equals(CommonConstant.RoleType.SUPER_ADMIN) || userType.equals(CommonConstant.RoleType.DEPT_ADMIN)) {
                if (deptId != null) {
                    // 根据部门ID获取部门名称
                    String deptName = getDepartmentName(deptId);
                    
                    // 从knowledge_base_path表中查询对应的知识库name
                    // 规则: SELECT name FROM knowledge_base_path WHERE department = '部门名称' OR name = 'dept_{deptId}_kb'
                    LambdaQueryWrapper<KnowledgeBasePath> wrapper = new LambdaQueryWrapper<>();
                    // Matches either the department's name or the conventional "dept_<id>_kb"
                    // name, and LIMIT 1 keeps selectOne from failing when both match different
                    // rows.
                    wrapper.eq(KnowledgeBasePath::getDepartment, deptName)
                           .or()
                           .eq(KnowledgeBasePath::getName, "dept_" + deptId + "_kb")
                           .last("LIMIT 1");
                    
                    KnowledgeBasePath kb = knowledgeBasePathMapper.selectOne(wrapper);
                    if (kb != null) {
                        // 直接使用数据库中的name字段
                        return kb.getName();
                    } else {
                        // 如果没找到，使用默认命名方式
                        return "dept_" + deptId + "_kb";
                    }
                } else {
                    return "public_kb";
                }
            }
            // 其他用户: 公开文件 → public_kb, 私有文件 → private_kb
            else {
                if (Boolean.TRUE.equals(isPublic)) {
                    return "public_kb";
                } else {
                    return "private_kb";
                }
            }
        } catch (Exception e) {
            // Any failure, such as a database error during the lookup, falls back to the public or
            // private default instead of propagating.
            log.error("确定collection名称失败，使用默认值", e);
            // 按是否公开返回默认集合名称
            return Boolean.TRUE.equals(isPublic) ? "public_kb" : "private_kb";
        }
    }

    /**
     * 根据部门ID获取部门名称
     *
     * @param deptId 部门ID
     * @return 部门名称，如果查询失败返回null
     */
    private String getDepartmentName(Long deptId) {
        // Returns null for a null id, a missing department, a null name or a failed lookup, so
        // callers must accept null.
        if (deptId == null) {
            return null;
        }
        try {
            Department dept = departmentService.getDepartmentById(deptId);
            return (dept != null && dept.getDeptName() != null) ? dept.getDeptName() : null;
        } catch (Exception e) {
            log.warn("查询部门名称失败: deptId={}", deptId, e);
            return null;
        }
    }
}
