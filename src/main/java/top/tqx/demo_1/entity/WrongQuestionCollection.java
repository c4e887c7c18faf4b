/*
 * Marks one of a user's wrong answers as collected, linking the user to a user_answer row by
 * answerId. It also stores the questionId and an optional note, with created and updated times.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 错题收藏
 */
@Data
public class WrongQuestionCollection implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * Owner of the collected entry.
     */
    private Long userId;

    /** 答题记录 ID（user_answer.id） */
    private Long answerId;

    /** 题目业务 ID */
    private String questionId;

    /** 备注 */
    private String note;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;
}
