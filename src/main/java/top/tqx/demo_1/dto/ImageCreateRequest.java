/*
 * Describes one image chunk taken from a document: its ID and path, the source document with its
 * page and section, the chunk type, a description, a retrieval score and the vector collection.
 * Two keys also accept camelCase spellings on input.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 创建图片记录请求
 */
@Data
public class ImageCreateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 图片ID（必填）
     */
    @JsonProperty("image_id")
    @JsonAlias("imageId")
    private String imageId;

    /**
     * 图片路径或URL（接口创建时必填）
     */
    @JsonProperty("path")
    private String path;

    /**
     * 来源文档
     */
    @JsonProperty("source")
    private String source;

    /**
     * 页码
     */
    @JsonProperty("page")
    private Integer page;

    /**
     * 章节
     */
    @JsonProperty("section")
    private String section;

    /**
     * 切片类型，如 chart / image
     */
    @JsonProperty("chunk_type")
    @JsonAlias("chunkType")
    private String chunkType;

    /**
     * 描述
     */
    @JsonProperty("description")
    private String description;

    /**
     * 检索得分
     */
    @JsonProperty("score")
    private BigDecimal score;

    /**
     * 所在向量库
     */
    @JsonProperty("collection")
    private String collection;
}
