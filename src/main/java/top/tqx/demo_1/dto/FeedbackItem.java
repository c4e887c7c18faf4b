/*
 * One feedback row for listing, with its ID as a string and the creation time as preformatted
 * text.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 反馈列表项
 */
@Data
public class FeedbackItem implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @JsonProperty("feedback_id")
    private String feedbackId;

    @JsonProperty("session_id")
    private String sessionId;

    @JsonProperty("query")
    private String query;

    @JsonProperty("answer")
    private String answer;

    /**
     * 评分：1 好评，-1 差评
     */
    @JsonProperty("rating")
    private Integer rating;

    @JsonProperty("reason")
    private String reason;

    /**
     * 创建时间（文本）
     */
    @JsonProperty("created_at")
    private String createdAt;
}
