/*
 * Describes the JSON body returned after generating a report: a success flag plus one ReportData
 * object, which in turn nests lists of HighFreqQueryItem and LowRatingQueryItem. Jackson maps each
 * field to its snake_case key through @JsonProperty, and Lombok's @Data supplies getters, setters,
 * equals, hashCode and toString. Numeric fields use boxed types, so a key missing from the JSON
 * leaves them null rather than zero.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 报表生成接口 生成响应体
 */
@Data
public class ReportResponse implements Serializable {
    
    /**
     * A fixed id keeps earlier serialized instances readable after compatible edits; without it
     * Java derives the id from the class shape, and a field change makes reading old data throw
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * 是否成功
     */
    @JsonProperty("success")
    private Boolean success;
    
    /**
     * 报表数据
     */
    @JsonProperty("report")
    private ReportData report;
    
    /**
     * Static so Jackson can create it through the no-arg constructor without an outer instance. It
     * is Serializable because serializing ReportResponse writes this object as a field, which
     * would otherwise throw NotSerializableException. Dates are plain strings, so no format is
     * checked here.
     */
    @Data
    public static class ReportData implements Serializable {
        
        /**
         * Same fixed-id rule as the outer class applies to this nested type.
         */
        private static final long serialVersionUID = 1L;
        
        /**
         * 报表类型
         */
        @JsonProperty("report_type")
        private String reportType;
        
        /**
         * 开始日期
         */
        @JsonProperty("start_date")
        private String startDate;
        
        /**
         * 结束日期
         */
        @JsonProperty("end_date")
        private String endDate;
        
        /**
         * 总查询数
         */
        @JsonProperty("total_queries")
        private Integer totalQueries;
        
        /**
         * 总反馈数
         */
        @JsonProperty("total_feedback")
        private Integer totalFeedback;
        
        /**
         * 正面反馈数
         */
        @JsonProperty("positive_count")
        private Integer positiveCount;
        
        /**
         * 负面反馈数
         */
        @JsonProperty("negative_count")
        private Integer negativeCount;
        
        /**
         * 满意度
         */
        @JsonProperty("satisfaction_rate")
        private BigDecimal satisfactionRate;
        
        /**
         * 平均评分
         */
        @JsonProperty("avg_rating")
        private BigDecimal avgRating;
        
        /**
         * 高频问题列表
         */
        @JsonProperty("high_freq_queries")
        private List<HighFreqQueryItem> highFreqQueries;
        
        /**
         * 低分回答列表
         */
        @JsonProperty("low_rating_queries")
        private List<LowRatingQueryItem> lowRatingQueries;
        
        /**
         * 改进建议
         */
        @JsonProperty("improvement_suggestions")
        private List<String> improvementSuggestions;
        
        /**
         * 创建时间
         */
        @JsonProperty("created_at")
        private String createdAt;
    }
    
    /**
     * One element of high_freq_queries: the question text, how many times it was asked, and an
     * example answer.
     */
    @Data
    public static class HighFreqQueryItem implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        /**
         * 问题
         */
        @JsonProperty("query")
        private String query;
        
        /**
         * 提问次数
         */
        @JsonProperty("frequency")
        private Integer frequency;
        
        /**
         * 示例回答
         */
        @JsonProperty("sample_answer")
        private String sampleAnswer;
    }
    
    /**
     * One element of low_rating_queries; rating is an Integer, so only whole scores fit, unlike
     * the BigDecimal avg_rating.
     */
    @Data
    public static class LowRatingQueryItem implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        /**
         * 问题
         */
        @JsonProperty("query")
        private String query;
        
        /**
         * 评分
         */
        @JsonProperty("rating")
        private Integer rating;
        
        /**
         * 原因
         */
        @JsonProperty("reason")
        private String reason;
    }
}
