package top.tqx.demo_1.service;

import java.util.List;
import java.util.Map;

import top.tqx.demo_1.vo.ChunkVO;
import top.tqx.demo_1.vo.CollectionVO;
import top.tqx.demo_1.vo.DocumentVO;

/**
 * 知识库服务接口
 */
public interface KnowledgeBaseService {
    
    // ========== 集合相关方法 ==========
    
    /**
     * 获取所有可访问的集合
     */
    List<CollectionVO> getCollections(Long userId, Long deptId, String deptCode);
    
    /**
     * 创建集合
     */
    CollectionVO createCollection(String name, String displayName, String department, String description, Long userId);
    
    /**
     * 更新集合
     */
    CollectionVO updateCollection(String name, String displayName, String department, String description);
    
    /**
     * 删除集合
     */
    void deleteCollection(String name);
    
    // ========== Chunk相关方法 ==========
    
    /**
     * 获取集合容器列表
     */
    List<ChunkVO> getCollectionChunks(String kbName, String documentId, Integer limit, Integer offset);
    
    // ========== 文档版本管理相关方法 ==========
    
    /**
     * 废弃文档
     */
    Map<String, Object> deprecateDocument(String kbName, String filename, String reason, Long userId);
    
    /**
     * 恢复文档
     */
    Map<String, Object> restoreDocument(String kbName, String filename);
    
    /**
     * 获取文档版本历史
     */
    List<Map<String, Object>> getDocumentVersions(String kbName, String filename, Integer limit);
    
    // ========== 文档相关方法 ==========
    
    /**
     * 上传文档
     */
    DocumentVO uploadDocument(String collection, String filename, byte[] content, Long userId);
    
    /**
     * 批量上传文档
     */
    List<DocumentVO> batchUploadDocuments(String collection, List<String> filenames, List<byte[]> contents, Long userId);
    
    /**
     * 获取文档列表
     */
    List<DocumentVO> getDocumentList(String collection, Long userId);
    
    /**
     * 删除文档
     */
    void deleteDocument(String path);
    
    /**
     * 获取文档的一级容器列表
     */
    List<ChunkVO> getDocumentChunks(String path);
}
