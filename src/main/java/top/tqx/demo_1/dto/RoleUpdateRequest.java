/*
 * Holds the editable role attributes as a Lombok @Data bean with no validation annotations, so a
 * caller may send any subset; each field is a wrapper type and stays null when omitted from the
 * request.
 */
package top.tqx.demo_1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 更新角色请求，字段按名称复制到 Role（为空的字段不会更新到数据库）
 */
@Data
@Schema(description = "更新角色请求")
public class RoleUpdateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "角色名称")
    private String roleName;

    @Schema(description = "角色编码")
    private String roleCode;

    /**
     * Uses the same 1/2/3 codes as Role.roleType, and nothing here limits the range.
     */
    @Schema(description = "角色类型：1超级管理员 2部门管理员 3普通用户")
    private Integer roleType;

    @Schema(description = "描述")
    private String description;

    @Schema(description = "状态：1启用 0禁用")
    private Integer status;
}
