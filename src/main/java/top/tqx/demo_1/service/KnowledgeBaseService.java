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
    List<CollectionVO> getCollections(Long userId, Long tenantId, String keyword);
    
    /**
     * 创建集合
     */
    CollectionVO createCollection(String name, String model, String description, String priority, Long tenantId);
    
    /**
     * 更新集合
     */
    CollectionVO updateCollection(String id, String name, String description, String priority);
    
    /**
     * 删除集合
     */
    void deleteCollection(String id);
    
    // ========== Chunk相关方法 ==========
    
    /**
     * 获取集合容器列表
     */
    List<ChunkVO> getCollectionChunks(String collectionId, String chunkId, Integer limit, Integer offset);
    
    // ========== 文档版本管理相关方法 ==========
    
    /**
     * 废弃文档
     */
    Map<String, Object> deprecateDocument(String chunkId, String collectionId, String reason, Long userId);
    
    /**
     * 恢复文档
     */
    Map<String, Object> restoreDocument(String chunkId, String collectionId);
    
    /**
     * 获取文档版本历史
     */
    List<Map<String, Object>> getDocumentVersions(String chunkId, String collectionId, Integer limit);
    
    // ========== 文档相关方法 ==========
    
    /**
     * 上传文档
     */
    DocumentVO uploadDocument(String collectionId, String fileName, byte[] fileContent, Long tenantId);
    
    /**
     * 批量上传文档
     */
    List<DocumentVO> batchUploadDocuments(String collectionId, List<String> fileNames, List<byte[]> fileContents, Long tenantId);
    
    /**
     * 获取文档列表
     */
    List<DocumentVO> getDocumentList(String collectionId, Long tenantId);
    
    /**
     * 删除文档
     */
    void deleteDocument(String uuid);
    
    /**
     * 获取文档的一级容器列表
     */
    List<ChunkVO> getDocumentChunks(String uuid);
}
