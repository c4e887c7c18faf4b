package top.tqx.demo_1.vo;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 用户视图对象，字段由 User 复制（不含密码），另加部门名称
 */
@Data
public class UserVO implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Neither this view nor UserInfoVO has a password field, so no response built from them can
     * carry one.
     */
    private Long id;

    /** 用户名 */
    private String username;

    /** 真实姓名 */
    private String realName;

    /** 手机号 */
    private String phone;

    /** 邮箱 */
    private String email;

    /** 所属部门 ID */
    private Long deptId;

    /** 所属部门名称 */
    private String deptName;

    /** 用户类型：1 超级管理员，2 部门管理员，3 普通用户 */
    private Integer userType;

    /** 状态：1 启用，0 禁用 */
    private Integer status;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
