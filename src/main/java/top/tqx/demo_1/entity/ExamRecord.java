/*
 * Tracks one user's attempt at a paper: recordId is the business key and paperId matches
 * ExamPaper.paperId. The timestamps follow the attempt from startTime through submitTime to
 * gradedTime, with lastActiveTime for activity in between. timeSpent is in seconds, while
 * ExamPaper.duration is in minutes.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 考试记录
 */
@Data
public class ExamRecord implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 记录业务 ID */
    private String recordId;

    /** 试卷业务 ID */
    private String paperId;

    /**
     * Id of the user taking the paper.
     */
    private Long userId;

    /** 答题类型：practice / mock_exam / formal_exam */
    private String answerType;

    /** 状态：not_started / in_progress / graded 等 */
    private String status;

    /** 总分 */
    private BigDecimal totalScore;

    /** 开始时间 */
    private LocalDateTime startTime;

    /** 提交时间 */
    private LocalDateTime submitTime;

    /** 批改时间 */
    private LocalDateTime gradedTime;

    /** 最后活跃时间 */
    private LocalDateTime lastActiveTime;

    /** 用时（秒） */
    private Integer timeSpent;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;
}
