/*
 * One image entry from the AI service's list endpoint, mapped from snake_case keys, with
 * created_at kept as text.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 图片列表项（AI 服务 /images/list 返回）
 */
@Data
public class ImageItem implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @JsonProperty("image_id")
    private String imageId;

    @JsonProperty("filename")
    private String filename;

    @JsonProperty("collection")
    private String collection;

    @JsonProperty("page")
    private Integer page;

    /**
     * 文件大小（字节）
     */
    @JsonProperty("size")
    private Long size;

    @JsonProperty("created_at")
    private String createdAt;
}
