/*
 * Holds one vector collection's display data: names, department, owner and visibility labels,
 * uploader, document count and timestamps. Lombok @Data generates the accessors, equals, hashCode
 * and toString, and the fixed serialVersionUID pins the serialized form.
 */
package top.tqx.demo_1.vo;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 向量库（知识库）视图对象
 */
@Data
public class CollectionVO implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 向量库名称 */
    private String name;

    /** 显示名称 */
    private String displayName;

    /** 所属部门名称 */
    private String department;

    /** 描述 */
    private String description;

    /** 归属类型：department / personal */
    private String ownerType;

    /** 可见性：public / private */
    private String visibility;

    /** 创建者 */
    private String uploader;

    /** 文档数量 */
    private Integer documentCount;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
