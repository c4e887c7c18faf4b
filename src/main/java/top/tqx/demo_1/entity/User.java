/*
 * Maps the user table, with username as the unique login name and password as a BCrypt hash.
 * WRITE_ONLY access lets Jackson read password from incoming JSON but skip it when serializing.
 * userType uses the same 1/2/3 codes as Role.roleType, and status uses 1/0.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 用户
 */
@Data
@TableName("user")
public class User implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 用户名（登录名，唯一） */
    private String username;

    /** 密码（BCrypt 哈希），不随 JSON 输出 */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;

    /** 真实姓名 */
    private String realName;

    /** 手机号 */
    private String phone;

    /** 邮箱 */
    private String email;

    /** 所属部门 ID */
    private Long deptId;

    /** 用户类型：1 超级管理员，2 部门管理员，3 普通用户 */
    private Integer userType;

    /** 状态：1 启用，0 禁用 */
    private Integer status;

    /**
     * Creation time; updateTime follows profile changes.
     */
    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
