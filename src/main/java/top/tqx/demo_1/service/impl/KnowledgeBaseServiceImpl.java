/*
 * Keeps knowledge-base records in a database through MyBatis-Plus and sends document uploads to an
 * external RAG service over HTTP. Listing loads every record and keeps those that pass a
 * visibility check built on owner type, uploader and department name. Create, update and delete
 * first look a record up by name and throw RuntimeException when that lookup disagrees with the
 * request. Uploads load the user, check upload rights by role, create a missing collection
 * remotely and locally when a super admin targets it, then post each file as multipart and map the
 * JSON reply into a DocumentVO. Department ids arrive as strings and are resolved to department
 * names, which is what records store and what permission checks compare.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import top.tqx.demo_1.config.AiApiConfig;
import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.entity.Department;
import top.tqx.demo_1.entity.DeptAdmin;
import top.tqx.demo_1.entity.KnowledgeBasePath;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.mapper.DepartmentMapper;
import top.tqx.demo_1.mapper.DeptAdminMapper;
import top.tqx.demo_1.mapper.KnowledgeBasePathMapper;
import top.tqx.demo_1.mapper.UserMapper;
import top.tqx.demo_1.service.KnowledgeBaseService;
import top.tqx.demo_1.vo.ChunkVO;
import top.tqx.demo_1.vo.CollectionVO;
import top.tqx.demo_1.vo.DocumentVO;

@Service
public class KnowledgeBaseServiceImpl extends ServiceImpl<KnowledgeBasePathMapper, KnowledgeBasePath> implements KnowledgeBaseService {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeBaseServiceImpl.class);

    /**
     * The same mapper type the ServiceImpl base works through; it is called directly only when
     * collecting a department's knowledge bases.
     */
    @Autowired
    private KnowledgeBasePathMapper knowledgeBasePathMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private DeptAdminMapper deptAdminMapper;

    @Autowired
    private DepartmentMapper departmentMapper;

    /**
     * Client for the two outbound RAG posts, collection creation and document upload.
     */
    @Autowired
    private RestTemplate restTemplate;

    /**
     * Supplies endpoint paths that getFullUrl turns into the URLs posted to.
     */
    @Autowired
    private AiApiConfig aiApiConfig;

    @Override
    public List<CollectionVO> getCollections(Long userId, Long deptId, String deptCode) {
        // 查询所有知识库
        List<KnowledgeBasePath> allKnowledgeBases = this.list();

        List<CollectionVO> collections = new ArrayList<>();

        // Filtering happens in memory after loading every record, so the cost grows with the total
        // number of knowledge bases, not with what the user can see; deptId takes no part in the
        // check and is only logged.
        for (KnowledgeBasePath kb : allKnowledgeBases) {
            // 过滤权限
            if (canAccess(userId, deptCode, kb)) {
                CollectionVO vo = new CollectionVO();
                vo.setName(kb.getName());
                // Falls back to the internal name, so a record named "hr_docs" with no display
                // name is shown as "hr_docs".
                vo.setDisplayName(kb.getDisplayName() != null ? kb.getDisplayName() : kb.getName());
                vo.setDepartment(kb.getDepartment());
                vo.setDescription(kb.getDescription());
                vo.setDocumentCount(0); // TODO: 查询文档数量
                collections.add(vo);
            }
        }

        log.info("获取用户可访问向量库列表: userId={}, deptId={}, deptCode={}, 数量={}",
                userId, deptId, deptCode, collections.size());
        return collections;
    }

    /**
     * 判断用户是否有权限访问知识库
     */
    private boolean canAccess(Long userId, String deptCode, KnowledgeBasePath kb) {
        // 如果ownerType为null，拒绝访问
        if (kb.getOwnerType() == null) {
            // A record with no owner type is hidden from everyone, admins included, since this
            // check has no role bypass.
            return false;
        }

        // 个人知识库：只有上传者可见
        if ("personal".equals(kb.getOwnerType())) {
            // The uploader is stored as the decimal string of the user id, so userId 42 matches
            // only an uploader of "42".
            return kb.getUploader() != null && kb.getUploader().equals(userId.toString());
        }

        // 部门知识库
        if ("department".equals(kb.getOwnerType())) {
            // 公开知识库：所有人都能看到
            if ("public".equals(kb.getVisibility())) {
                // Public department collections are visible to every caller regardless of
                // deptCode.
                return true;
            }
            // 私有知识库：只有本部门人员可见
            if ("private".equals(kb.getVisibility()) && kb.getDepartment() != null) {
                // Compares the stored department name with deptCode, so callers must pass a value
                // in the same form as the names written by getDepartmentNameById.
                return kb.getDepartment().equals(deptCode);
            }
        }

        // Any other combination, such as a department record with null visibility or an unknown
        // owner type, is denied.
        return false;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CollectionVO createCollection(String name, String displayName, String department, String description, Long userId) {
        // 1. 检查向量库是否已存在
        LambdaQueryWrapper<KnowledgeBasePath> wrapper = new LambdaQueryWrapper<>();
        // getOne in MyBatis-Plus throws when more than one row matches, so names are expected to
        // be unique.
        wrapper.eq(KnowledgeBasePath::getName, name);
        KnowledgeBasePath existing = this.getOne(wrapper);
        if (existing != null) {
            // Rejecting here keeps a second record with the same name from being inserted.
            throw new RuntimeException("向量库已存在: " + name);
        }

        // 2. 根据部门ID查询部门名称，查询不到则为 null
        String departmentName = getDepartmentNameById(department);

        // 3. 创建向量库记录
        KnowledgeBasePath knowledgeBase = new KnowledgeBasePath();
        knowledgeBase.setName(name);
        knowledgeBase.setDisplayName(displayName);
        // Path is derived from the name, e.g. "finance" becomes "/knowledge/finance".
        knowledgeBase.setPath("/knowledge/" + name);  // 设置路径
        knowledgeBase.setDepartment(departmentName);
        knowledgeBase.setDescription(description);
        knowledgeBase.setUploader(userId != null ? userId.toString() : null);
        // Owner type follows whether the department resolved: "3" naming an existing department
        // gives "department", while "abc" or an unknown id gives "personal", visible only to the
        // uploader.
        knowledgeBase.setOwnerType(departmentName != null ? "department" : "personal");
        // New records start public, so a department collection is visible to all callers until its
        // visibility is changed.
        knowledgeBase.setVisibility("public");
        knowledgeBase.setCreateTime(LocalDateTime.now());
        knowledgeBase.setUpdateTime(LocalDateTime.now());

        // 4. 保存到数据库
        boolean saved = this.save(knowledgeBase);
        // Throwing RuntimeException marks the transaction for rollback.
        if (!saved) {
            throw new RuntimeException("创建向量库失败");
        }

        log.info("创建向量库成功: name={}, displayName={}, department={}, userId={}",
                name, displayName, departmentName, userId);

        // 5. 构建返回结果
        CollectionVO vo = new CollectionVO();
        vo.setName(knowledgeBase.getName());
        vo.setDisplayName(knowledgeBase.getDisplayName());
        vo.setDepartment(knowledgeBase.getDepartment());
        vo.setDescription(knowledgeBase.getDescription());
        // A freshly created collection has no documents yet.
        vo.setDocumentCount(0);
        vo.setCreateTime(knowledgeBase.getCreateTime());

        return vo;
    }

    /**
     * 根据部门ID查询部门名称
     * 
     * @param departmentId 部门ID（可能是数字ID字符串）
     * @return 部门名称，如果查询不到则返回null
     */
    private String getDepartmentNameById(String departmentId) {
        if (departmentId == null || departmentId.isEmpty()) {
            return null;
        }

        // For example "12" becomes 12L; a non-numeric value such as "dept-a" lands in the
        // NumberFormatException branch and yields null.
        try {
            // 尝试将字符串转换为Long类型的ID
            Long deptId = Long.parseLong(departmentId);

            // 根据ID查询部门
            Department dept = departmentMapper.selectById(deptId);

            // A department row without a name is treated the same as no row.
            if (dept != null && dept.getDeptName() != null) {
                return dept.getDeptName();
            }
        } catch (NumberFormatException e) {
            log.warn("部门ID格式不正确: {}", departmentId);
        } catch (Exception e) {
            // Other failures, such as a database error, are logged and turned into null, so
            // callers continue as if no department were given.
            log.warn("查询部门名称失败: departmentId={}", departmentId, e);
        }

        return null;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CollectionVO updateCollection(String name, String displayName, String department, String description) {
        // 1. 查询向量库是否存在
        LambdaQueryWrapper<KnowledgeBasePath> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(KnowledgeBasePath::getName, name);
        KnowledgeBasePath knowledgeBase = this.getOne(wrapper);
        // Updating a missing name fails before any field is touched.
        if (knowledgeBase == null) {
            throw new RuntimeException("向量库不存在: " + name);
        }

        // 2. 更新字段（只更新不为null的字段）
        if (displayName != null) {
            knowledgeBase.setDisplayName(displayName);
        }
        // A non-null department is always re-resolved; an unresolvable id sets the department to
        // null but leaves the owner type as it was, so a private department record then fails the
        // department match in canAccess.
        if (department != null) {
            // 根据部门ID查询部门名称
            String departmentName = getDepartmentNameById(department);
            knowledgeBase.setDepartment(departmentName);
            if (departmentName != null) {
                knowledgeBase.setOwnerType("department");
            }
        }
        if (description != null) {
            knowledgeBase.setDescription(description);
        }
        // Update time is refreshed even when every optional argument is null.
        knowledgeBase.setUpdateTime(LocalDateTime.now());

        // 3. 更新数据库
        boolean updated = this.updateById(knowledgeBase);
        if (!updated) {
            throw new RuntimeException("更新向量库失败");
        }

        log.info("更新向量库成功: name={}, displayName={}, department={}",
                name, displayName, knowledgeBase.getDepartment());

        // 4. 构建返回结果
        CollectionVO vo = new CollectionVO();
        vo.setName(knowledgeBase.getName());
        vo.setDisplayName(knowledgeBase.getDisplayName());
        vo.setDepartment(knowledgeBase.getDepartment());
        vo.setDescription(knowledgeBase.getDescription());
        // The returned view carries the update time instead of the create time and no document
        // count.
        vo.setUpdateTime(knowledgeBase.getUpdateTime());

        return vo;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteCollection(String name) {
        // 1. 查询向量库是否存在
        LambdaQueryWrapper<KnowledgeBasePath> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(KnowledgeBasePath::getName, name);
        KnowledgeBasePath knowledgeBase = this.getOne(wrapper);
        if (knowledgeBase == null) {
            throw new RuntimeException("向量库不存在: " + name);
        }

        // 2. 从数据库删除
        boolean removed = this.removeById(knowledgeBase.getId());
        // Only the local record is removed; no request goes to the RAG service here.
        if (!removed) {
            throw new RuntimeException("删除向量库失败");
        }

        log.info("删除向量库成功: name={}", name);
    }

    @Override
    public List<ChunkVO> getCollectionChunks(String kbName, String documentId, Integer limit, Integer offset) {
        // TODO: 实现切片查询逻辑
        log.info("获取向量库切片列表: kbName={}, documentId={}, limit={}, offset={}", kbName, documentId, limit,
                offset);
        return new ArrayList<>();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> deprecateDocument(String kbName, String filename, String reason, Long userId) {
        // TODO: 实现文档废止逻辑
        log.info("废止文档: kbName={}, filename={}, reason={}, userId={}", kbName, filename, reason, userId);
        Map<String, Object> result = new java.util.HashMap<>();
        result.put("success", true);
        result.put("deprecated_chunks", 0);
        result.put("document_id", filename);
        result.put("collection", kbName);
        result.put("deprecated_date", java.time.LocalDateTime.now().toString());
        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> restoreDocument(String kbName, String filename) {
        // TODO: 实现文档恢复逻辑
        log.info("恢复文档: kbName={}, filename={}", kbName, filename);
        Map<String, Object> result = new java.util.HashMap<>();
        result.put("success", true);
        result.put("restored_chunks", 0);
        result.put("document_id", filename);
        result.put("collection", kbName);
        return result;
    }

    @Override
    public List<Map<String, Object>> getDocumentVersions(String kbName, String filename, Integer limit) {
        // TODO: 实现版本历史查询逻辑
        log.info("获取文档版本历史: kbName={}, filename={}, limit={}", kbName, filename, limit);
        List<Map<String, Object>> versions = new ArrayList<>();

        // 模拟返回一个版本记录
        Map<String, Object> version = new java.util.HashMap<>();
        version.put("document_id", filename);
        version.put("collection", kbName);
        version.put("version", "v1");
        version.put("status", "active");
        version.put("effective_date", java.time.LocalDateTime.now().minusMonths(1).toString());
        version.put("deprecated_date", null);
        version.put("deprecated_reason", null);
        version.put("change_summary", "初始版本");
        version.put("supersedes", null);
        version.put("created_at", java.time.LocalDateTime.now().minusMonths(1).toString());
        version.put("created_by", "system");
        version.put("chunk_count", 0);

        versions.add(version);

        return versions;
    }

    // ==================== 文档上传相关方法 ====================

    @Override
    @Transactional(rollbackFor = Exception.class)
    public DocumentVO uploadDocument(String collection, String filename, byte[] content, Long userId) {
        // A null content array is logged as size 0.
        log.info("上传文档到向量库: collection={}, filename={}, size={}, userId={}",
                collection, filename, content != null ? content.length : 0, userId);

        // 1. 查询用户和权限
        User user = userMapper.selectById(userId);
        // The user is loaded before the permission check, which needs both the role and the id.
        if (user == null) {
            throw new RuntimeException("用户不存在");
        }

        // 2. 权限检查
        validateUploadPermission(user, collection);

        // 3. 检查并创建向量库（如果不存在）
        LambdaQueryWrapper<KnowledgeBasePath> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(KnowledgeBasePath::getName, collection);
        KnowledgeBasePath existingKb = this.getOne(wrapper);

        // A department admin targeting a missing collection already fails in
        // validateUploadPermission, because allowed names come from existing records; an ordinary
        // user's "user_7_public" passes that check but stops here unless the user is a super
        // admin.
        if (existingKb == null) {
            // 向量库不存在，检查是否有权限创建（仅管理员可以通过此接口隐式创建）
            if (!isAdmin(user)) {
                throw new RuntimeException("向量库不存在且无权限创建: " + collection);
            }
            // 创建向量库
            String displayName = collection;
            // No department is passed, so the new record becomes a public personal collection
            // owned by the admin; rollback covers only the database insert, and the remote
            // collection stays if a later step throws.
            createCollectionInRAG(collection, displayName, null, "管理员创建的向量库", userId);
        }

        // 4. 调用RAG系统上传文档
        DocumentVO doc = uploadToRAG(collection, filename, content);

        // 5. 更新向量库统计
        if (existingKb != null) {
            // Only a record found before the upload is updated; one just created by
            // createCollectionInRAG is not re-read here.
            existingKb.setUpdateTime(LocalDateTime.now());
            if (content != null) {
                // File size is overwritten with this upload's size, e.g. 2048 replaces an earlier
                // 1024 rather than adding to it.
                existingKb.setFileSize((long) content.length);
            }
            // The boolean result of updateById is not checked.
            this.updateById(existingKb);
        }

        return doc;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<DocumentVO> batchUploadDocuments(String collection, List<String> filenames,
            List<byte[]> contents, Long userId) {
        log.info("批量上传文档到向量库: collection={}, count={}, userId={}",
                collection, filenames != null ? filenames.size() : 0, userId);

        // 1. 查询用户和权限
        User user = userMapper.selectById(userId);
        // Same user, permission and creation steps as uploadDocument, done once for the whole
        // batch.
        if (user == null) {
            throw new RuntimeException("用户不存在");
        }

        // 2. 权限检查
        validateUploadPermission(user, collection);

        // 3. 检查并创建向量库（如果不存在）
        LambdaQueryWrapper<KnowledgeBasePath> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(KnowledgeBasePath::getName, collection);
        KnowledgeBasePath existingKb = this.getOne(wrapper);

        if (existingKb == null) {
            if (!isAdmin(user)) {
                throw new RuntimeException("向量库不存在且无权限创建: " + collection);
            }
            String displayName = collection;
            createCollectionInRAG(collection, displayName, null, "管理员创建的向量库", userId);
        }

        // 4. 批量上传
        List<DocumentVO> documents = new ArrayList<>();
        // If either list is null, nothing is uploaded and an empty list is returned.
        if (filenames != null && contents != null) {
            for (int i = 0; i < filenames.size(); i++) {
                // Files are paired by index: with three names and two contents the third name is
                // sent with null content, and contents beyond the last name are ignored.
                byte[] content = i < contents.size() ? contents.get(i) : null;
                // Uploads run one after another; if one throws, the whole call fails and files
                // already sent stay on the RAG service.
                DocumentVO doc = uploadToRAG(collection, filenames.get(i), content);
                documents.add(doc);
            }
        }

        // 5. 更新向量库统计
        if (existingKb != null) {
            // Only the update time is refreshed here; unlike the single upload, file size is left
            // unchanged.
            existingKb.setUpdateTime(LocalDateTime.now());
            this.updateById(existingKb);
        }

        return documents;
    }

    /**
     * 验证上传权限
     */
    private void validateUploadPermission(User user, String collection) {
        // 超级管理员可以上传到任何向量库
        if (isAdmin(user)) {
            // Super admins skip every collection-name check.
            return;
        }

        // 部门管理员可以上传到本部门的任何向量库
        if (isDeptAdmin(user)) {
            // The allowed list is built from knowledge-base records whose department name matches
            // one of the user's active departments.
            List<String> allowedCollections = getDeptAdminAllowedCollections(user.getId());
            // Requires an exact name match against that list.
            if (!allowedCollections.contains(collection)) {
                throw new RuntimeException("部门管理员只能上传到本部门所属的向量库");
            }
            return;
        }

        // 普通用户只能上传到自己的公开/私密向量库
        String publicCollection = "user_" + user.getId() + "_public";
        // For user 7 the only accepted names are "user_7_public" and "user_7_private".
        String privateCollection = "user_" + user.getId() + "_private";

        if (!collection.equals(publicCollection) && !collection.equals(privateCollection)) {
            throw new RuntimeException("个人用户只能上传到自己的公开或私密向量库");
        }
    }

    /**
     * 判断是否为超级管理员
     */
    private boolean isAdmin(User user) {
        // Calling equals on the constant keeps a null user type from throwing and returns false
        // for it.
        return CommonConstant.RoleType.SUPER_ADMIN.equals(user.getUserType());
    }

    /**
     * 判断是否为部门管理员
     */
    private boolean isDeptAdmin(User user) {
        LambdaQueryWrapper<DeptAdmin> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DeptAdmin::getUserId, user.getId())
                .eq(DeptAdmin::getStatus, 1);
        // Any active row, status 1, makes the user a department admin.
        return deptAdminMapper.selectCount(wrapper) > 0;
    }

    /**
     * 获取部门管理员可访问的知识库列表
     */
    private List<String> getDeptAdminAllowedCollections(Long userId) {
        List<String> collections = new ArrayList<>();

        // 查询部门管理员负责的部门
        LambdaQueryWrapper<DeptAdmin> wrapper = new LambdaQueryWrapper<>();
        // Uses the same active-status filter as isDeptAdmin, so both agree on who counts as a
        // department admin.
        wrapper.eq(DeptAdmin::getUserId, userId).eq(DeptAdmin::getStatus, 1);
        List<DeptAdmin> deptAdminList = deptAdminMapper.selectList(wrapper);

        // 如果是多部门管理员，获取所有部门的向量库
        for (DeptAdmin deptAdmin : deptAdminList) {
            // 根据部门ID查询部门名称，再查询该部门的知识库
            Department dept = departmentMapper.selectById(deptAdmin.getDeptId());
            // Department ids with no matching department row are skipped.
            if (dept != null) {
                LambdaQueryWrapper<KnowledgeBasePath> kbWrapper = new LambdaQueryWrapper<>();
                // Matching is by department name, so records with a null department or a name
                // stored differently are left out; two admin rows for one department add its names
                // twice, which does not affect the contains check.
                kbWrapper.eq(KnowledgeBasePath::getDepartment, dept.getDeptName());
                List<KnowledgeBasePath> deptKbs = knowledgeBasePathMapper.selectList(kbWrapper);
                for (KnowledgeBasePath kb : deptKbs) {
                    collections.add(kb.getName());
                }
            }
        }

        return collections;
    }

    /**
     * 在RAG系统中创建向量库
     */
    private void createCollectionInRAG(String name, String displayName, String department,
            String description, Long userId) {
        try {
            // The URL is built fresh on each call from the configured create endpoint.
            String url = aiApiConfig.getFullUrl(aiApiConfig.getCollection().getCreate());
            log.info("调用RAG服务创建向量库: {}", url);

            // 根据部门ID查询部门名称，查询不到则为 null
            String departmentName = getDepartmentNameById(department);

            // 构建请求体
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("name", name);
            requestBody.put("display_name", displayName);
            // Department and description keys are omitted from the JSON body when null, not sent
            // as null values.
            if (departmentName != null) {
                requestBody.put("department", departmentName);
            }
            if (description != null) {
                requestBody.put("description", description);
            }

            // 设置请求头
            HttpHeaders headers = new HttpHeaders();
            // The map body is serialized as JSON because of this content type.
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);

            // 调用RAG服务
            ResponseEntity<String> response = restTemplate.postForEntity(url, entity, String.class);

            // A non-2xx response throws here and is caught by the catch-all below before reaching
            // the caller.
            if (!response.getStatusCode().is2xxSuccessful()) {
                log.warn("RAG向量库创建失败: status={}, body={}",
                        response.getStatusCode(), response.getBody());
                throw new RuntimeException("创建向量库失败: " + response.getBody());
            }

            log.info("RAG向量库创建成功: {}", name);

            // 保存到本地数据库
            KnowledgeBasePath knowledgeBase = new KnowledgeBasePath();
            knowledgeBase.setName(name);
            knowledgeBase.setDisplayName(displayName);
            knowledgeBase.setPath("/knowledge/" + name);
            knowledgeBase.setDepartment(departmentName);
            knowledgeBase.setDescription(description);
            knowledgeBase.setUploader(userId != null ? userId.toString() : null);
            knowledgeBase.setOwnerType(departmentName != null ? "department" : "personal");
            knowledgeBase.setVisibility("public");
            knowledgeBase.setCreateTime(LocalDateTime.now());
            knowledgeBase.setUpdateTime(LocalDateTime.now());
            // The local record is written only after the remote create succeeded, with the same
            // defaults as createCollection; the boolean result of save is not checked.
            this.save(knowledgeBase);

        } catch (Exception e) {
            // Every failure, remote or local, leaves as a new RuntimeException that keeps only the
            // original message, not the original exception as its cause.
            log.error("调用RAG服务创建向量库失败", e);
            throw new RuntimeException("创建向量库失败: " + e.getMessage());
        }
    }

    /**
     * 上传文档到RAG系统
     */
    private DocumentVO uploadToRAG(String collection, String filename, byte[] content) {
        try {
            String url = aiApiConfig.getFullUrl(aiApiConfig.getDocument().getUpload());
            log.info("调用RAG服务上传文档: {}", url);

            // 构建multipart请求
            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

            // 使用ByteArrayResource包装文件内容
            ByteArrayResource fileResource = new ByteArrayResource(content) {
                // Spring's multipart writer uses the resource filename to send the part as a file;
                // a plain ByteArrayResource reports no filename, so this override is needed for
                // the service to receive the upload as a file.
                @Override
                public String getFilename() {
                    return filename;
                }
            };
            // The service reads the file from the "file" part and the target collection from the
            // "collection" part.
            body.add("file", fileResource);
            body.add("collection", collection);

            // 设置请求头
            HttpHeaders headers = new HttpHeaders();
            // RestTemplate adds the boundary to this content type when it writes the parts.
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);

            HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(body,
                    headers);

            // 调用RAG服务
            ResponseEntity<Map> response = restTemplate.postForEntity(url, entity, Map.class);

            // An empty body counts as failure even with a 2xx status.
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                log.warn("RAG文档上传失败: status={}", response.getStatusCode());
                throw new RuntimeException("文档上传失败");
            }

            Map<String, Object> bodyMap = (Map<String, Object>) response.getBody();

            // 检查RAG服务返回的成功标志
            Boolean success = (Boolean) bodyMap.get("success");
            // A missing or false "success" flag is a failure, and the service's message goes into
            // the exception text.
            if (success == null || !success) {
                String message = (String) bodyMap.get("message");
                log.warn("RAG文档上传失败: {}", message);
                throw new RuntimeException("文档上传失败: " + message);
            }

            log.info("RAG文档上传成功: {}", filename);

            // 构建文档VO
            DocumentVO doc = new DocumentVO();
            doc.setFilename(filename);
            doc.setCollection(collection);
            // Default path joins collection and filename, e.g. "user_7_public/a.pdf", and is
            // replaced below when the service returns its own path.
            doc.setPath(collection + "/" + filename);
            // Local size is a fallback that the service-reported size overrides.
            doc.setSize(content != null ? (long) content.length : 0L);
            doc.setStatus("active");
            doc.setChunkCount(0);
            doc.setCreateTime(LocalDateTime.now());

            // 从RAG响应中提取详细信息
            Map<String, Object> fileInfo = (Map<String, Object>) bodyMap.get("file");
            if (fileInfo != null) {
                if (fileInfo.containsKey("path")) {
                    doc.setPath((String) fileInfo.get("path"));
                }
                if (fileInfo.containsKey("size")) {
                    // Cast through Number because a JSON number may come back as Integer or Long.
                    doc.setSize(((Number) fileInfo.get("size")).longValue());
                }
            }

            Map<String, Object> vectorization = (Map<String, Object>) bodyMap.get("vectorization");
            if (vectorization != null && vectorization.containsKey("chunk_count")) {
                // Chunk count stays 0 unless the reply has a vectorization object with
                // chunk_count.
                doc.setChunkCount(((Number) vectorization.get("chunk_count")).intValue());
            }

            return doc;

        } catch (Exception e) {
            // Any failure, including the ones thrown above, is rewrapped with its message only.
            log.error("调用RAG服务上传文档失败", e);
            throw new RuntimeException("文档上传失败: " + e.getMessage());
        }
    }

    @Override
    public List<DocumentVO> getDocumentList(String collection, Long userId) {
        // TODO: 实现文档列表查询逻辑
        log.info("获取向量库文档列表: collection={}, userId={}", collection, userId);
        return new ArrayList<>();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteDocument(String path) {
        // TODO: 实现文档删除逻辑
        log.info("删除文档: path={}", path);
        // A null or empty path is rejected after the request has been logged.
        if (path == null || path.isEmpty()) {
            throw new RuntimeException("文档路径不能为空");
        }
    }

    @Override
    public List<ChunkVO> getDocumentChunks(String path) {
        // TODO: 实现文档切片查询逻辑
        log.info("获取文档切片: path={}", path);
        return new ArrayList<>();
    }
}
