/*
 * Defines the JSON response for a user's answer-history query: a top-level success flag and total
 * count, plus a list of answer groups, each carrying its aggregate scores and the nested
 * per-question answer details. Lombok's @Data generates the accessors, equals, hashCode and
 * toString, and Jackson writes each field under the snake_case name given in its @JsonProperty, so
 * renaming a Java field leaves the JSON key unchanged. None of the totals or rates is computed
 * here; whoever builds the response must fill them consistently with the nested lists.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 用户答题查询响应
 */
@Data
public class UserAnswerQueryResponse implements Serializable {
    
    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * fail to deserialize. The nested group and detail classes implement Serializable as well,
     * because serializing this object also serializes every element of its lists.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * 响应状态
     */
    private Boolean success;
    
    /**
     * 分组后的答题记录
     */
    @JsonProperty("groups")
    private List<AnswerGroup> groups;
    
    /**
     * 总记录数
     */
    @JsonProperty("total_count")
    private Integer totalCount;
    
    /**
     * 答题分组内部类
     */
    @Data
    public static class AnswerGroup implements Serializable {
        
        /**
         * Own version id, since nested static classes are serialized as separate classes. Fields
         * such as scoreRate, answerCount and correctCount are plain values with no link to the
         * answers list, so nothing keeps them in step automatically.
         */
        private static final long serialVersionUID = 1L;
        
        /**
         * 分组类型
         */
        @JsonProperty("group_type")
        private String groupType;
        
        /**
         * 分组ID
         */
        @JsonProperty("group_id")
        private String groupId;
        
        /**
         * 分组名称
         */
        @JsonProperty("group_name")
        private String groupName;
        
        /**
         * 总得分
         */
        @JsonProperty("total_score")
        private BigDecimal totalScore;
        
        /**
         * 总分值
         */
        @JsonProperty("total_max_score")
        private BigDecimal totalMaxScore;
        
        /**
         * 得分率
         */
        @JsonProperty("score_rate")
        private BigDecimal scoreRate;
        
        /**
         * 答题数量
         */
        @JsonProperty("answer_count")
        private Integer answerCount;
        
        /**
         * 正确数量
         */
        @JsonProperty("correct_count")
        private Integer correctCount;
        
        /**
         * 答题时间
         */
        @JsonProperty("created_at")
        private LocalDateTime createdAt;
        
        /**
         * 该分组下的所有答题记录
         */
        @JsonProperty("answers")
        private List<AnswerDetail> answers;
    }
    
    /**
     * 答题详情内部类
     */
    @Data
    public static class AnswerDetail implements Serializable {
        
        /**
         * Version id for the per-answer detail. userAnswer is typed Object, so Jackson writes
         * whatever runtime value is stored there, such as a string, list or map. How answeredAt
         * appears in the JSON depends on the mapper's date-time configuration.
         */
        private static final long serialVersionUID = 1L;
        
        /**
         * 答题记录ID
         */
        @JsonProperty("answer_id")
        private Long answerId;
        
        /**
         * 题目ID
         */
        @JsonProperty("question_id")
        private String questionId;
        
        /**
         * 题目类型
         */
        @JsonProperty("question_type")
        private String questionType;
        
        /**
         * 题目类型名称
         */
        @JsonProperty("question_type_name")
        private String questionTypeName;
        
        /**
         * 用户答案
         */
        @JsonProperty("user_answer")
        private Object userAnswer;
        
        /**
         * 得分
         */
        @JsonProperty("score")
        private BigDecimal score;
        
        /**
         * 最大分值
         */
        @JsonProperty("max_score")
        private BigDecimal maxScore;
        
        /**
         * 是否正确
         */
        @JsonProperty("is_correct")
        private Integer isCorrect;
        
        /**
         * 是否正确（文字显示）
         */
        @JsonProperty("is_correct_text")
        private String isCorrectText;
        
        /**
         * 反馈
         */
        @JsonProperty("feedback")
        private String feedback;
        
        /**
         * 评分类型
         */
        @JsonProperty("grading_type")
        private String gradingType;
        
        /**
         * 答题用时
         */
        @JsonProperty("time_spent")
        private Integer timeSpent;
        
        /**
         * 知识库路径
         */
        @JsonProperty("knowledge_base_path")
        private String knowledgeBasePath;
        
        /**
         * 来源片段ID列表
         */
        @JsonProperty("chunk_ids")
        private List<String> chunkIds;
        
        /**
         * 页码列表
         */
        @JsonProperty("page_numbers")
        private List<Integer> pageNumbers;
        
        /**
         * 文档名称
         */
        @JsonProperty("document_name")
        private String documentName;
        
        /**
         * 答题时间
         */
        @JsonProperty("answered_at")
        private LocalDateTime answeredAt;
    }
}
