/*
 * Holds a chunk's source, position, text and score as a mutable object with Lombok-generated
 * accessors, equals, hashCode and toString.
 */
package top.tqx.demo_1.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class ReferenceResponse {
    private String chunkId;
    private Integer chunkIndex;
    private String source;
    private String collection;
    private String docType;
    private Integer page;
    private Integer pageEnd;
    private String pageRange;
    private String section;
    private String chunkType;
    private Integer sectionChunkId;
    private String preview;
    private String bbox;
    private String bboxMode;
    /**
     * Generated equals calls BigDecimal.equals, which also compares scale, so scores of 0.5 and
     * 0.50 make two responses unequal.
     */
    private BigDecimal score;
    private String excerpt;
}
