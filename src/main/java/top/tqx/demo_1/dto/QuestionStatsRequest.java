/*
 * Optional filters for counting questions: department, file IDs, collection, question types and
 * status. Each key is readable in snake_case or camelCase.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 题目数量统计请求，所有条件均可选
 */
@Data
public class QuestionStatsRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 部门ID
     */
    @JsonProperty("dept_id")
    @JsonAlias("deptId")
    private Long deptId;

    /**
     * 文件ID列表
     */
    @JsonProperty("file_ids")
    @JsonAlias("fileIds")
    private List<Long> fileIds;

    /**
     * 向量库名称
     */
    @JsonProperty("collection")
    private String collection;

    /**
     * 要统计的题型，为空统计全部
     */
    @JsonProperty("question_types")
    @JsonAlias("questionTypes")
    private List<String> questionTypes;

    /**
     * 题目状态
     */
    @JsonProperty("status")
    private String status;
}
