/*
 * Holds the JSON reply of a question-generation call, which may carry its fields either at the top
 * level or nested under "data". Each hand-written getter returns the top-level value when it is
 * set, otherwise falls back to the same field in ResponseData, and returns null when neither has
 * it. Because Jackson and Lombok's generated equals, hashCode and toString use these getters,
 * serialized output and comparisons see the merged values. Unknown JSON keys are ignored in both
 * classes.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 题目生成响应
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Schema(description = "题目生成响应")
public class ExamGenerateResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("success")
    @Schema(description = "是否成功")
    private Boolean success;

    @JsonProperty("message")
    @Schema(description = "消息")
    private String message;

    @JsonProperty("status")
    @Schema(description = "状态")
    private String status;

    /**
     * Status, message, status code, error and error code have no nested counterpart, so they are
     * read only from the top level.
     */
    @JsonProperty("status_code")
    @Schema(description = "状态码")
    private Integer statusCode;

    @JsonProperty("request_id")
    @Schema(description = "请求ID")
    private String requestId;

    @JsonProperty("total")
    @Schema(description = "题目总数")
    private Integer total;

    @JsonProperty("source_chunks_used")
    @Schema(description = "使用的源文档块数量")
    private Integer sourceChunksUsed;

    @JsonProperty("error")
    @Schema(description = "错误信息")
    private String error;

    @JsonProperty("error_code")
    @Schema(description = "错误码")
    private String errorCode;

    /**
     * Nested shape of the same reply; consulted only for fields whose top-level value is null.
     */
    @JsonProperty("data")
    @Schema(description = "响应数据")
    private ResponseData data;

    /**
     * Typed as Object so any JSON structure Jackson builds (map, list or scalar) is kept as is.
     */
    @JsonProperty("ai_analysis")
    @Schema(description = "AI分析结果，包含文档摘要、题型分布等信息")
    private Object aiAnalysis;

    @JsonProperty("questions")
    @Schema(description = "生成的题目列表")
    private List<ExamGenerateRequest.Question> questions;

    @JsonProperty("requested_types")
    @Schema(description = "请求的题型和数量")
    private Map<String, Integer> requestedTypes;

    @JsonProperty("actual_types")
    @Schema(description = "实际生成的题型和数量")
    private Map<String, Integer> actualTypes;

    @JsonProperty("warnings")
    @Schema(description = "短缺提示数组")
    private List<String> warnings;

    /**
     * 获取请求的题型分布（兼容处理）
     */
    public Map<String, Integer> getRequestedTypes() {
        // Only null triggers the fallback, so an empty top-level map is returned even if the
        // nested one has entries.
        if (requestedTypes != null) {
            return requestedTypes;
        }
        if (data != null && data.getRequestedTypes() != null) {
            return data.getRequestedTypes();
        }
        return null;
    }

    /**
     * 获取实际生成的题型分布（兼容处理）
     */
    public Map<String, Integer> getActualTypes() {
        if (actualTypes != null) {
            return actualTypes;
        }
        if (data != null && data.getActualTypes() != null) {
            return data.getActualTypes();
        }
        return null;
    }

    /**
     * 获取短缺提示（兼容处理）
     */
    public List<String> getWarnings() {
        if (warnings != null) {
            return warnings;
        }
        if (data != null && data.getWarnings() != null) {
            return data.getWarnings();
        }
        return null;
    }

    /**
     * 获取AI分析结果（兼容处理）
     */
    public Object getAiAnalysis() {
        // Needs no null check on the nested value, because returning a nested null gives the same
        // result as the final null.
        if (aiAnalysis != null) {
            return aiAnalysis;
        }
        if (data != null) {
            return data.getAiAnalysis();
        }
        return null;
    }

    /**
     * 获取题目列表（兼容处理）
     */
    public List<ExamGenerateRequest.Question> getQuestions() {
        // Unlike the other getters, an empty top-level list also falls through: top-level [] with
        // five nested questions returns the five, while [] with no nested list returns null rather
        // than the empty list.
        if (questions != null && !questions.isEmpty()) {
            return questions;
        }
        if (data != null && data.getQuestions() != null) {
            return data.getQuestions();
        }
        return null;
    }

    /**
     * 获取题目总数（兼容处理）
     */
    public Integer getTotal() {
        if (total != null) {
            return total;
        }
        if (data != null && data.getTotal() != null) {
            return data.getTotal();
        }
        return null;
    }

    /**
     * 获取使用的源文档块数量（兼容处理）
     */
    public Integer getSourceChunksUsed() {
        if (sourceChunksUsed != null) {
            return sourceChunksUsed;
        }
        if (data != null && data.getSourceChunksUsed() != null) {
            return data.getSourceChunksUsed();
        }
        return null;
    }

    /**
     * 获取请求ID（兼容处理）
     */
    public String getRequestId() {
        if (requestId != null) {
            return requestId;
        }
        if (data != null && data.getRequestId() != null) {
            return data.getRequestId();
        }
        return null;
    }

    /**
     * 获取是否成功（兼容处理）
     */
    public Boolean getSuccess() {
        // A top-level false wins over a nested true, since only a null top-level value falls back.
        if (success != null) {
            return success;
        }
        if (data != null && data.getSuccess() != null) {
            return data.getSuccess();
        }
        return null;
    }

    /**
     * 响应数据结构
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class ResponseData implements Serializable {
        /**
         * Mirrors the top-level fields that have fallback getters; the outer class reads these
         * through the Lombok-generated getters.
         */
        private static final long serialVersionUID = 1L;

        @JsonProperty("ai_analysis")
        private Object aiAnalysis;

        @JsonProperty("questions")
        private List<ExamGenerateRequest.Question> questions;

        @JsonProperty("total")
        private Integer total;

        @JsonProperty("source_chunks_used")
        private Integer sourceChunksUsed;

        @JsonProperty("request_id")
        private String requestId;

        @JsonProperty("success")
        private Boolean success;

        @JsonProperty("requested_types")
        private Map<String, Integer> requestedTypes;

        @JsonProperty("actual_types")
        private Map<String, Integer> actualTypes;

        @JsonProperty("warnings")
        private List<String> warnings;
    }
}
