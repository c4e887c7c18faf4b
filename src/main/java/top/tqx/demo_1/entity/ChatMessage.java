/*
 * Maps one row of the context_message table through MyBatis-Plus; each message links to its
 * chat_session row by the numeric conversationId, not by ChatSession's string sessionId.
 * isFinished uses 1/0 integers rather than a boolean, and durationMs holds elapsed milliseconds as
 * a Long.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 聊天消息，会话 ID（chat_session.id）存在 conversation_id 中
 */
@Data
@TableName("context_message")
public class ChatMessage implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 所属会话 ID（chat_session.id） */
    private Long conversationId;

    /** 角色：user / assistant */
    private String role;

    /** 消息内容 */
    private String content;

    /** 回答内容 */
    private String answer;

    /** 消息类型，默认 text */
    private String messageType;

    /** 是否完成：1 是，0 否 */
    private Integer isFinished;

    /** 使用的知识库 */
    private String kbPaths;

    /** 耗时（毫秒） */
    private Long durationMs;

    /** 图片信息 */
    private String images;

    /**
     * No auto-fill annotation is declared here.
     */
    private LocalDateTime createTime;
}
