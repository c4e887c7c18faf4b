/*
 * Request body for creating a department, bound by Jackson through Lombok's setters and described
 * in the OpenAPI schema.
 */
package top.tqx.demo_1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 创建部门请求，字段按名称复制到 Department
 */
@Data
@Schema(description = "创建部门请求")
public class DepartmentCreateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "部门名称")
    private String deptName;

    @Schema(description = "部门编码")
    private String deptCode;

    @Schema(description = "父部门ID，总公司为空或0")
    private Long parentId;

    /**
     * A plain String: nothing in this class limits it to the three listed values.
     */
    @Schema(description = "部门类型：HEADQUARTERS / BRANCH / DEPARTMENT")
    private String deptType;

    @Schema(description = "描述")
    private String description;
}
