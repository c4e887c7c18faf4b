/*
 * Stores one audit entry: who acted (userId), what was done (action and content), which object was
 * touched (targetType with targetId), and the client IP address as text.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 操作日志
 */
@Data
public class OperationLog implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 操作用户 ID */
    private Long userId;

    /** 操作类型 */
    private String action;

    /** 操作内容 */
    private String content;

    /** 操作对象 ID */
    private Long targetId;

    /** 操作对象类型 */
    private String targetType;

    /** 客户端 IP */
    private String ipAddress;

    /**
     * Time of the logged operation; entries have no update timestamp.
     */
    private LocalDateTime createTime;
}
