/*
 * Maps a role. roleCode is its unique code, and roleType uses the same 1/2/3 codes as
 * User.userType. RoleUpdateRequest fields are copied onto it by name, so matching field names
 * matter.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 角色
 */
@Data
public class Role implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 角色名称 */
    private String roleName;

    /** 角色编码（唯一） */
    private String roleCode;

    /** 角色类型：1 超级管理员，2 部门管理员，3 普通用户 */
    private Integer roleType;

    /** 描述 */
    private String description;

    /** 状态：1 启用，0 禁用 */
    private Integer status;

    /**
     * Creation time; updateTime follows later edits.
     */
    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
