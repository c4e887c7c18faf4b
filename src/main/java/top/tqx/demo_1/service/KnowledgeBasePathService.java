package top.tqx.demo_1.service;

import java.util.List;

import top.tqx.demo_1.entity.KnowledgeBasePath;

/**
 * 知识库路径服务接口
 */
public interface KnowledgeBasePathService {

    /**
     * 获取用户有权限访问的知识库列表
     * 
     * @param userId 用户ID
     * @return 知识库详细信息列表
     */
    List<KnowledgeBasePath> getUserAccessibleKnowledgeBases(Long userId, Long deptId, String deptCode);

    /**
     * 获取用户有权限访问的知识库名称列表
     * 
     * @param userId 用户ID
     * @return 知识库名称列表
     */
    List<String> getUserAccessibleKnowledgeBaseNames(Long userId, Long deptId, String deptCode);
}
