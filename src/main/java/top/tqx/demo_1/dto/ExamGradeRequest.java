/*
 * Jackson-bound request body for grading one set of student answers. It carries request, paper,
 * session and record identifiers, an answer type, and a list of answer items. Each item holds the
 * question type, the question content (stem, a free-form data map and the reference answer), the
 * student's answer and the maximum score. Snake_case names are used on output, and on input either
 * those or the camelCase aliases are accepted.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

@Data
public class ExamGradeRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("request_id")
    @JsonAlias("requestId")
    private String requestId;

    @JsonProperty("paper_id")
    @JsonAlias("paperId")
    private String paperId;

    @JsonProperty("session_id")
    @JsonAlias("sessionId")
    private String sessionId;

    @JsonProperty("record_id")
    @JsonAlias("recordId")
    private String recordId;

    @JsonProperty("answer_type")
    @JsonAlias("answerType")
    private String answerType;

    /**
     * Unlike the other fields this has no alias, so only the "answers" key binds.
     */
    @JsonProperty("answers")
    private List<AnswerItem> answers;

    /**
     * 答案项
     */
    @Data
    public static class AnswerItem implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonProperty("question_id")
        @JsonAlias("questionId")
        private String questionId;

        @JsonProperty("question_type")
        @JsonAlias("questionType")
        private String questionType;

        /**
         * Three input keys reach this field: "content", "questionContent" and "question_content".
         */
        @JsonProperty("content")
        @JsonAlias({"questionContent", "question_content"})
        private QuestionContent content;

        /**
         * Typed as Object so any JSON shape binds, such as a string, number, boolean, list or map.
         */
        @JsonProperty("student_answer")
        @JsonAlias("studentAnswer")
        private Object studentAnswer;

        /**
         * BigDecimal keeps fractional scores exact, so 0.5 stays 0.5 rather than a binary
         * approximation.
         */
        @JsonProperty("max_score")
        @JsonAlias("maxScore")
        private BigDecimal maxScore;
    }

    /**
     * 题目内容（题库中的内容还带有 explanation 等评分用不到的字段）
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuestionContent implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonProperty("stem")
        private String stem;

        /**
         * Values come in as whatever Jackson maps the JSON to, so nested objects and arrays arrive
         * untyped.
         */
        @JsonProperty("data")
        private Map<String, Object> data;

        @JsonProperty("answer")
        private Object answer;
    }

    /**
     * 题目类型枚举
     */
    public enum QuestionType {
        /**
         * Each constant carries its lowercase wire string. AnswerItem.questionType is a plain
         * String, so callers compare it against getValue().
         */
        SINGLE_CHOICE("single_choice"),
        MULTIPLE_CHOICE("multiple_choice"),
        TRUE_FALSE("true_false"),
        FILL_BLANK("fill_blank"),
        SUBJECTIVE("subjective");

        private final String value;

        QuestionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
