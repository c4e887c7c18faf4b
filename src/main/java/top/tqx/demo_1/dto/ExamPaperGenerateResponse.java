/*
 * Holds the result of generating an exam paper as a serializable bean, with Lombok-generated
 * accessors, Jackson snake_case keys on most fields, and each question nested as an
 * ExamPaperQuestion.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * 智能组卷 - 生成试卷响应
 */
@Data
public class ExamPaperGenerateResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A Boolean wrapper rather than a primitive, so it stays null when never set.
     */
    private Boolean success;

    @JsonProperty("paper_id")
    private String paperId;

    @JsonProperty("paper_title")
    private String paperTitle;

    /**
     * BigDecimal keeps decimal scores exact, so 0.1 plus 0.2 sums to 0.3 rather than a binary
     * approximation.
     */
    @JsonProperty("total_score")
    private BigDecimal totalScore;

    @JsonProperty("question_count")
    private Integer questionCount;

    @JsonProperty("generated_at")
    private LocalDateTime generatedAt;

    @JsonProperty("permission_scope")
    private String permissionScope;

    @JsonProperty("warnings")
    private Map<String, String> warnings;

    /**
     * Carries no JSON annotation, unlike the neighbouring fields.
     */
    private List<ExamPaperQuestion> questions;

    /**
     * 试卷中的题目
     */
    @Data
    public static class ExamPaperQuestion implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonProperty("question_id")
        private String questionId;

        @JsonProperty("question_type")
        private String questionType;

        @JsonProperty("question_type_name")
        private String questionTypeName;

        private Integer difficulty;
        private BigDecimal score;

        /**
         * Typed as Object, so Jackson writes whatever value is stored: a Map becomes a JSON object
         * and a String a JSON string.
         */
        @JsonProperty("content")
        private Object content;

        /**
         * The JSON key is document_name whatever the Java field is named, so clients see only
         * document_name. Renaming the field leaves the JSON unchanged, but editing the annotation
         * breaks clients.
         */
        @JsonProperty("document_name")
        private String documentName;

        @JsonProperty("knowledge_base_path")
        private String knowledgeBasePath;
    }
}
