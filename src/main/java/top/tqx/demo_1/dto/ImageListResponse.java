/*
 * Envelope of the image list: the items, plus the total, limit and offset echoed by the service.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 图片列表响应（AI 服务 /images/list 返回）
 */
@Data
public class ImageListResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @JsonProperty("success")
    private Boolean success;

    @JsonProperty("images")
    private List<ImageItem> images;

    @JsonProperty("total")
    private Integer total;

    @JsonProperty("limit")
    private Integer limit;

    /**
     * With limit 20 and offset 40 the items are entries 41 to 60, while total counts every match.
     */
    @JsonProperty("offset")
    private Integer offset;
}
