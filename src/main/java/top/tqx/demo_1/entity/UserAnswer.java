package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.JacksonTypeHandler;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 用户答题记录
 * <p>
 * autoResultMap 让 JSON 字段在查询时也经过 JacksonTypeHandler 转换。
 */
@Data
@TableName(value = "user_answer", autoResultMap = true)
public class UserAnswer implements Serializable {

    /**
     * isCorrect has three values (2 means partly correct), so treat it as a code, not a boolean.
     * score and maxScore are BigDecimal so that fractional marks stay exact.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * Exam answers are looked up by paperId and practice answers by sessionId. This matches the
     * either-or lookup in UserAnswerQueryRequest.
     */
    private Long userId;

    /** 题目业务 ID */
    private String questionId;

    /** 题目类型 */
    private String questionType;

    /** 答题类型：practice / mock_exam / formal_exam */
    private String answerType;

    /** 试卷业务 ID */
    private String paperId;

    /** 练习会话 ID */
    private String sessionId;

    /** 用户答案，存为 JSON */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private JsonNode userAnswer;

    /** 得分 */
    private BigDecimal score;

    /** 满分 */
    private BigDecimal maxScore;

    /** 是否正确：1 正确，0 错误，2 部分正确 */
    private Integer isCorrect;

    /** 批改方式 */
    private String gradingType;

    /** 批改反馈 */
    private String feedback;

    /** 用时（秒） */
    private Integer timeSpent;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;
}
