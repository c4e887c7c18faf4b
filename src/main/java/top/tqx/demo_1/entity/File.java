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
import java.time.LocalDateTime;

/**
 * 文件
 * <p>
 * autoResultMap 让 JSON 字段在查询时也经过 JacksonTypeHandler 转换。
 */
@Data
@TableName(value = "file", autoResultMap = true)
public class File implements Serializable {

    /**
     * vectorDbAddress is always written, so updateById with it left null clears the collection
     * link. status and processStatus (which has its own DELETED) are separate columns, set
     * independently.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 原始文件名 */
    private String fileName;

    /** 存储路径 */
    private String filePath;

    /** 文件大小（字节） */
    private Long fileSize;

    /** MIME 类型 */
    private String fileType;

    /** 扩展名 */
    private String extension;

    /** 文件 MD5 */
    private String fileMd5;

    /** 文件分类 */
    private String fileCategory;

    /** 描述 */
    private String description;

    /** 标签，存为 JSON */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private JsonNode tags;

    /** 上传用户 ID */
    private Long uploadUserId;

    /** 所属部门 ID */
    private Long deptId;

    /** 是否公开：1 是，0 否 */
    private Integer isPublic;

    /** 审核状态：0 待审核，1 已通过 */
    private Integer auditStatus;

    /** 状态：1 正常，0 已删除 */
    private Integer status;

    /** 向量化状态：PENDING / VECTORIZING / INDEXED / FAILED / DELETED */
    private String processStatus;

    /** 向量化处理信息 */
    private String processMessage;

    /** 处理步骤状态（FileProcessStepStatus 编码） */
    private String processStepStatus;

    /** 处理步骤信息 */
    private String processStepMessage;

    /** 出题状态：UNGENERATED / GENERATING / GENERATED / FAILED */
    private String examStatus;

    /** 所在向量库（collection）；updateById 也写入 null，去向量化时才能清空 */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String vectorDbAddress;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
