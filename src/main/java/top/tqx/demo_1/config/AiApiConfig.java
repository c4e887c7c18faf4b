/*
 * Holds the address and endpoint paths of the AI backend service, which Spring fills from
 * properties under the prefix ai.api and which fall back to the field defaults when a property is
 * absent. The host and port form the base address, and each nested group holds relative paths for
 * one area of the backend, such as chat, documents, collections, exams or chunks. Many paths
 * contain placeholders such as {name}, {path}, {filename}, {id} or {image_id}, and getFullUrl only
 * joins strings, so it leaves these placeholders as they are. Several defaults are identical: chat
 * rag and ragStream are both /rag, chat search and search search are both /search, and document
 * chunks and chunk documentChunks are both /documents/{path}/chunks. Each of these is still its
 * own property, so overriding one leaves the other at its default. Lombok's @Data generates the
 * getters and setters that property binding and callers use.
 */
package top.tqx.demo_1.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * AI后端API配置
 * 统一管理所有AI接口路径
 */
@Component
@Data
@ConfigurationProperties(prefix = "ai.api")
public class AiApiConfig {

    /**
     * AI后端服务地址
     */
    private String host = "rag-service";

    /**
     * AI后端服务端口
     */
    private Integer port = 5001;

    /**
     * 聊天接口
     */
    private ChatConfig chat = new ChatConfig();

    /**
     * 工作流接口
     */
    private WorkflowConfig workflow = new WorkflowConfig();

    /**
     * 文档管理接口
     */
    private DocumentConfig document = new DocumentConfig();

    /**
     * 集合管理接口
     */
    private CollectionConfig collection = new CollectionConfig();

    /**
     * 同步接口
     */
    private SyncConfig sync = new SyncConfig();

    /**
     * 考试接口
     */
    private ExamConfig exam = new ExamConfig();

    /**
     * 反馈接口
     */
    private FeedbackConfig feedback = new FeedbackConfig();

    /**
     * FAQ接口
     */
    private FAQConfig faq = new FAQConfig();

    /**
     * 图片接口
     */
    private ImageConfig images = new ImageConfig();

    /**
     * 报告接口
     */
    private ReportConfig reports = new ReportConfig();

    /**
     * 知识库路由接口
     */
    private KBRouteConfig kbRoute = new KBRouteConfig();

    /**
     * 检索测试接口
     */
    private SearchConfig search = new SearchConfig();

    /**
     * 分块管理接口
     */
    private ChunkConfig chunk = new ChunkConfig();

    /**
     * 获取完整URL
     * @param path API路径
     * @return 完整URL
     */
    public String getFullUrl(String path) {
        String baseUrl = "http://" + host + ":" + port;
        // Only null and the zero-length string count as no path here, and both return the bare
        // base address. A string of spaces is not empty, so it goes on to the next step and is
        // appended after a slash.
        if (path == null || path.isEmpty()) {
            return baseUrl;
        }
        // Adds a leading slash only when the path lacks one, so paths configured with or without a
        // slash join the same way. For example, sync/status and /sync/status both become
        // /sync/status. A path that already starts with two slashes keeps both.
        String requestPath = path.startsWith("/") ? path : "/" + path;
        return baseUrl + requestPath;
    }

    /**
     * 聊天接口配置
     */
    @Data
    public static class ChatConfig {
        /**
         * 简单聊天接口
         */
        private String chat = "/chat";
        
        /**
         * RAG检索问答接口
         */
        private String rag = "/rag";
        
        /**
         * RAG流式返回接口
         */
        private String ragStream = "/rag";
        
        /**
         * 检索接口
         */
        private String search = "/search";
    }

    /**
     * 工作流接口配置
     */
    @Data
    public static class WorkflowConfig {
        /**
         * 工作流运行接口
         */
        private String run = "/v1/workflows/run";
        
        /**
         * 停止工作流接口
         */
        private String stop = "/v1/workflows/stop";
    }

    /**
     * 文档管理接口配置
     */
    @Data
    public static class DocumentConfig {
        /**
         * 上传文档
         */
        private String upload = "/documents/upload";
        
        /**
         * 批量上传文档
         */
        private String batchUpload = "/documents/batch-upload";
        
        /**
         * 列出所有文档
         */
        private String list = "/documents/list";
        
        /**
         * 删除文档
         */
        private String delete = "/documents";
        
        /**
         * 获取文档chunks
         */
        private String chunks = "/documents/{path}/chunks";
        
        /**
         * 获取文档预览
         */
        private String preview = "/documents/{path}/preview";
        
        /**
         * 标记文档为废弃
         */
        private String deprecate = "/collections/{name}/documents/{filename}/deprecate";
        
        /**
         * 恢复废弃文档
         */
        private String restore = "/collections/{name}/documents/{filename}/restore";
        
        /**
         * 获取文档版本历史
         */
        private String versions = "/collections/{name}/documents/{filename}/versions";
    }

    /**
     * 集合管理接口配置
     */
    @Data
    public static class CollectionConfig {
        /**
         * 列出所有集合
         */
        private String list = "/collections";
        
        /**
         * 创建集合
         */
        private String create = "/collections";
        
        /**
         * 更新集合
         */
        private String update = "/collections/{name}";
        
        /**
         * 删除集合
         */
        private String delete = "/collections/{name}";
        
        /**
         * 获取集合分块
         */
        private String chunks = "/collections/{name}/chunks";
    }

    /**
     * 同步接口配置
     */
    @Data
    public static class SyncConfig {
        /**
         * 触发同步
         */
        private String trigger = "/sync";
        
        /**
         * 获取同步状态
         */
        private String status = "/sync/status";
    }

    /**
     * 反馈接口配置
     */
    @Data
    public static class FeedbackConfig {
        /**
         * 提交反馈
         */
        private String submit = "/feedback";
        
        /**
         * 列出反馈
         */
        private String list = "/feedback/list";
        
        /**
         * 获取反馈统计
         */
        private String stats = "/feedback/stats";
        
        /**
         * 获取bad cases
         */
        private String badCases = "/feedback/bad-cases";
    }

    /**
     * FAQ接口配置
     */
    @Data
    public static class FAQConfig {
        /**
         * 获取FAQ列表
         */
        private String faq = "/faq";
        
        /**
         * 列出FAQ建议
         */
        private String suggestions = "/faq/suggestions";
        
        /**
         * 审核通过FAQ建议
         */
        private String approve = "/faq/suggestions/{id}/approve";
        
        /**
         * 审核拒绝FAQ建议
         */
        private String reject = "/faq/suggestions/{id}/reject";
    }

    /**
     * 图片接口配置
     */
    @Data
    public static class ImageConfig {
        /**
         * 列出图片
         */
        private String list = "/images/list";
        
        /**
         * 获取图片
         */
        private String image = "/images/{image_id}";
        
        /**
         * 获取图片信息
         */
        private String info = "/images/{image_id}/info";
        
        /**
         * 获取图片统计
         */
        private String stats = "/images/stats";
    }

    /**
     * 报告接口配置
     */
    @Data
    public static class ReportConfig {
        /**
         * 生成周报
         */
        private String weekly = "/reports/weekly";
        
        /**
         * 生成月报
         */
        private String monthly = "/reports/monthly";
    }

    /**
     * 知识库路由接口配置
     */
    @Data
    public static class KBRouteConfig {
        /**
         * 问题路由
         */
        private String route = "/kb/route";
    }

    /**
     * 检索测试接口配置
     */
    @Data
    public static class SearchConfig {
        /**
         * 检索测试
         */
        private String search = "/search";
    }

    /**
     * 考试接口配置
     */
    @Data
    public static class ExamConfig {
        /**
         * 生成考试
         */
        private String generate = "/exam/generate";
        
        /**
         * 智能生成考试
         */
        private String generateSmart = "/exam/generate-smart";
        
        /**
         * 评分考试
         */
        private String grade = "/exam/grade";
    }

    /**
     * 分块配置
     */
    @Data
    public static class ChunkConfig {
        /**
         * 创建分块
         */
        private String create = "/chunks";
        
        /**
         * 更新分块
         */
        private String update = "/chunks/{id}";
        
        /**
         * 删除分块
         */
        private String delete = "/chunks/{id}";
        
        /**
         * 获取文档分块列表
         */
        private String documentChunks = "/documents/{path}/chunks";
    }
}
