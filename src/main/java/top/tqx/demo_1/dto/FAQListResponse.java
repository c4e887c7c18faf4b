/*
 * Envelope for an FAQ list: a success flag, the current page's items and the count before paging,
 * so total can exceed the size of faqs.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * FAQ 列表响应（只含已批准的 FAQ）
 */
@Data
public class FAQListResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @JsonProperty("success")
    private Boolean success;

    @JsonProperty("faqs")
    private List<FAQItem> faqs;

    /**
     * 总数（分页前）
     */
    @JsonProperty("total")
    private Integer total;
}
