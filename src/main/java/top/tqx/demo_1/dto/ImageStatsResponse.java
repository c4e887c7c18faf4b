/*
 * Reports image statistics as snake_case JSON: an image count, two Long size fields and a Double
 * size in megabytes. Setters repeat the fields' JSON keys so the names match for reading and
 * writing.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 图片统计信息响应 DTO。
 */
@Data
public class ImageStatsResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private Boolean success;
    @JsonProperty("total")
    private Integer total;
    @JsonProperty("total_size")
    private Long totalSize;
    /**
     * Each size field is set on its own; nothing in this class keeps them consistent with one
     * another.
     */
    @JsonProperty("total_size_bytes")
    private Long totalSizeBytes;
    @JsonProperty("total_size_mb")
    private Double totalSizeMb;

    @JsonProperty("total")
    public void setTotal(Integer total) { this.total = total; }
    @JsonProperty("total_size")
    public void setTotalSize(Long totalSize) { this.totalSize = totalSize; }
    @JsonProperty("total_size_bytes")
    public void setTotalSizeBytes(Long totalSizeBytes) { this.totalSizeBytes = totalSizeBytes; }
    @JsonProperty("total_size_mb")
    public void setTotalSizeMb(Double totalSizeMb) { this.totalSizeMb = totalSizeMb; }
}
