/*
 * Maps an exam paper. Other records such as ExamRecord and UserAnswer refer to a paper by its
 * string paperId, while id stays the database key. questionIds is a JsonNode converted by
 * JacksonTypeHandler. publishTime and deadline override the update strategy, and every other field
 * keeps the default.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.JacksonTypeHandler;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 试卷
 * <p>
 * autoResultMap 让 JSON 字段在查询时也经过 JacksonTypeHandler 转换。
 */
@Data
@TableName(value = "exam_paper", autoResultMap = true)
public class ExamPaper implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 试卷业务 ID */
    private String paperId;

    /** 标题 */
    private String title;

    /** 描述 */
    private String description;

    /** 总分 */
    private BigDecimal totalScore;

    /** 考试时长（分钟） */
    private Integer duration;

    /** 题目数量 */
    private Integer questionCount;

    /** 题目 ID 列表，存为 JSON */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private JsonNode questionIds;

    /** 状态：draft / published */
    private String status;

    /** 权限范围 */
    private String permissionScope;

    /** 所属部门 ID */
    private Long deptId;

    /** 创建人用户 ID */
    private Long createdBy;

    /** 发布时间；updateById 也写入 null，撤回时才能清空 */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDateTime publishTime;

    /** 截止时间；updateById 也写入 null，撤回时才能清空 */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDateTime deadline;

    /**
     * Unlike publishTime and deadline, uses the default update strategy, so updateById does not
     * force a null into the column.
     */
    private LocalDateTime createdAt;

    /**
     * Also on the default update strategy, like createdAt.
     */
    private LocalDateTime updatedAt;
}
