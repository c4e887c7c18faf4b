/*
 * Sends a search to the RAG service and turns the JSON reply into a SearchResponse of context
 * strings, metadata maps and scores. The request body is built as a Jackson ObjectNode from the
 * SearchRequest, posted through RagService and its reply parsed through RagService. Unlike the
 * report service, failures are logged and then rethrown to the caller. The three result lists are
 * filled independently, and nothing here ties their lengths or order together.
 */
package top.tqx.demo_1.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import top.tqx.demo_1.config.AiApiConfig;
import top.tqx.demo_1.dto.SearchRequest;
import top.tqx.demo_1.dto.SearchResponse;
import top.tqx.demo_1.service.RagService;
import top.tqx.demo_1.service.SearchService;

/**
 * 检索服务实现类
 */
@Service
public class SearchServiceImpl implements SearchService {

    private static final Logger log = LoggerFactory.getLogger(SearchServiceImpl.class);

    @Autowired
    private AiApiConfig aiApiConfig;

    @Autowired
    private RagService ragService;

    @Override
    public SearchResponse search(SearchRequest request) throws IOException {
        // 使用配置文件中的搜索接口URL
        String url = aiApiConfig.getFullUrl(aiApiConfig.getSearch().getSearch());
        log.info("调用RAG服务搜索: url={}", url);

        try {
            // 创建JSON对象
            ObjectNode requestBody = ragService.createObjectNode();
            // Only non-null fields are sent, so the service applies its own handling for an
            // omitted query, top_k or collection list; an empty collection list is sent the same
            // way as null.
            if (request.getQuery() != null) {
                requestBody.put("query", request.getQuery());
            }
            if (request.getTopK() != null) {
                requestBody.put("top_k", request.getTopK());
            }
            if (request.getCollections() != null && !request.getCollections().isEmpty()) {
                ArrayNode arrayNode = requestBody.putArray("collections");
                for (String collection : request.getCollections()) {
                    arrayNode.add(collection);
                }
            }

            // 发送POST请求到RAG服务
            String jsonResponse = ragService.postJsonRequest(url, requestBody.toString(), 30000);

            // 解析响应
            JsonNode rootNode = ragService.parseJson(jsonResponse);
            log.info("RAG服务搜索成功");

            // 转换为响应对象
            SearchResponse response = new SearchResponse();

            // 解析关联内容
            if (rootNode.has("contexts") && rootNode.get("contexts").isArray()) {
                List<String> contexts = new ArrayList<>();
                for (JsonNode contextNode : rootNode.get("contexts")) {
                    contexts.add(contextNode.asText());
                }
                response.setContexts(contexts);
            }

            // 解析元数据
            if (rootNode.has("metadatas") && rootNode.get("metadatas").isArray()) {
                List<Map<String, Object>> metadatas = new ArrayList<>();
                for (JsonNode metadataNode : rootNode.get("metadatas")) {
                    Map<String, Object> metadata = new HashMap<>();
                    // Values keep their JSON kind where possible: ints become Integer, larger
                    // integers Long, doubles Double, booleans Boolean, and anything else its
                    // asText form. For example {"page":3,"score":0.8,"src":"a"} yields 3, 0.8 and
                    // "a"; a JSON null becomes the text "null".
                    metadataNode.fieldNames().forEachRemaining(key -> {
                        JsonNode value = metadataNode.get(key);
                        if (value.isInt()) {
                            metadata.put(key, value.asInt());
                        } else if (value.isLong()) {
                            metadata.put(key, value.asLong());
                        } else if (value.isDouble()) {
                            metadata.put(key, value.asDouble());
                        } else if (value.isBoolean()) {
                            metadata.put(key, value.asBoolean());
                        } else {
                            metadata.put(key, value.asText());
                        }
                    });
                    metadatas.add(metadata);
                }
                response.setMetadatas(metadatas);
            }

            // 解析相似度分数
            if (rootNode.has("scores") && rootNode.get("scores").isArray()) {
                // asDouble gives 0.0 for a null or non-numeric element, so a bad score still keeps
                // its position in the list.
                List<Double> scores = new ArrayList<>();
                for (JsonNode scoreNode : rootNode.get("scores")) {
                    scores.add(scoreNode.asDouble());
                }
                response.setScores(scores);
            }

            return response;
        } catch (Exception e) {
            log.error("调用RAG服务搜索失败: {}", e.getMessage(), e);
            // Rethrowing keeps the original exception for the caller instead of returning a partly
            // filled response.
            throw e;
        }
    }
}
