/*
 * Holds one configuration setting as a string key and a string value, so numeric or boolean
 * settings are stored as text and have to be parsed by whoever reads them.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 系统配置
 */
@Data
public class SystemConfig implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 配置键（唯一） */
    private String configKey;

    /** 配置值 */
    private String configValue;

    /** 描述 */
    private String description;

    /**
     * Creation time; updateTime follows value changes.
     */
    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
