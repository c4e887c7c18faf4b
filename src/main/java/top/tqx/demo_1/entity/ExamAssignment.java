package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.JacksonTypeHandler;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 试卷分配
 * <p>
 * autoResultMap 让 JSON 字段在查询时也经过 JacksonTypeHandler 转换。
 */
@Data
@TableName(value = "exam_assignment", autoResultMap = true)
public class ExamAssignment implements Serializable {

    /**
     * Unlike ExamPaper, publishTime and deadline here use the default update strategy. Setting
     * them to null before updateById leaves the stored values unchanged. deptId and the JSON lists
     * are separate columns.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 试卷业务 ID */
    private String paperId;

    /** 单个部门 ID */
    private Long deptId;

    /** 部门 ID 列表，存为 JSON */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private JsonNode deptIds;

    /** 用户 ID 列表，存为 JSON */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private JsonNode userIds;

    /** 排除的用户 ID 列表，存为 JSON */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private JsonNode excludeUserIds;

    /** 状态：active / revoked */
    private String status;

    /** 发布时间 */
    private LocalDateTime publishTime;

    /** 截止时间 */
    private LocalDateTime deadline;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;
}
