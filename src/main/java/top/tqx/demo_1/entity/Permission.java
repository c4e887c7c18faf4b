package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 权限
 */
@Data
public class Permission implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 父权限 ID，0 表示顶级 */
    private Long parentId;

    /** 权限名称 */
    private String permissionName;

    /** 权限编码（唯一） */
    private String permissionCode;

    /** 权限类型：1 菜单，2 按钮，3 API 接口 */
    private Integer permissionType;

    /** 菜单路由或接口路径 */
    private String path;

    /** 状态：1 启用，0 禁用 */
    private Integer status;

    private LocalDateTime createTime;
}
