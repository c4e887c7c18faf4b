/*
 * Carries a request to set or clear the collected flag on one answered question, together with a
 * note, mapped from snake_case JSON keys.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

@Data
public class WrongQuestionCollectRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @JsonProperty("answer_id")
    private Long answerId;

    @JsonProperty("question_id")
    private String questionId;

    @JsonProperty("is_collected")
    private Boolean isCollected;

    @JsonProperty("note")
    private String note;
}
