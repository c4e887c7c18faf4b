/*
 * Describes one user's exam attempt: which paper, its status, total score and timestamps, along
 * with the paper's questions and per-question answer results; the nested types are Serializable so
 * the whole graph can be serialized.
 */
package top.tqx.demo_1.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ExamRecordResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String recordId;
    private String paperId;
    private String answerType;
    private String paperTitle;
    private Long userId;

    private String status;
    private BigDecimal totalScore;
    private Integer timeSpent;

    private LocalDateTime startTime;
    private LocalDateTime submitTime;
    private LocalDateTime gradedTime;

    // 试题列表
    private List<ExamPaperQuestion> questions;

    // 答案详情
    private List<AnswerDetail> answers;

    @Data
    public static class ExamPaperQuestion implements Serializable {
        private static final long serialVersionUID = 1L;
        private String questionId;
        private String questionType;
        private Integer difficulty;
        private BigDecimal score;
        private String content;
    }

    @Data
    public static class AnswerDetail implements Serializable {
        private static final long serialVersionUID = 1L;
        private String questionId;
        /**
         * Held as Object so any answer shape fits; Java serialization of the record fails unless
         * the runtime value is itself serializable.
         */
        private Object userAnswer;
        private BigDecimal score;
        /**
         * Boxed Boolean, so it can be null as well as true or false.
         */
        private Boolean isCorrect;
        private String feedback;
    }
}
