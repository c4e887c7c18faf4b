/*
 * Maps one access grant on a file row, tying fileId to a user or department grantee together with
 * a read-only or read-write level, the granting user and an optional expiry time.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 文件授权
 */
@Data
public class FilePermission implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * Id of the granted file (file.id).
     */
    private Long fileId;

    /** 被授权用户 ID */
    private Long userId;

    /** 被授权部门 ID */
    private Long deptId;

    /** 权限类型：1 只读，2 读写 */
    private Integer permissionType;

    /** 授权人用户 ID */
    private Long grantUserId;

    /** 过期时间，为空表示永久 */
    private LocalDateTime expiredAt;

    /**
     * When the grant was made, not when it expires.
     */
    private LocalDateTime createTime;
}
