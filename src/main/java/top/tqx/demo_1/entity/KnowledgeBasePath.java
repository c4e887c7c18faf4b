/*
 * Registers one vector collection as a knowledge base, with name as its unique key and displayName
 * for showing to users. Ownership is spread across ownerType, visibility and uploader, which holds
 * the creator's user id as a String, not a Long. department stores a department name, not an id.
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
 * 知识库（向量库）路径
 */
@Data
@TableName("knowledge_base_path")
public class KnowledgeBasePath implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 向量库名称（唯一） */
    private String name;

    /** 显示名称 */
    private String displayName;

    /** 路径 */
    private String path;

    /** 所属部门名称 */
    private String department;

    /** 描述 */
    private String description;

    /** 创建者用户 ID（字符串） */
    private String uploader;

    /** 归属类型：department / personal */
    private String ownerType;

    /** 可见性：public / private */
    private String visibility;

    /** 文件总大小（字节） */
    private Long fileSize;

    /**
     * Creation time; updateTime follows later changes such as fileSize.
     */
    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
