/*
 * Partial update of a file's visibility, description, audit status and tags, where a null field is
 * left as stored.
 */
package top.tqx.demo_1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 更新文件信息请求，为空的字段不修改
 */
@Data
@Schema(description = "更新文件信息请求")
public class FileUpdateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "是否公开：1是 0否")
    private Integer isPublic;

    @Schema(description = "描述")
    private String description;

    @Schema(description = "审核状态：0待审核 1已通过（仅管理员可修改）")
    private Integer auditStatus;

    /**
     * A null list and an empty list reach the service as different values.
     */
    @Schema(description = "标签列表")
    private List<String> tags;
}
