/*
 * Lists and fetches knowledge-base records (KnowledgeBasePath rows) that the logged-in user may
 * see, under /collection-access. Each handler first checks the inherited getCurrentUserId, then
 * resolves the full User from the bearer token through authService.validateToken and narrows its
 * query with accessibleWrapper. That wrapper puts no limit on super admins. Other users get the
 * public department bases of their own department or of the shared "公共部门", plus the personal bases
 * they uploaded; getDeptName supplies the department name. The paging, detail and accessible-list
 * endpoints share this rule, and each turns any exception into a logged error Result.
 */
package top.tqx.demo_1.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.entity.Department;
import top.tqx.demo_1.entity.KnowledgeBasePath;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.mapper.KnowledgeBasePathMapper;
import top.tqx.demo_1.service.DepartmentService;
import top.tqx.demo_1.vo.CollectionVO;

/**
 * 知识库访问控制器
 * 查询collection表中的记录，获取用户可访问的知识库列表
 */
@Tag(name = "知识库访问控制", description = "查询collection表中的记录，获取用户可访问的知识库列表")
@RestController
@RequestMapping("/collection-access")
public class CollectionAccessController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(CollectionAccessController.class);

    @Autowired
    private KnowledgeBasePathMapper knowledgeBasePathMapper;

    /**
     * Only used by getDeptName, to turn the user's deptId into the department name that knowledge
     * bases store.
     */
    @Autowired
    private DepartmentService departmentService;

    /**
     * 分页查询知识库列表
     */
    @Operation(summary = "分页查询知识库列表", description = "分页获取知识库列表，支持条件过滤")
    @GetMapping("/page")
    public Result<PageResult<KnowledgeBasePath>> pageCollections(
            @Parameter(description = "页码", example = "1") @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "每页大小", example = "10") @RequestParam(defaultValue = "10") Integer pageSize,
            @Parameter(description = "知识库名称") @RequestParam(required = false) String name,
            @Parameter(description = "部门") @RequestParam(required = false) String department,
            @Parameter(description = "所有者类型") @RequestParam(required = false) String ownerType,
            @Parameter(description = "可见性") @RequestParam(required = false) String visibility,
            HttpServletRequest request) {
        try {
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 构建分页条件（只含当前用户可访问的知识库）
            User user = authService.validateToken(request.getHeader("Authorization").substring(7));
            Page<KnowledgeBasePath> page = new Page<>(pageNum, pageSize);
            // Filters added below are ANDed onto this wrapper, so they can only narrow the
            // accessible set, never widen it; accessibleWrapper nests its OR inside and() for this
            // reason.
            LambdaQueryWrapper<KnowledgeBasePath> wrapper = accessibleWrapper(user);

            // 构建查询条件
            if (name != null && !name.isEmpty()) {
                // Name uses a LIKE match, so name=sales also finds a base called "east-sales". The
                // other filters need an exact value, and an empty string counts as no filter.
                wrapper.like(KnowledgeBasePath::getName, name);
            }
            if (department != null && !department.isEmpty()) {
                wrapper.eq(KnowledgeBasePath::getDepartment, department);
            }
            if (ownerType != null && !ownerType.isEmpty()) {
                wrapper.eq(KnowledgeBasePath::getOwnerType, ownerType);
            }
            if (visibility != null && !visibility.isEmpty()) {
                wrapper.eq(KnowledgeBasePath::getVisibility, visibility);
            }

            wrapper.orderByDesc(KnowledgeBasePath::getCreateTime);

            Page<KnowledgeBasePath> resultPage = knowledgeBasePathMapper.selectPage(page, wrapper);

            // Total, size and current page are copied from the Page that selectPage filled;
            // pageNum=2 with pageSize=10 asks for rows 11 to 20 in newest-first order.
            PageResult<KnowledgeBasePath> pageResult = PageResult.of(
                    resultPage.getRecords(),
                    resultPage.getTotal(),
                    resultPage.getSize(),
                    resultPage.getCurrent()
            );

            return success(pageResult);
        } catch (Exception e) {
            log.error("分页查询知识库列表失败", e);
            return error("分页查询知识库列表失败: " + e.getMessage());
        }
    }

    /**
     * 根据ID获取知识库详情
     */
    @Operation(summary = "获取知识库详情", description = "根据ID获取知识库详细信息")
    @GetMapping("/{id}")
    public Result<KnowledgeBasePath> getCollectionById(@Parameter(description = "知识库ID", required = true) @PathVariable Long id, HttpServletRequest request) {
        try {
            // 验证用户
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // A missing id is reported before the access check, so the caller can tell a base that
            // does not exist from one they may not see.
            KnowledgeBasePath knowledgeBasePath = knowledgeBasePathMapper.selectById(id);
            if (knowledgeBasePath == null) {
                return error("知识库不存在");
            }
            User user = authService.validateToken(request.getHeader("Authorization").substring(7));
            // Applies the same rule as the list endpoints. The access wrapper plus id equal to the
            // requested id counts 0 when the row exists but lies outside the user's visible set.
            if (knowledgeBasePathMapper.selectCount(accessibleWrapper(user).eq(KnowledgeBasePath::getId, id)) == 0) {
                return error("无权访问该知识库");
            }
            return success(knowledgeBasePath);
        } catch (Exception e) {
            log.error("获取知识库详情失败", e);
            return error("获取知识库详情失败: " + e.getMessage());
        }
    }

    /**
     * 获取用户可访问的知识库列表
     * 只返回用户有权限访问的知识库
     *
     * @param request HTTP请求
     * @return 用户可访问的知识库列表
     */
    @Operation(summary = "获取用户可访问的知识库列表", description = "获取当前用户可访问的所有知识库")
    @GetMapping("/accessible")
    public Result<Map<String, Object>> getAccessibleCollections(HttpServletRequest request) {
        try {
            // 验证用户
            Long userId = getCurrentUserId(request);
            if (userId == null) {
                return error("用户未登录");
            }

            // 获取用户信息（用于判断权限）
            User user = authService.validateToken(request.getHeader("Authorization").substring(7));
            if (user == null) {
                return error("用户信息获取失败");
            }

            List<KnowledgeBasePath> knowledgeBases;

            // 超级管理员可以查看所有知识库
            if (CommonConstant.RoleType.SUPER_ADMIN.equals(user.getUserType())) {
                // A null wrapper selects every row, which matches accessibleWrapper adding no
                // condition for super admins.
                knowledgeBases = knowledgeBasePathMapper.selectList(null);
                log.info("超级管理员获取所有知识库: userId={}, 数量={}", userId, knowledgeBases.size());
            } else {
                // 普通用户按权限查询：
                // 1. 部门知识库（本部门 + 公共部门）且可见性为public
                // 2. 个人知识库（上传者为当前用户）
                knowledgeBases = knowledgeBasePathMapper.selectList(accessibleWrapper(user));
            }

            // 转换为VO并只返回必要字段
            List<CollectionVO> collections = knowledgeBases.stream()
                    .map(kb -> {
                        CollectionVO vo = new CollectionVO();
                        vo.setName(kb.getName());
                        // Only name, display name, department, description and create time leave
                        // this endpoint. A null display name falls back to the name, so a base
                        // named "hr" without one is shown as "hr".
                        vo.setDisplayName(kb.getDisplayName() != null ? kb.getDisplayName() : kb.getName());
                        vo.setDepartment(kb.getDepartment());
                        vo.setDescription(kb.getDescription());
                        vo.setCreateTime(kb.getCreateTime());
                        return vo;
                    })
                    .collect(Collectors.toList());

            Map<String, Object> result = new HashMap<>();
            result.put("collections", collections);
            // total is the size of the full list, since this endpoint does not page.
            result.put("total", collections.size());

            return success(result);
        } catch (Exception e) {
            log.error("获取用户可访问知识库失败", e);
            return error("获取用户可访问知识库失败: " + e.getMessage());
        }
    }

    /**
     * 按 /accessible 的规则限定用户可访问的知识库：超级管理员不限，
     * 其他用户为本部门或公共部门的公开部门知识库，加上自己的个人知识库
     */
    private LambdaQueryWrapper<KnowledgeBasePath> accessibleWrapper(User user) {
        LambdaQueryWrapper<KnowledgeBasePath> wrapper = new LambdaQueryWrapper<>();
        // Super admins get an empty wrapper, which callers may still extend with their own
        // filters.
        if (CommonConstant.RoleType.SUPER_ADMIN.equals(user.getUserType())) {
            return wrapper;
        }
        String deptName = getDeptName(user);
        // Produces (ownerType=department AND (department=deptName OR department=公共部门) AND
        // visibility=public) OR (ownerType=personal AND uploader=user id), since SQL binds AND
        // tighter than or(). For user 42 in 研发部 that means public department bases of 研发部 or 公共部门,
        // plus personal ones whose uploader is the string "42".
        wrapper.and(w -> w
                .eq(KnowledgeBasePath::getOwnerType, "department")
                .and(w1 -> w1
                        .eq(KnowledgeBasePath::getDepartment, deptName)
                        .or()
                        .eq(KnowledgeBasePath::getDepartment, "公共部门")
                )
                .eq(KnowledgeBasePath::getVisibility, "public")
                .or()
                .eq(KnowledgeBasePath::getOwnerType, "personal")
                .eq(KnowledgeBasePath::getUploader, user.getId().toString())
        );
        return wrapper;
    }

    /**
     * 获取部门名称
     */
    private String getDeptName(User user) {
        // Three kinds of user are treated as members of "公共部门": those without a department, those
        // whose deptId finds no department, and those whose lookup throws. Such users see only
        // shared department bases and their own personal ones.
        if (user.getDeptId() == null) {
            return "公共部门";
        }
        try {
            Department dept = departmentService.getDepartmentById(user.getDeptId());
            return dept != null ? dept.getDeptName() : "公共部门";
        } catch (Exception e) {
            log.warn("获取部门信息失败: deptId={}", user.getDeptId());
            return "公共部门";
        }
    }
}
