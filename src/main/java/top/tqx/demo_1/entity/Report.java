/*
 * Stores a generated weekly or monthly statistics report and keeps its whole body as JSON text in
 * content, so this class fixes no structure for it.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 统计报告
 */
@Data
public class Report implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 自增主键，插入后回填 */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 报告类型：weekly / monthly */
    private String reportType;

    /** 报告内容（JSON 文本） */
    private String content;

    /**
     * Creation time; updateTime records regeneration or edits.
     */
    private LocalDateTime createTime;

    private LocalDateTime updateTime;
}
