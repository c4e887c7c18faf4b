/*
 * Extends the Report CRUD with a single-row lookup by report type.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

import top.tqx.demo_1.entity.Report;

@Mapper
public interface ReportMapper extends BaseMapper<Report> {

    /**
     * Returns one report, so several rows of the same type make MyBatis throw.
     */
    Report selectByType(@Param("reportType") String reportType);
}
