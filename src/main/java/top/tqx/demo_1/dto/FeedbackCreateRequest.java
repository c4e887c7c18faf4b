/*
 * Body for rating an AI answer: it links the query and answer to a session, gives a rating with an
 * optional reason, and carries the cited sources as raw JSON values.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 提交问答反馈请求
 */
@Data
public class FeedbackCreateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 会话ID
     */
    @JsonProperty("session_id")
    @JsonAlias("sessionId")
    private String sessionId;

    /**
     * 用户问题
     */
    @JsonProperty("query")
    private String query;

    /**
     * AI 回答
     */
    @JsonProperty("answer")
    private String answer;

    /**
     * 评分：1 好评，-1 差评
     */
    @JsonProperty("rating")
    private Integer rating;

    /**
     * 原因
     */
    @JsonProperty("reason")
    private String reason;

    /**
     * 回答引用的来源，原样保存为 JSON
     */
    @JsonProperty("sources")
    private List<Object> sources;
}
