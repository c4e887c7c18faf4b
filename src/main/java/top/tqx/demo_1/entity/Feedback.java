package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 问答反馈
 */
@Data
public class Feedback implements Serializable {

    /**
     * sessionId here is the string session key. ChatMessage instead stores the numeric
     * chat_session.id. A rating of -1 marks a negative rating.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 反馈业务 ID（UUID） */
    private String feedbackId;

    /** 会话 ID */
    private String sessionId;

    private Long userId;

    /** 问题 */
    private String query;

    /** 回答 */
    private String answer;

    /** 评分，-1 表示差评 */
    private Integer rating;

    /** 原因 */
    private String reason;

    /** 引用来源，JSON 文本 */
    private String sources;

    /** 是否已生成 FAQ 建议：1 是，0 否 */
    private Integer faqSuggested;

    private LocalDateTime createdAt;
}
