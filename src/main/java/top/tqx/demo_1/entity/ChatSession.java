/*
 * Maps a chat session through MyBatis-Plus; with no @TableName, the table name comes from the
 * class name, and its auto-increment id is the value ChatMessage.conversationId stores.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 聊天会话
 */
@Data
public class ChatSession implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 客户端会话标识 */
    private String sessionId;

    /**
     * Owning user's id.
     */
    private Long userId;

    /** 会话摘要 */
    private String summary;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
