/*
 * Carries a feedback submission result as snake_case JSON: a success flag, the new feedback id,
 * and whether a FAQ suggestion was raised along with that suggestion's id.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 反馈响应 DTO。
 */
@Data
public class FeedbackResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private Boolean success;
    @JsonProperty("feedback_id")
    private String feedbackId;
    @JsonProperty("faq_suggested")
    private Boolean faqSuggested;
    @JsonProperty("suggestion_id")
    private String suggestionId;

    /**
     * These explicit setters take the place of Lombok's and repeat the field's JSON key, so
     * incoming JSON binds under the same name it is written with.
     */
    @JsonProperty("feedback_id")
    public void setFeedbackId(String feedbackId) { this.feedbackId = feedbackId; }
    @JsonProperty("faq_suggested")
    public void setFaqSuggested(Boolean faqSuggested) { this.faqSuggested = faqSuggested; }
    @JsonProperty("suggestion_id")
    public void setSuggestionId(String suggestionId) { this.suggestionId = suggestionId; }
}
