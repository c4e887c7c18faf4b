package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 错题重做请求体
 *
 * <ul>
 *   <li>{@code answer_ids}: 作答记录 ID 列表</li>
 *   <li>{@code question_type}: 题目类型</li>
 *   <li>{@code question_count}: 题目数量，默认 10</li>
 *   <li>{@code is_collected}: 是否收藏</li>
 * </ul>
 */
@Data
public class WrongQuestionRedoRequest implements Serializable {

    /**
     * Changing this ID breaks deserialization of previously serialized instances. When
     * question_count is absent from the JSON, the field keeps its default of 10, but an explicit
     * null replaces it.
     */
    private static final long serialVersionUID = 1L;

    /** 作答记录 ID 列表 */
    @JsonProperty("answer_ids")
    private List<Long> answerIds;

    /** 题目类型 */
    @JsonProperty("question_type")
    private String questionType;

    /** 题目数量，默认 10 */
    @JsonProperty("question_count")
    private Integer questionCount = 10;

    /** 是否收藏 */
    @JsonProperty("is_collected")
    private Boolean isCollected;
}
