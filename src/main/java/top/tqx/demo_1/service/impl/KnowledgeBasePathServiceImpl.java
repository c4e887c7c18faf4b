/*
 * Lists the knowledge base path records, or just their names, that a user may reach. A super
 * administrator, found by loading the user and comparing its user type, gets every row. Anyone
 * else gets the names of the collections KnowledgeBaseService returns for that user and
 * department, and path rows are then filtered by those names. A null user id yields an empty list
 * in both methods.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.entity.KnowledgeBasePath;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.mapper.KnowledgeBasePathMapper;
import top.tqx.demo_1.mapper.UserMapper;
import top.tqx.demo_1.service.KnowledgeBasePathService;
import top.tqx.demo_1.service.KnowledgeBaseService;
import top.tqx.demo_1.vo.CollectionVO;

/**
 * 知识库路径服务实现类
 * 超级管理员可访问全部知识库；其他用户沿用 KnowledgeBaseService.getCollections 的权限规则
 * （个人知识库仅上传者可见，部门公开知识库所有人可见，部门私有知识库仅本部门可见）。
 * 调用方（SearchController）传入 (userId, deptId, deptCode)。
 */
@Service
public class KnowledgeBasePathServiceImpl implements KnowledgeBasePathService {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeBasePathServiceImpl.class);

    @Autowired
    private KnowledgeBasePathMapper knowledgeBasePathMapper;

    @Autowired
    private KnowledgeBaseService knowledgeBaseService;

    @Autowired
    private UserMapper userMapper;

    @Override
    public List<KnowledgeBasePath> getUserAccessibleKnowledgeBases(Long userId, Long deptId, String deptCode) {
        if (userId == null) {
            return Collections.emptyList();
        }
        // The super administrator check loads the user on every call; an unknown id is treated as
        // a regular user.
        if (isSuperAdmin(userId)) {
            return knowledgeBasePathMapper.selectList(null);
        }
        List<String> names = getAccessibleNames(userId, deptId, deptCode);
        // With no accessible names, the method returns here instead of querying with an empty name
        // list.
        if (names.isEmpty()) {
            return Collections.emptyList();
        }
        LambdaQueryWrapper<KnowledgeBasePath> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(KnowledgeBasePath::getName, names);
        return knowledgeBasePathMapper.selectList(wrapper);
    }

    @Override
    public List<String> getUserAccessibleKnowledgeBaseNames(Long userId, Long deptId, String deptCode) {
        if (userId == null) {
            return Collections.emptyList();
        }
        List<String> names;
        // This branch lists one name per path row as stored, without the de-duplication the other
        // branch applies.
        if (isSuperAdmin(userId)) {
            names = knowledgeBasePathMapper.selectList(null).stream()
                    .map(KnowledgeBasePath::getName)
                    .collect(Collectors.toList());
        } else {
            names = getAccessibleNames(userId, deptId, deptCode);
        }
        log.info("获取用户可访问知识库名称: userId={}, deptId={}, deptCode={}, 数量={}",
                userId, deptId, deptCode, names.size());
        return names;
    }

    /**
     * 复用 KnowledgeBaseService 的访问规则
     */
    private List<String> getAccessibleNames(Long userId, Long deptId, String deptCode) {
        List<CollectionVO> collections = knowledgeBaseService.getCollections(userId, deptId, deptCode);
        // Several collections may share a name, so distinct keeps each name once; collections
        // named a, b, a give [a, b].
        return collections.stream()
                .map(CollectionVO::getName)
                .distinct()
                .collect(Collectors.toList());
    }

    private boolean isSuperAdmin(Long userId) {
        User user = userMapper.selectById(userId);
        // A missing user or a null user type is not a super administrator.
        return user != null && CommonConstant.RoleType.SUPER_ADMIN.equals(user.getUserType());
    }
}
