/*
 * Maps one entry of the faq table, holding question and answer text with a usage count and an
 * average rating. avgRating is a BigDecimal, so fractional averages are kept exactly, and
 * sourceDocuments packs several document names into one comma-separated string.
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
 * 常见问题
 */
@Data
@TableName("faq")
public class FAQ implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 问题 */
    private String question;

    /** 答案 */
    private String answer;

    /** 状态，如 approved */
    private String status;

    /** 出现次数 */
    private Integer frequency;

    /** 平均评分 */
    private BigDecimal avgRating;

    /** 来源文档，逗号分隔 */
    private String sourceDocuments;

    /**
     * Creation time; updatedAt follows later edits.
     */
    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;
}
