/*
 * Binds a query for a user's answer records from JSON; each field reads a snake_case name through
 * @JsonProperty and also accepts the camelCase name through @JsonAlias, and Lombok @Data supplies
 * the accessors.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 用户答题记录查询请求，paper_id 与 session_id 二选一
 */
@Data
public class UserAnswerQueryRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 用户ID，由服务端按当前登录用户填写
     */
    @JsonProperty("user_id")
    @JsonAlias("userId")
    private Long userId;

    /**
     * 试卷ID（正式考/模拟考）
     */
    @JsonProperty("paper_id")
    @JsonAlias("paperId")
    private String paperId;

    /**
     * 会话ID（日常练习）
     */
    @JsonProperty("session_id")
    @JsonAlias("sessionId")
    private String sessionId;
}
