/*
 * Body for a streamed RAG question: the message, the collections to search, the session and its
 * history, and the asker's ID, department and role. The nested HistoryItem holds one earlier turn,
 * and NON_NULL on both classes drops unset values.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * RAG 流式问答请求（发往 AI 服务 /rag）。
 * 空字段不序列化，避免 AI 服务把 null 当作文本 "null"。
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RagRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 可选的请求标识，提供时原样传给 AI 服务
     */
    @JsonProperty("id")
    private String id;

    /**
     * 用户问题
     */
    @JsonProperty("message")
    private String message;

    /**
     * 检索的知识库集合
     */
    @JsonProperty("collections")
    private List<String> collections;

    /**
     * 会话ID
     */
    @JsonProperty("session_id")
    private String sessionId;

    /**
     * 对话历史
     */
    @JsonProperty("chat_history")
    private List<HistoryItem> history;

    /**
     * 用户ID
     */
    @JsonProperty("user_id")
    private Long userId;

    /**
     * 用户所属部门ID
     */
    @JsonProperty("dept_id")
    private Long deptId;

    /**
     * 用户类型：1 超级管理员，2 部门管理员，3 普通用户
     */
    @JsonProperty("user_role")
    private Integer userRole;

    /**
     * 对话历史中的一条消息
     */
    @Data
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class HistoryItem implements Serializable {

        @Serial
        private static final long serialVersionUID = 1L;

        /**
         * 角色：user / assistant
         */
        @JsonProperty("role")
        private String role;

        /**
         * 消息内容
         */
        @JsonProperty("content")
        private String content;
    }
}
