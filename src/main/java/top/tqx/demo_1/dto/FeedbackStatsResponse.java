/*
 * Returns aggregate feedback figures as snake_case JSON: total, positive and negative counts plus
 * an average rating and a satisfaction rate. Lombok supplies the getters Jackson writes from,
 * while the hand-written setters bind incoming keys.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 反馈统计响应 DTO。
 */
@Data
public class FeedbackStatsResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed types mean an absent JSON key leaves the field null rather than zero or false.
     */
    private Boolean success;
    @JsonProperty("total")
    private Integer total;
    @JsonProperty("positive")
    private Integer positive;
    @JsonProperty("negative")
    private Integer negative;
    @JsonProperty("avg_rating")
    private Double avgRating;
    @JsonProperty("satisfaction_rate")
    private Double satisfactionRate;

    @JsonProperty("total")
    public void setTotal(Integer total) { this.total = total; }
    @JsonProperty("positive")
    public void setPositive(Integer positive) { this.positive = positive; }
    @JsonProperty("negative")
    public void setNegative(Integer negative) { this.negative = negative; }
    @JsonProperty("avg_rating")
    public void setAvgRating(Double avgRating) { this.avgRating = avgRating; }
    @JsonProperty("satisfaction_rate")
    public void setSatisfactionRate(Double satisfactionRate) { this.satisfactionRate = satisfactionRate; }
}
