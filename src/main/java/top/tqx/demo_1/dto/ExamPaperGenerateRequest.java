/*
 * Request body for generating an exam paper, with a count per question type, a difficulty, an
 * include-personal flag, file ids and collection names. It binds only snake_case keys and has no
 * camelCase aliases.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class ExamPaperGenerateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The counts are Integer, so a missing key stays null and can be told apart from 0.
     */
    @JsonProperty("single_choice_count")
    private Integer singleChoiceCount;

    @JsonProperty("multiple_choice_count")
    private Integer multipleChoiceCount;

    @JsonProperty("true_false_count")
    private Integer trueFalseCount;

    @JsonProperty("fill_blank_count")
    private Integer fillBlankCount;

    @JsonProperty("subjective_count")
    private Integer subjectiveCount;

    @JsonProperty("include_personal")
    private Boolean includePersonal = false;

    @JsonProperty("difficulty")
    private Integer difficulty;

    @JsonProperty("file_ids")
    private List<Long> fileIds;

    @JsonProperty("collection")
    private String collection;

    @JsonProperty("collection_name")
    private String collectionName;
}
