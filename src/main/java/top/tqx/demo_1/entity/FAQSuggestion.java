/*
 * Holds a candidate FAQ built from a user query and its answer, with frequency and average rating.
 * status is one of pending, approved or rejected, and faqId points to the FAQ row it was adopted
 * as.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * FAQ 建议
 */
@Data
@TableName("faq_suggestion")
public class FAQSuggestion implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 用户问题 */
    private String query;

    /** 答案 */
    private String answer;

    /** 采纳后对应的 FAQ ID */
    private Long faqId;

    /** 出现次数 */
    private Integer frequency;

    /** 平均评分 */
    private BigDecimal avgRating;

    /** 状态：pending / approved / rejected */
    private String status;

    /**
     * Creation time; updatedAt follows status changes and other edits.
     */
    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;
}
