/*
 * Envelope for a feedback list with a success flag, the items and a total count.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 反馈列表响应
 */
@Data
public class FeedbackListResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @JsonProperty("success")
    private Boolean success;

    @JsonProperty("feedbacks")
    private List<FeedbackItem> feedbacks;

    /**
     * Boxed Integer, so it is null when not set.
     */
    @JsonProperty("total")
    private Integer total;
}
