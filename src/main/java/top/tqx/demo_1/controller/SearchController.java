/*
 * Handles POST /search: when the request names no knowledge bases, it fills them in from the
 * caller's bearer token, then passes the request to the search service and returns the contexts,
 * metadatas and scores in a map. To fill them in, the token's user is looked up to get a
 * department code, and that leads to the list of knowledge base names the user can access. This
 * list is written back into the request before the search runs. Any exception on this path is
 * caught and returned as a map with success false and the message, so the handler itself does not
 * throw.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.dto.SearchRequest;
import top.tqx.demo_1.dto.SearchResponse;
import top.tqx.demo_1.entity.Department;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.service.AuthService;
import top.tqx.demo_1.service.DepartmentService;
import top.tqx.demo_1.service.KnowledgeBasePathService;
import top.tqx.demo_1.service.SearchService;

/**
 * 知识库检索控制器
 * 提供知识库检索相关接口
 */
@Tag(name = "知识检索", description = "知识库检索相关接口")
@RestController
@RequestMapping("/search")
public class SearchController {

    private static final Logger log = LoggerFactory.getLogger(SearchController.class);

    @Autowired
    private SearchService searchService;

    @Autowired
    private AuthService authService;

    @Autowired
    private KnowledgeBasePathService knowledgeBasePathService;

    @Autowired
    private DepartmentService departmentService;

    /**
     * 混合检索
     *
     * @param request 检索请求
     * @return 检索结果
     */
    @Operation(summary = "混合检索", description = "在知识库中进行混合检索（向量+关键词）")
    @PostMapping
    public Map<String, Object> search(@RequestBody SearchRequest request, HttpServletRequest httpRequest) {
        Map<String, Object> result = new HashMap<>();

        try {
            log.info("知识检索: query={}, topK={}", request.getQuery(), request.getTopK());

            // 如果没有选择知识库，设置为当前用户可访问的知识库列表
            if (request.getCollections() == null || request.getCollections().isEmpty()) {
                // If the header is missing, uses a scheme other than "Bearer ", or holds a token
                // that validates to null, the collections stay as sent and the search still runs
                // with them.
                String authHeader = httpRequest.getHeader("Authorization");
                if (authHeader != null && authHeader.startsWith("Bearer ")) {
                    // substring(7) drops the seven characters of "Bearer " and leaves the raw
                    // token.
                    User user = authService.validateToken(authHeader.substring(7));
                    if (user != null) {
                        // 获取用户部门代码
                        String deptCode = null;
                        // deptCode stays null when the user has no department or the lookup finds
                        // none, and it is passed on as null.
                        if (user.getDeptId() != null) {
                            Department dept = departmentService.getDepartmentById(user.getDeptId());
                            if (dept != null) {
                                deptCode = dept.getDeptCode();
                            }
                        }
                        List<String> collections = knowledgeBasePathService.getUserAccessibleKnowledgeBaseNames(
                            user.getId(), user.getDeptId(), deptCode);
                        // The incoming request object is changed in place, so searchService
                        // receives the derived list.
                        request.setCollections(collections);
                    }
                }
            }

            SearchResponse response = searchService.search(request);

            result.put("success", true);
            result.put("contexts", response.getContexts());
            result.put("metadatas", response.getMetadatas());
            result.put("scores", response.getScores());

        } catch (Exception e) {
            log.error("知识检索失败", e);
            result.put("success", false);
            result.put("message", "知识检索失败: " + e.getMessage());
        }

        return result;
    }
}
