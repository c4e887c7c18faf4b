/*
 * Request body for editing a department; it has the creation fields plus status, and each field is
 * optional.
 */
package top.tqx.demo_1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 更新部门请求，字段按名称复制到 Department（为空的字段不会更新到数据库）
 */
@Data
@Schema(description = "更新部门请求")
public class DepartmentUpdateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "部门名称")
    private String deptName;

    @Schema(description = "部门编码")
    private String deptCode;

    @Schema(description = "父部门ID")
    private Long parentId;

    @Schema(description = "部门类型：HEADQUARTERS / BRANCH / DEPARTMENT")
    private String deptType;

    @Schema(description = "描述")
    private String description;

    /**
     * Boxed Integer, so a missing value is null and means leave unchanged, not disable.
     */
    @Schema(description = "状态：1启用 0禁用")
    private Integer status;
}
