/*
 * Partial update that touches only path, source, page and collection; the other image fields can't
 * be changed through it.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 更新图片记录请求，为空的字段不修改
 */
@Data
public class ImageUpdateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @JsonProperty("path")
    private String path;

    @JsonProperty("source")
    private String source;

    @JsonProperty("page")
    private Integer page;

    @JsonProperty("collection")
    private String collection;
}
