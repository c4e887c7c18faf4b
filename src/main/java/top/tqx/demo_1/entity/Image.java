/*
 * Records one image taken from a document: where it is stored (path), which document, page and
 * section it came from, and its chunk type and description. It also keeps the relevance score as a
 * BigDecimal and the vector collection it belongs to.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * 图片
 */
@Data
public class Image implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 图片业务 ID */
    private String imageId;

    /** 图片地址（RAG URL 或本地相对路径） */
    private String path;

    /** 来源文档 */
    private String source;

    /** 页码 */
    private Integer page;

    /** 章节 */
    private String section;

    /** 分块类型 */
    private String chunkType;

    /** 描述 */
    private String description;

    /** 相关度分数 */
    private BigDecimal score;

    /** 所属向量库 */
    private String collection;

    /**
     * Creation time only; image rows carry no update timestamp.
     */
    private LocalDateTime createTime;
}
