package top.tqx.demo_1.vo;

import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 权限视图对象，字段由 Permission 复制
 */
@Data
public class PermissionVO implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Children point to this id through their parentId, and 0 marks a top-level permission.
     */
    private Long id;

    /** 父权限 ID，0 表示顶级 */
    private Long parentId;

    /** 权限名称 */
    private String permissionName;

    /** 权限编码 */
    private String permissionCode;

    /** 权限类型：1 菜单，2 按钮，3 API 接口 */
    private Integer permissionType;

    /** 菜单路由或接口路径 */
    private String path;

    /** 状态：1 启用，0 禁用 */
    private Integer status;

    private LocalDateTime createTime;
}
