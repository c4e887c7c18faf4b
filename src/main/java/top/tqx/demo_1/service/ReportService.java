package top.tqx.demo_1.service;

import java.io.IOException;

import top.tqx.demo_1.dto.ReportResponse;

/**
 * 学习报告Service接口
 */
public interface ReportService {

    /**
     * 获取周报
     */
    ReportResponse getWeeklyReport() throws IOException;

    /**
     * 获取月报
     */
    ReportResponse getMonthlyReport() throws IOException;

}
