/*
 * Maps one dictionary entry: entries are grouped by dictType, identified by dictKey within a type,
 * ordered by sortOrder and switched on or off by status 1/0.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 数据字典
 */
@Data
public class DataDict implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 字典类型 */
    private String dictType;

    /** 字典键 */
    private String dictKey;

    /** 字典值 */
    private String dictValue;

    /** 排序 */
    private Integer sortOrder;

    /** 状态：1 启用，0 禁用 */
    private Integer status;

    /**
     * Only creation time is tracked, and there is no update timestamp field.
     */
    private LocalDateTime createTime;
}
