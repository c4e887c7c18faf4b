/*
 * Links a file row to a vector collection by pairing collectionName with fileId. It also stores
 * docName, docType and filePath next to the id, and status marks the link valid (1) or invalid
 * (0).
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 向量库与文件的关联（向量库中的文档）
 */
@Data
@TableName("collection_file")
public class CollectionFile implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 向量库名称 */
    private String collectionName;

    /** 文档名 */
    private String docName;

    /** 文档类型 */
    private String docType;

    /** 文件 ID（file.id） */
    private Long fileId;

    /** 文件路径 */
    private String filePath;

    /** 状态：1 有效，0 无效 */
    private Integer status;

    /**
     * Set on creation, while updateTime tracks later changes.
     */
    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
