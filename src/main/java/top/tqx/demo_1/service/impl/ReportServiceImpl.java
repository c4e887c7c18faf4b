/*
 * Fetches weekly and monthly usage reports from the RAG service and maps the returned JSON into a
 * ReportResponse. Each public method builds its URL from AiApiConfig and issues a GET through
 * RagService with a fixed timeout argument of 30000. It then parses the body with RagService and
 * hands the tree to parseReportResponse. Any exception during the call or the mapping is logged
 * and swallowed, so callers receive a freshly constructed ReportResponse instead of an error. The
 * two public methods differ only in which configured path they use.
 */
package top.tqx.demo_1.service.impl;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import top.tqx.demo_1.config.AiApiConfig;
import top.tqx.demo_1.dto.ReportResponse;
import top.tqx.demo_1.service.RagService;
import top.tqx.demo_1.service.ReportService;

/**
 * 报表服务实现类
 */
@Service
public class ReportServiceImpl implements ReportService {

    private static final Logger log = LoggerFactory.getLogger(ReportServiceImpl.class);

    @Autowired
    private AiApiConfig aiApiConfig;

    @Autowired
    private RagService ragService;

    /**
     * The URL is resolved before the try block, so a failure while reading the configuration
     * propagates to the caller instead of producing the empty fallback.
     */
    @Override
    public ReportResponse getWeeklyReport() throws IOException {
        // 使用配置文件中的周报接口URL
        String url = aiApiConfig.getFullUrl(aiApiConfig.getReports().getWeekly());
        log.info("调用RAG服务获取周报: url={}", url);

        try {
            // 发送GET请求到RAG服务
            String jsonResponse = ragService.getRequest(url, 30000);

            // 解析响应
            JsonNode rootNode = ragService.parseJson(jsonResponse);
            log.info("RAG服务获取周报成功");

            // 转换为响应对象
            return parseReportResponse(rootNode);
        } catch (Exception e) {
            // This catch also covers a NumberFormatException thrown by the BigDecimal parsing in
            // parseReportResponse, so one malformed rate turns the whole report into the empty
            // fallback.
            log.error("调用RAG服务获取周报失败: {}", e.getMessage(), e);
            // The fallback carries nothing set by this class, so callers must inspect its success
            // and report values to tell a failed call apart from a real report.
            return new ReportResponse();
        }
    }

    /**
     * Same flow as getWeeklyReport, using the configured monthly path and the same timeout
     * argument.
     */
    @Override
    public ReportResponse getMonthlyReport() throws IOException {
        // 使用配置文件中的月报接口URL
        String url = aiApiConfig.getFullUrl(aiApiConfig.getReports().getMonthly());
        log.info("调用RAG服务获取月报: url={}", url);

        try {
            // 发送GET请求到RAG服务
            String jsonResponse = ragService.getRequest(url, 30000);

            // 解析响应
            JsonNode rootNode = ragService.parseJson(jsonResponse);
            log.info("RAG服务获取月报成功");

            // 转换为响应对象
            return parseReportResponse(rootNode);
        } catch (Exception e) {
            log.error("调用RAG服务获取月报失败: {}", e.getMessage(), e);
            return new ReportResponse();
        }
    }

    /**
     * 解析报表响应
     */
    private ReportResponse parseReportResponse(JsonNode rootNode) {
        // Only keys present in the JSON are copied; every absent key leaves the DTO's own default
        // in place.
        ReportResponse response = new ReportResponse();
        // A missing "success" key maps to false. A present value goes through Jackson's asBoolean,
        // so the string "true" becomes true and an integer is true when non-zero.
        response.setSuccess(rootNode.has("success") ? rootNode.get("success").asBoolean() : false);

        // The report is built only when "report" is a JSON object; an absent, null or array value
        // leaves it unset even when success is true.
        if (rootNode.has("report") && rootNode.get("report").isObject()) {
            JsonNode reportNode = rootNode.get("report");
            ReportResponse.ReportData report = new ReportResponse.ReportData();

            if (reportNode.has("report_type")) {
                report.setReportType(reportNode.get("report_type").asText());
            }

            if (reportNode.has("start_date")) {
                report.setStartDate(reportNode.get("start_date").asText());
            }

            if (reportNode.has("end_date")) {
                report.setEndDate(reportNode.get("end_date").asText());
            }

            // asInt gives 0 for a null or non-numeric value and truncates fractions, e.g. 12.7
            // becomes 12; the same holds for the other counts below.
            if (reportNode.has("total_queries")) {
                report.setTotalQueries(reportNode.get("total_queries").asInt());
            }

            if (reportNode.has("total_feedback")) {
                report.setTotalFeedback(reportNode.get("total_feedback").asInt());
            }

            if (reportNode.has("positive_count")) {
                report.setPositiveCount(reportNode.get("positive_count").asInt());
            }

            if (reportNode.has("negative_count")) {
                report.setNegativeCount(reportNode.get("negative_count").asInt());
            }

            if (reportNode.has("satisfaction_rate") && !reportNode.get("satisfaction_rate").isNull()) {
                // The rate is parsed from its text form to keep the decimal digits as sent; a JSON
                // null (a period without feedback) leaves the field unset.
                report.setSatisfactionRate(new java.math.BigDecimal(reportNode.get("satisfaction_rate").asText()));
            }

            // Uses the same null rule as satisfaction_rate; text that is not a number throws
            // NumberFormatException, which the caller's catch turns into the empty fallback.
            if (reportNode.has("avg_rating") && !reportNode.get("avg_rating").isNull()) {
                report.setAvgRating(new java.math.BigDecimal(reportNode.get("avg_rating").asText()));
            }

            if (reportNode.has("created_at")) {
                report.setCreatedAt(reportNode.get("created_at").asText());
            }

            // Each array element becomes one item even when it has none of the expected keys, so
            // the list length matches the JSON array; a non-array value leaves the list unset
            // rather than empty.
            if (reportNode.has("high_freq_queries") && reportNode.get("high_freq_queries").isArray()) {
                List<ReportResponse.HighFreqQueryItem> highFreqQueries = new ArrayList<>();
                for (JsonNode queryNode : reportNode.get("high_freq_queries")) {
                    ReportResponse.HighFreqQueryItem item = new ReportResponse.HighFreqQueryItem();
                    if (queryNode.has("query")) {
                        item.setQuery(queryNode.get("query").asText());
                    }
                    if (queryNode.has("frequency")) {
                        item.setFrequency(queryNode.get("frequency").asInt());
                    }
                    if (queryNode.has("sample_answer")) {
                        item.setSampleAnswer(queryNode.get("sample_answer").asText());
                    }
                    highFreqQueries.add(item);
                }
                report.setHighFreqQueries(highFreqQueries);
            }

            // Uses the same per-element rule as the high-frequency list; rating goes through
            // asInt, so a rating of 2.5 is stored as 2.
            if (reportNode.has("low_rating_queries") && reportNode.get("low_rating_queries").isArray()) {
                List<ReportResponse.LowRatingQueryItem> lowRatingQueries = new ArrayList<>();
                for (JsonNode queryNode : reportNode.get("low_rating_queries")) {
                    ReportResponse.LowRatingQueryItem item = new ReportResponse.LowRatingQueryItem();
                    if (queryNode.has("query")) {
                        item.setQuery(queryNode.get("query").asText());
                    }
                    if (queryNode.has("rating")) {
                        item.setRating(queryNode.get("rating").asInt());
                    }
                    if (queryNode.has("reason")) {
                        item.setReason(queryNode.get("reason").asText());
                    }
                    lowRatingQueries.add(item);
                }
                report.setLowRatingQueries(lowRatingQueries);
            }

            // Each suggestion is read with asText, so a string keeps its value, a number becomes
            // its text form, and a nested object or array becomes an empty string.
            if (reportNode.has("improvement_suggestions") && reportNode.get("improvement_suggestions").isArray()) {
                List<String> suggestions = new ArrayList<>();
                for (JsonNode suggestionNode : reportNode.get("improvement_suggestions")) {
                    suggestions.add(suggestionNode.asText());
                }
                report.setImprovementSuggestions(suggestions);
            }

            response.setReport(report);
        }

        return response;
    }
}
