/*
 * Maps a department node in a tree: parentId points to the parent row, with 0 for the top.
 * deptLevel stores the depth as its own column next to deptType, whose DeptTypeEnum codes carry
 * levels 1 to 3; managerId references a user.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 部门
 */
@Data
public class Department implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 部门名称 */
    private String deptName;

    /** 部门编码 */
    private String deptCode;

    /** 父部门 ID，0 表示顶级 */
    private Long parentId;

    /** 部门类型：HEADQUARTERS / BRANCH / DEPARTMENT */
    private String deptType;

    /** 部门层级，总公司为 1 */
    private Integer deptLevel;

    /** 部门负责人用户 ID */
    private Long managerId;

    /** 描述 */
    private String description;

    /** 状态：1 启用，0 禁用 */
    private Integer status;

    /**
     * Creation time; updateTime records later changes.
     */
    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
