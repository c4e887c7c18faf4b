/*
 * Binds a paged query over a user's wrong answers from JSON, reading snake_case names through
 * @JsonProperty and camelCase ones through @JsonAlias. All fields are nullable wrappers, so an
 * omitted value arrives as null rather than a default; startTime and endTime parse as
 * LocalDateTime, which carries no time zone.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 错题列表查询请求：按题型、收藏状态、时间范围、知识库筛选并分页
 */
@Data
public class WrongQuestionListRequest implements Serializable {

    /**
     * An explicit serialVersionUID stops Java serialization from deriving one from the class
     * shape.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 页码，从1开始；为空或小于1时由控制器改为1
     */
    @JsonProperty("page")
    private Integer page;

    /**
     * 每页数量；为空或超出1-100时由控制器改为20
     */
    @JsonProperty("page_size")
    @JsonAlias("pageSize")
    private Integer pageSize;

    /**
     * 题型
     */
    @JsonProperty("question_type")
    @JsonAlias("questionType")
    private String questionType;

    /**
     * 收藏状态：true 只看已收藏，false 只看未收藏，为空不过滤
     */
    @JsonProperty("is_collected")
    @JsonAlias("isCollected")
    private Boolean isCollected;

    /**
     * 答题时间起点
     */
    @JsonProperty("start_time")
    @JsonAlias("startTime")
    private LocalDateTime startTime;

    /**
     * 答题时间终点
     */
    @JsonProperty("end_time")
    @JsonAlias("endTime")
    private LocalDateTime endTime;

    /**
     * 知识库路径（题目来源文档）
     */
    @JsonProperty("knowledge_base_path")
    @JsonAlias("knowledgeBasePath")
    private String knowledgeBasePath;
}
