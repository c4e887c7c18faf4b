package top.tqx.demo_1.vo;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 登录响应：令牌和当前用户的基本信息
 */
@Data
public class LoginResponse implements Serializable {

    /**
     * The roles field carries role names, not role codes, like UserInfoVO.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /** 访问令牌，请求时放在 Authorization: Bearer {token} */
    private String token;

    /** 用户 ID */
    private Long userId;

    /** 用户名 */
    private String username;

    /** 真实姓名 */
    private String realName;

    /** 用户类型：1 超级管理员，2 部门管理员，3 普通用户 */
    private Integer userType;

    /** 所属部门 ID */
    private Long deptId;

    /** 角色名称列表 */
    private List<String> roles;
}
