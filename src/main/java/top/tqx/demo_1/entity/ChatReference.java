/*
 * Maps one row of the context_reference table through MyBatis-Plus. Each row records a document
 * chunk linked to a message by messageId, with its location (page span, section, bbox) and a
 * decimal score.
 */
package top.tqx.demo_1.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

@Data
@TableName("context_reference")
public class ChatReference implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled by the database's auto-increment on insert, so it stays null until the row is saved.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    private Long messageId;

    private String chunkId;

    private Integer chunkIndex;

    private Long fileId;

    private String collection;

    private String docName;

    private Integer page;

    private Integer pageEnd;

    private String pageRange;

    private String section;

    private String chunkType;

    private String docType;

    private Integer sectionChunkId;

    private String excerpt;

    private String preview;

    private String bbox;

    private String bboxMode;

    /**
     * BigDecimal keeps the stored decimal exactly, with no floating-point rounding.
     */
    private BigDecimal score;

    private LocalDateTime createTime;
}
