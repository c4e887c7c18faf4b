/*
 * Links a role to a permission as one roleId/permissionId pair, referencing Role.id and
 * Permission.id.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 角色-权限关联
 */
@Data
public class RolePermission implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    private Long roleId;

    private Long permissionId;

    /**
     * Only creation time is kept for the link.
     */
    private LocalDateTime createTime;
}
