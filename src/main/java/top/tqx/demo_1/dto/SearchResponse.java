/*
 * Holds a knowledge-base search result as three separate JSON arrays: context texts, metadata maps
 * with arbitrary value types, and similarity scores. Lombok's @Data generates the accessors that
 * Jackson uses.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 知识库检索接口 检索响应体
 */
@Data
public class SearchResponse implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * 上下文文本列表
     */
    @JsonProperty("contexts")
    private List<String> contexts;
    
    /**
     * 元数据列表
     */
    @JsonProperty("metadatas")
    private List<Map<String, Object>> metadatas;
    
    /**
     * 相似度分数列表
     */
    @JsonProperty("scores")
    private List<Double> scores;
}
