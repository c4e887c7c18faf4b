/*
 * Envelope for suggestion lists, shaped like the FAQ list but under the suggestions key.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * FAQ 建议列表响应（只含待处理的建议）
 */
@Data
public class FAQSuggestionListResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @JsonProperty("success")
    private Boolean success;

    @JsonProperty("suggestions")
    private List<FAQSuggestionItem> suggestions;

    /**
     * 总数（分页前）
     */
    @JsonProperty("total")
    private Integer total;
}
