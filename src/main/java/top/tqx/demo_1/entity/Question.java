/*
 * Maps one row of the question table to a MyBatis-Plus entity whose Lombok setters return the
 * instance, so field updates can be chained. Four columns (tags, chunkIds, pageNumbers, content)
 * hold JSON and are converted to and from Jackson JsonNode by JacksonTypeHandler; autoResultMap
 * lets that handler apply when rows are read back.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.JacksonTypeHandler;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Data generates getters, setters, equals, hashCode and toString over every field.
 */
@Data
@Accessors(chain = true)
@TableName(value = "question", autoResultMap = true)
public class Question implements Serializable {

    /**
     * A fixed value keeps serialized instances readable after recompiling, while it stays
     * unchanged.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * The database auto-increment assigns id, so it is null until the row is inserted.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /** 题目唯一ID */
    private String questionId;

    /** 题目类型 */
    private String questionType;

    private Integer difficulty;

    /** 标签，存为 JSON */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private JsonNode tags;

    /**
     * BigDecimal keeps decimal scores exact, without binary floating-point rounding.
     */
    private BigDecimal score;

    /** 版本号 */
    private String version;

    /** 来源文档 ID */
    private String documentId;

    /** 排除的题干关键词 */
    private String excludeStems;

    /** 出题使用的知识库路径 */
    private String knowledgeBasePath;

    /** 生成题目时的原始上下文 */
    private String sourceContext;

    /** 引用的 chunk ID 列表 */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private JsonNode chunkIds;

    /** 引用的 chunk 数量 */
    private Integer sourceChunksUsed;

    /** 累计考试次数 */
    private Integer examCount;

    /** 累计答对次数 */
    private Integer correctCount;

    /** 上次考试时间 */
    private LocalDateTime lastExamTime;

    /** 页码列表 */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private JsonNode pageNumbers;

    /** 题目详细内容（JSON 结构） */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private JsonNode content;

    /** 题目状态 */
    private String status;

    /** 人工审核评语 */
    private String reviewerComment;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;

    private Integer isDeleted;
}
