/*
 * Grant request that names one file, a grantee that is either a user or a department, an access
 * level of 1 or 2, and an optional expiry.
 */
package top.tqx.demo_1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 文件授权请求，授权给用户或部门
 */
@Data
@Schema(description = "文件授权请求")
public class FilePermissionRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "文件ID")
    private Long fileId;

    @Schema(description = "被授权用户ID（与部门ID二选一）")
    private Long userId;

    @Schema(description = "被授权部门ID（与用户ID二选一）")
    private Long deptId;

    /**
     * Boxed Integer; values other than 1 and 2 pass through this class unchanged.
     */
    @Schema(description = "权限类型：1只读 2读写")
    private Integer permissionType;

    @Schema(description = "授权人用户ID，由服务端按当前登录用户填写")
    private Long grantUserId;

    @Schema(description = "过期时间，为空表示永久")
    private LocalDateTime expiredAt;
}
