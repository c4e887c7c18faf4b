/*
 * Carries a knowledge-base search request as JSON: query text, the top_k result count and an
 * optional list of collection ids. Fields are reference types, so omitted keys stay null.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 知识库检索接口 检索请求体
 */
@Data
public class SearchRequest implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * 检索查询文本
     */
    @JsonProperty("query")
    private String query;
    
    /**
     * 返回结果数量
     */
    @JsonProperty("top_k")
    private Integer topK;
    
    /**
     * 集合ID列表，可选
     */
    @JsonProperty("collections")
    private List<String> collections;
}
