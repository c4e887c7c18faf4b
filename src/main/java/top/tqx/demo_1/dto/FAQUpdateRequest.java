/*
 * Partial update for an FAQ, where each field is optional; the rating and sources keys also accept
 * camelCase spellings.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 更新 FAQ 请求，为空的字段不修改
 */
@Data
public class FAQUpdateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @JsonProperty("question")
    private String question;

    @JsonProperty("answer")
    private String answer;

    /**
     * 平均评分
     */
    @JsonProperty("avg_rating")
    @JsonAlias("avgRating")
    private BigDecimal avgRating;

    /**
     * 出现频次
     */
    @JsonProperty("frequency")
    private Integer frequency;

    /**
     * 状态，如 approved
     */
    @JsonProperty("status")
    private String status;

    /**
     * 来源文档名列表，空列表会清空已保存的来源
     */
    @JsonProperty("source_documents")
    @JsonAlias("sourceDocuments")
    private List<String> sourceDocuments;
}
