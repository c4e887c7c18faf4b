/*
 * Shapes the reply for a wrong-question listing: one page of per-answer items plus aggregate
 * counts, written by Jackson under snake_case keys. Lombok generates accessors, equals, hashCode
 * and toString for the outer class and both nested classes.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import top.tqx.demo_1.common.PageResult;

@Data
public class WrongQuestionListResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The page holds only the requested slice of items, while stats sits beside it as a separate
     * object.
     */
    @JsonProperty("page")
    private PageResult<WrongQuestionItem> page;

    @JsonProperty("stats")
    private WrongQuestionStats stats;

    @Data
    public static class WrongQuestionItem implements Serializable {

        @Serial
        private static final long serialVersionUID = 1L;

        @JsonProperty("answer_id")
        private Long answerId;

        @JsonProperty("question_id")
        private String questionId;

        @JsonProperty("question_type")
        private String questionType;

        @JsonProperty("question_type_name")
        private String questionTypeName;

        /**
         * Question content and both answers are typed as Object, so each can hold whatever JSON
         * structure is set, and Jackson writes the runtime value as it is.
         */
        @JsonProperty("question_content")
        private Object questionContent;

        @JsonProperty("user_answer")
        private Object userAnswer;

        @JsonProperty("correct_answer")
        private Object correctAnswer;

        /**
         * BigDecimal keeps fractional scores exact, so score and max_score compare without
         * floating-point rounding.
         */
        @JsonProperty("score")
        private BigDecimal score;

        @JsonProperty("max_score")
        private BigDecimal maxScore;

        @JsonProperty("difficulty")
        private Integer difficulty;

        @JsonProperty("feedback")
        private String feedback;

        @JsonProperty("document_name")
        private String documentName;

        @JsonProperty("knowledge_base_path")
        private String knowledgeBasePath;

        @JsonProperty("tags")
        private List<String> tags;

        /**
         * Boxed Boolean, so an unset value is written as null rather than false.
         */
        @JsonProperty("is_collected")
        private Boolean isCollected;

        @JsonProperty("wrong_count")
        private Integer wrongCount; // 该题累计错误次数

        @JsonProperty("answered_at")
        private LocalDateTime answeredAt;
    }

    @Data
    public static class WrongQuestionStats implements Serializable {

        @Serial
        private static final long serialVersionUID = 1L;

        @JsonProperty("total_wrong_count")
        private Integer totalWrongCount; // 总错题数

        /**
         * Per-type counts, which nothing in this class ties to total_wrong_count.
         */
        @JsonProperty("single_choice_count")
        private Integer singleChoiceCount;

        @JsonProperty("multiple_choice_count")
        private Integer multipleChoiceCount;

        @JsonProperty("true_false_count")
        private Integer trueFalseCount;

        @JsonProperty("fill_blank_count")
        private Integer fillBlankCount;

        @JsonProperty("subjective_count")
        private Integer subjectiveCount;

        @JsonProperty("collected_count")
        private Integer collectedCount; // 已收藏数
    }
}
