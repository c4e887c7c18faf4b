/*
 * Serializable, Lombok-annotated value type with no instance fields, so each instance carries only
 * its type.
 */
package top.tqx.demo_1.vo;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 向量库切片视图对象。
 * <p>
 * KnowledgeBaseService 的切片查询目前只返回空列表，调用方不读写任何字段。
 */
@Data
public class ChunkVO implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;
}
