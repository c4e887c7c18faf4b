/*
 * Describes an exam paper for management screens: its metadata and timing, and who it is assigned
 * to by department and user, plus excluded users. Only on the detail view does it also hold the
 * questions. Each question carries the raw content JSON next to the answer and analysis taken from
 * it.
 */
package top.tqx.demo_1.dto;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 试卷响应（管理端），题目列表只在查询单张试卷详情时填充
 */
@Data
public class ExamPaperResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private String paperId;
    private String title;
    private String description;
    /**
     * BigDecimal so fractional question scores add up exactly.
     */
    private BigDecimal totalScore;

    /** 考试时长（分钟） */
    private Integer duration;
    private Integer questionCount;
    /**
     * Both are free strings here, with no fixed set of values in this class.
     */
    private String status;
    private String permissionScope;
    private Long deptId;
    private Long createdBy;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime publishTime;
    /**
     * LocalDateTime values carry no time zone.
     */
    private LocalDateTime deadline;

    /** 分配的部门ID列表 */
    private List<Long> deptIds;

    /** 分配的用户ID列表 */
    private List<Long> userIds;

    /** 排除的用户ID列表 */
    private List<Long> excludeUserIds;

    /** 试题列表 */
    private List<ExamPaperQuestion> questions;

    /**
     * 试卷中的题目
     */
    @Data
    public static class ExamPaperQuestion implements Serializable {

        @Serial
        private static final long serialVersionUID = 1L;

        private String questionId;
        private String questionType;
        private Integer difficulty;
        /**
         * This question's points within the paper's total score.
         */
        private BigDecimal score;

        /** 题目内容（JSON 文本） */
        private String content;

        /** 答案，取自内容中的 answer */
        private String answer;

        /** 解析，取自内容中的 analysis */
        private String analysis;
    }
}
