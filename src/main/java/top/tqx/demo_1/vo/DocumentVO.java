/*
 * Describes one document inside a vector collection: its name, owning collection, path, byte size,
 * status, chunk count and creation time. Lombok @Data supplies the accessors and value equality.
 */
package top.tqx.demo_1.vo;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 向量库文档视图对象
 */
@Data
public class DocumentVO implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 文件名 */
    private String filename;

    /** 所在向量库 */
    private String collection;

    /** 文档路径：collection/filename */
    private String path;

    /** 文件大小（字节） */
    private Long size;

    /** 状态，如 active */
    private String status;

    /** 切片数量 */
    private Integer chunkCount;

    private LocalDateTime createTime;
}
