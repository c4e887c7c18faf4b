/*
 * Exposes a debug endpoint at POST /kb-route that runs KBRouteService.route on the request. It
 * returns a plain map rather than a Result: on success it holds success=true plus the query, user
 * role, department, target collections and intent; on failure it holds success=false and a
 * message.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.dto.KBRouteRequest;
import top.tqx.demo_1.dto.KBRouteResponse;
import top.tqx.demo_1.service.KBRouteService;

/**
 * 知识库路由控制器
 */
@Tag(name = "知识库路由", description = "知识库路由调试接口")
@RestController
@RequestMapping("/kb-route")
public class KBRouteController {

    private static final Logger log = LoggerFactory.getLogger(KBRouteController.class);

    @Autowired
    private KBRouteService kbRouteService;

    /**
     * 测试知识库路由
     */
    @Operation(summary = "测试知识库路由", description = "测试知识库路由逻辑，用于调试路由策略")
    @PostMapping
    public Map<String, Object> route(@RequestBody KBRouteRequest request) {
        // One map is created up front and returned on both paths, so the caller always gets an
        // object with a success key.
        Map<String, Object> result = new HashMap<>();
        try {
            // The query is logged before routing, so it is recorded even when routing then fails.
            log.info("知识库路由测试: query={}", request.getQuery());
            KBRouteResponse response = kbRouteService.route(request);
            // Response fields are copied one by one, so a new field on KBRouteResponse will not
            // appear in the output unless it is also put here.
            result.put("success", true);
            result.put("query", response.getQuery());
            result.put("userRole", response.getUserRole());
            result.put("userDepartment", response.getUserDepartment());
            result.put("targetCollections", response.getTargetCollections());
            result.put("intent", response.getIntent());
        } catch (Exception e) {
            log.error("知识库路由测试失败", e);
            // On failure only the message is sent to the client, while the log above keeps the
            // full stack trace.
            result.put("success", false);
            result.put("message", "知识库路由测试失败: " + e.getMessage());
        }
        return result;
    }
}
