package top.tqx.demo_1.vo;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 当前登录用户信息：基本资料、角色和权限编码
 */
@Data
public class UserInfoVO implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Permissions come only from enabled roles. Disabling a role empties this list for its holders
     * on their next request, without a new login.
     */
    private Long id;

    /** 用户名 */
    private String username;

    /** 真实姓名 */
    private String realName;

    /** 用户类型：1 超级管理员，2 部门管理员，3 普通用户 */
    private Integer userType;

    /** 所属部门 ID */
    private Long deptId;

    /** 所属部门名称 */
    private String deptName;

    /** 手机号 */
    private String phone;

    /** 邮箱 */
    private String email;

    /** 状态：1 启用，0 禁用 */
    private Integer status;

    /** 角色名称列表 */
    private List<String> roles;

    /** 权限编码列表 */
    private List<String> permissions;
}
