/*
 * Mirrors the AI grading service's JSON: a top-level success flag, score totals and a list of
 * per-question results. Each result can carry a nested details block. Unknown keys are ignored at
 * all three levels, so new service fields don't break parsing. The snake_case names are kept when
 * this object is written back out.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 批改响应。由 AI 服务 /exam/grade 的 JSON 逐字段解析而来（见 ExamServiceImpl），
 * 返回给前端时使用与 AI 服务相同的下划线字段名。
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExamGradeResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 批改是否成功，只有 true 才算成功
     */
    @JsonProperty("success")
    private Boolean success;

    /**
     * 失败原因
     */
    @JsonProperty("error")
    private String error;

    /**
     * Identifiers echoed by the service, kept as text.
     */
    @JsonProperty("request_id")
    private String requestId;

    @JsonProperty("paper_id")
    private String paperId;

    /**
     * 总得分
     */
    @JsonProperty("total_score")
    private BigDecimal totalScore;

    /**
     * 总满分
     */
    @JsonProperty("total_max_score")
    private BigDecimal totalMaxScore;

    /**
     * 得分率
     */
    @JsonProperty("score_rate")
    private BigDecimal scoreRate;

    /**
     * 各题批改结果，与请求中的 answers 按下标一一对应
     */
    @JsonProperty("results")
    private List<GradeResult> results;

    /**
     * 单题批改结果
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GradeResult implements Serializable {

        @Serial
        private static final long serialVersionUID = 1L;

        @JsonProperty("question_id")
        private String questionId;

        @JsonProperty("question_type")
        private String questionType;

        /**
         * Null when the service omits the key.
         */
        @JsonProperty("score")
        private BigDecimal score;

        @JsonProperty("max_score")
        private BigDecimal maxScore;

        /**
         * 评分状态，"failed" 表示该题评分失败
         */
        @JsonProperty("grading_status")
        private String gradingStatus;

        /**
         * 是否正确（优先使用）
         */
        @JsonProperty("correct")
        private Boolean correct;

        /**
         * 是否正确（correct 缺失时使用）
         */
        @JsonProperty("is_correct")
        private Boolean isCorrect;

        /**
         * 最终反馈文本
         */
        @JsonProperty("feedback")
        private String feedback;

        /**
         * 结构化批改详情
         */
        @JsonProperty("details")
        private DetailInfo details;

        /**
         * 批改详情
         */
        @Data
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class DetailInfo implements Serializable {

            @Serial
            private static final long serialVersionUID = 1L;

            /**
             * A third correctness flag, independent of the two on the result.
             */
            @JsonProperty("correct")
            private Boolean correct;

            /**
             * 学生答案，原样保留 JSON（字符串、数组等）
             */
            @JsonProperty("student_answer")
            private JsonNode studentAnswer;

            /**
             * 正确答案，原样保留 JSON
             */
            @JsonProperty("correct_answer")
            private JsonNode correctAnswer;

            @JsonProperty("feedback")
            private String feedback;

            /**
             * 填空题：空格总数
             */
            @JsonProperty("total_blanks")
            private Integer totalBlanks;

            /**
             * 填空题：答对的空格数
             */
            @JsonProperty("correct_blanks")
            private Integer correctBlanks;

            /**
             * 评分失败时的错误信息
             */
            @JsonProperty("error")
            private String error;

            /**
             * Null when absent, and otherwise as many entries as the service sent.
             */
            @JsonProperty("warnings")
            private List<String> warnings;
        }
    }
}
