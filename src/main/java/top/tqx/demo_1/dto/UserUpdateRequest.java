/*
 * Identifies the target user by id and carries optional profile, department, type and status
 * values as nullable wrappers, so an omitted value arrives as null.
 */
package top.tqx.demo_1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 更新用户请求（不含用户名和密码）
 */
@Data
@Schema(description = "更新用户请求")
public class UserUpdateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @NotNull(message = "用户ID不能为空")
    @Schema(description = "用户ID")
    private Long id;

    @Schema(description = "真实姓名")
    private String realName;

    @Schema(description = "手机号")
    private String phone;

    @Schema(description = "邮箱")
    private String email;

    /**
     * Not checked against existing departments here.
     */
    @Schema(description = "所属部门ID")
    private Long deptId;

    @Schema(description = "用户类型：1超级管理员 2部门管理员 3普通用户")
    private Integer userType;

    /**
     * Uses the same 1/0 codes as User.status.
     */
    @Schema(description = "状态：1启用 0禁用")
    private Integer status;
}
