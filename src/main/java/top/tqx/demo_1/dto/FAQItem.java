/*
 * One FAQ row in a list response, written with snake_case keys such as avg_rating.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;

/**
 * FAQ 列表项
 */
@Data
public class FAQItem implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    private Long id;

    @JsonProperty("question")
    private String question;

    @JsonProperty("answer")
    private String answer;

    /**
     * BigDecimal keeps an averaged rating free of binary rounding.
     */
    @JsonProperty("avg_rating")
    private BigDecimal avgRating;

    @JsonProperty("frequency")
    private Integer frequency;

    @JsonProperty("status")
    private String status;
}
