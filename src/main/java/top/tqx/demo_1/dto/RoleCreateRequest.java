/*
 * Role creation body with a name, a code, a numeric type and a description.
 */
package top.tqx.demo_1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 创建角色请求，字段按名称复制到 Role
 */
@Data
@Schema(description = "创建角色请求")
public class RoleCreateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "角色名称")
    private String roleName;

    @Schema(description = "角色编码（唯一）")
    private String roleCode;

    /**
     * Uses the same 1, 2, 3 scale as RagRequest's user_role.
     */
    @Schema(description = "角色类型：1超级管理员 2部门管理员 3普通用户")
    private Integer roleType;

    @Schema(description = "描述")
    private String description;
}
