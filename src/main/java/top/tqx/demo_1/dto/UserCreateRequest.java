/*
 * Carries the fields for creating a user; username is the only validated field, and @NotBlank
 * rejects null, empty and whitespace-only values when the request is validated.
 */
package top.tqx.demo_1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import jakarta.validation.constraints.NotBlank;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

/**
 * 创建用户请求
 */
@Data
@Schema(description = "创建用户请求")
public class UserCreateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @NotBlank(message = "用户名不能为空")
    @Schema(description = "用户名（登录名，唯一）")
    private String username;

    /**
     * Sent as plain text in the request, unlike User.password, which holds a hash.
     */
    @Schema(description = "密码，为空时使用默认密码123456")
    private String password;

    @Schema(description = "真实姓名")
    private String realName;

    @Schema(description = "手机号")
    private String phone;

    @Schema(description = "邮箱")
    private String email;

    @Schema(description = "所属部门ID")
    private Long deptId;

    /**
     * Uses the same 1/2/3 codes as User.userType, and nothing here restricts the range.
     */
    @Schema(description = "用户类型：1超级管理员 2部门管理员 3普通用户")
    private Integer userType;
}
