/*
 * Routes a user question to knowledge collections. It posts the serialized request as JSON to the
 * RAG service's configured route endpoint and reads the reply back into a response object. The RAG
 * service's ObjectMapper is used for both writing and reading, so the same serialization settings
 * apply in each direction.
 */
package top.tqx.demo_1.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import top.tqx.demo_1.config.AiApiConfig;
import top.tqx.demo_1.dto.KBRouteRequest;
import top.tqx.demo_1.dto.KBRouteResponse;
import top.tqx.demo_1.service.KBRouteService;
import top.tqx.demo_1.service.RagService;

/**
 * 知识库路由服务实现类
 * 将问题 POST 到 RAG 服务的 ai.api.kb-route.route 接口，并把返回结果映射为 KBRouteResponse。
 */
@Service
public class KBRouteServiceImpl implements KBRouteService {

    private static final Logger log = LoggerFactory.getLogger(KBRouteServiceImpl.class);

    @Autowired
    private AiApiConfig aiApiConfig;

    @Autowired
    private RagService ragService;

    @Override
    public KBRouteResponse route(KBRouteRequest request) throws IOException {
        String url = aiApiConfig.getFullUrl(aiApiConfig.getKbRoute().getRoute());
        log.info("调用RAG服务知识库路由: url={}, query={}", url, request.getQuery());

        ObjectMapper objectMapper = ragService.getObjectMapper();
        // 请求体字段名由 KBRouteRequest 的 Jackson 注解决定（query, collections, user_role, user_department）
        String requestBody = objectMapper.writeValueAsString(request);
        String jsonResponse = ragService.postJsonRequest(url, requestBody, 30000);

        JsonNode rootNode = ragService.parseJson(jsonResponse);
        // A null parse result or a reply that is not a JSON object becomes an IOException, the
        // checked type this method already declares.
        if (rootNode == null || !rootNode.isObject()) {
            throw new IOException("知识库路由返回格式错误");
        }
        KBRouteResponse response = objectMapper.treeToValue(rootNode, KBRouteResponse.class);
        // When the service does not echo the query back, the original question is copied in so
        // callers still see it.
        if (response.getQuery() == null) {
            response.setQuery(request.getQuery());
        }
        log.info("知识库路由成功: targetCollections={}, intent={}", response.getTargetCollections(), response.getIntent());
        return response;
    }
}
