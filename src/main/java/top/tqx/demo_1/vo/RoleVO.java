package top.tqx.demo_1.vo;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 角色视图对象，字段由 Role 复制
 */
@Data
public class RoleVO implements Serializable {

    /**
     * Roles are found and checked by roleCode in the tests; roleName can be changed without
     * changing the id.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    private Long id;

    /** 角色名称 */
    private String roleName;

    /** 角色编码 */
    private String roleCode;

    /** 角色类型：1 超级管理员，2 部门管理员，3 普通用户 */
    private Integer roleType;

    /** 描述 */
    private String description;

    /** 状态：1 启用，0 禁用 */
    private Integer status;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
