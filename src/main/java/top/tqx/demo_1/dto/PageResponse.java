/*
 * Generic page of records with the total count, a 1-based page number and the page size; the
 * all-args constructor takes them in field order.
 */
package top.tqx.demo_1.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 分页响应（试卷、考试记录列表）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "分页响应")
public class PageResponse<T> implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    @Schema(description = "当前页数据")
    private List<T> records;

    /**
     * With total 45 and pageSize 20 there are 3 pages, and the last holds 5 records.
     */
    @Schema(description = "匹配的总记录数（分页前）")
    private Long total;

    @Schema(description = "当前页码，从1开始")
    private Integer page;

    @Schema(description = "每页条数")
    private Integer pageSize;
}
