/*
 * Carries a batch of answers being saved, one item per question with its type and an answer of any
 * shape.
 */
package top.tqx.demo_1.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class ExamSaveRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<AnswerItem> answers;

    @Data
    public static class AnswerItem implements Serializable {
        private static final long serialVersionUID = 1L;

        private String questionId;
        private String questionType; // 题目类型
        private Object answer; // 作答内容
    }
}
