/*
 * Carries the fields for saving an exam paper, with questions referenced only by their ids. With
 * no @JsonProperty, JSON keys stay camelCase, unlike the preview response.
 */
package top.tqx.demo_1.dto;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

@Data
public class ExamPaperSaveRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    private String description;

    private BigDecimal totalScore;

    private Integer duration;

    private String permissionScope;

    private List<String> questionIds;
}
