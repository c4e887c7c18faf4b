package top.tqx.demo_1.vo;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 操作日志视图对象，字段由 OperationLog 复制，另加操作用户名
 */
@Data
public class OperationLogVO implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Row id of the OperationLog. In the tests, pages list newer entries first: "two" comes before
     * "one".
     */
    private Long id;

    /** 操作用户 ID */
    private Long userId;

    /** 操作用户名 */
    private String username;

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

    private LocalDateTime createTime;
}
