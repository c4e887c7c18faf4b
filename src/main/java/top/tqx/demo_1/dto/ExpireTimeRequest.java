/*
 * Body for changing a file permission's expiry; it holds a single LocalDateTime, which carries no
 * time zone.
 */
package top.tqx.demo_1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 修改文件权限过期时间请求
 */
@Data
@Schema(description = "修改权限过期时间请求")
public class ExpireTimeRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "过期时间，为空表示永久")
    private LocalDateTime expireTime;
}
