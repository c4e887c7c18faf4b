/*
 * Serves weekly and monthly feedback reports from ReportService as a plain map rather than a
 * Result wrapper. Each handler copies the service response's success flag under "success" and its
 * report under "data". Any exception instead yields success=false plus a "message" holding the
 * error text, so the handler always returns a map.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.dto.ReportResponse;
import top.tqx.demo_1.service.ReportService;

/**
 * 报告 Controller
 */
@Tag(name = "报告管理", description = "反馈统计报告相关接口")
@RestController
@RequestMapping("/report")
public class ReportController {

    private static final Logger log = LoggerFactory.getLogger(ReportController.class);

    @Autowired
    private ReportService reportService;

    /**
     * 获取周报
     */
    @Operation(summary = "获取周报", description = "获取最近一周的反馈统计报告")
    @GetMapping("/weekly")
    public Map<String, Object> getWeeklyReport() {
        Map<String, Object> result = new HashMap<>();

        try {
            log.info("获取周报");

            ReportResponse response = reportService.getWeeklyReport();

            // If the service returns null, the getter call here throws and the catch builds the
            // failure map instead.
            result.put("success", response.getSuccess());
            result.put("data", response.getReport());

        } catch (Exception e) {
            log.error("获取周报失败", e);
            result.put("success", false);
            result.put("message", "获取周报失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * 获取月报
     */
    @Operation(summary = "获取月报", description = "获取最近一个月的反馈统计报告")
    @GetMapping("/monthly")
    public Map<String, Object> getMonthlyReport() {
        Map<String, Object> result = new HashMap<>();

        try {
            log.info("获取月报");

            ReportResponse response = reportService.getMonthlyReport();

            // Same shape as the weekly report. On failure the "data" key is absent rather than set
            // to null.
            result.put("success", response.getSuccess());
            result.put("data", response.getReport());

        } catch (Exception e) {
            log.error("获取月报失败", e);
            result.put("success", false);
            result.put("message", "获取月报失败: " + e.getMessage());
        }

        return result;
    }
}
