/*
 * Jackson binds the snake_case JSON body of a question-generation request to this class, and
 * Lombok @Data supplies the accessors. questionTypes and collection are typed as Object so either
 * a list or a map, or a single string or an array, can bind without a custom deserializer. The
 * nested Question type accepts two shapes: a nested content object, or flat stem, answer,
 * explanation and options fields. Its getContent folds both shapes into one QuestionContent, and
 * getQuestionType does the same for the two type keys. SourceTrace and SourceInfo carry where a
 * question's material came from.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 题目生成请求
 */
@Data
@Schema(description = "题目生成请求")
public class ExamGenerateRequest implements Serializable {
    
    /**
     * A fixed version id keeps Java serialization of this class stable when Lombok regenerates
     * members. The nested types use the same scheme.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * 请求ID，用于幂等性
     */
    @JsonProperty("request_id")
    @Schema(description = "请求ID，用于幂等性")
    private String requestId;
    
    /**
     * 题目数量
     */
    @JsonProperty("question_count")
    @Schema(description = "题目数量")
    private Integer questionCount;
    
    /**
     * 题型及数量配置（不提供则使用智能生成模式，AI自动判断题型和数量）
     * 支持 List<String> 或 Map<String, Integer>
     */
    @JsonProperty("question_types")
    @Schema(description = "题型及数量配置（不提供则使用智能生成模式，AI自动判断题型和数量），支持 List<String> 或 Map<String, Integer>")
    private Object questionTypes;
    
    /**
     * 难度等级(1-5)，默认3
     */
    @JsonProperty("difficulty")
    @Schema(description = "难度等级（1-5），默认3")
    private Integer difficulty;
    
    /**
     * 向量库名称
     */
    @JsonProperty("collection_name")
    @Schema(description = "向量库名称")
    private String collectionName;
    
    /**
     * 向量库，支持单个字符串或字符串数组
     */
    @JsonProperty("collection")
    @Schema(description = "向量库，支持单个字符串或字符串数组")
    private Object collection;
    
    /**
     * 文件路径（file_id 和 file_path 二选一）
     */
    @JsonProperty("file_path")
    @Schema(description = "文件路径（file_id 和 file_path 二选一）")
    private String filePath;
    
    /**
     * 文件ID（file_id 和 file_path 二选一，推荐使用）
     */
    @JsonProperty("file_id")
    @Schema(description = "文件ID（file_id 和 file_path 二选一，推荐使用）")
    private Long fileId;
    
    /**
     * 标签列表
     */
    @JsonProperty("tags")
    @Schema(description = "标签列表")
    private List<String> tags;
    
    /**
     * 自定义题型分数配置
     * key: 题型
     * value: 每道题的分数
     * 仅在指定题型模式下有效
     */
    @JsonProperty("question_scores")
    @Schema(description = "自定义题型分数配置，仅在指定题型模式下有效")
    private Map<String, BigDecimal> questionScores;
    
    /**
     * 已有题目的题干列表，用于去重
     */
    @JsonProperty("exclude_stems")
    @Schema(description = "已有题目的题干列表，用于去重，最多100条")
    private List<String> excludeStems;
    
    /**
     * 题目内部类
     */
    @Data
    public static class Question implements Serializable {
        private static final long serialVersionUID = 1L;
        
        /**
         * 题型
         */
        @JsonProperty("question_type")
        private String questionType;
        
        /**
         * 题型（备用字段）
         */
        @JsonProperty("type")
        private String type;
        
        /**
         * 难度（1-5）
         */
        @JsonProperty("difficulty")
        private Integer difficulty;
        
        /**
         * 内容（包含 stem、data、answer、explanation、referenced_chunk_ids）
         */
        @JsonProperty("content")
        private QuestionContent content;
        
        /**
         * 来源追踪
         */
        @JsonProperty("source_trace")
        private SourceTrace sourceTrace;
        
        // 兼容字段：直接在 Question 中的字段
        @JsonProperty("stem")
        private String stem;
        
        /**
         * Declared as Object, so any JSON shape binds here: string, number, array or object.
         * Together with the stem, explanation and options fields, it is read only through
         * getContent's fallback path.
         */
        @JsonProperty("answer")
        private Object answer;
        
        @JsonProperty("explanation")
        private String explanation;
        
        /**
         * Kept as raw Object. getContent stores it under the "options" key of the fallback
         * content's data map.
         */
        @JsonProperty("options")
        private Object options;
        
        /**
         * 题目分数
         */
        @JsonProperty("score")
        private BigDecimal score;
        
        /**
         * 获取题型，优先使用 question_type，如果为空则使用 type
         */
        public String getQuestionType() {
            // An empty or null question_type falls through to type, even when type is null. For
            // example, question_type "" with type "single" gives "single", and both null gives
            // null.
            return questionType != null && !questionType.isEmpty() ? questionType : type;
        }
        
        /**
         * 获取内容，如果 content 为空或没有题干，从直接字段构建
         */
        public QuestionContent getContent() {
            // The nested content counts only if its stem is non-empty. A content object that has
            // an answer but an empty stem is dropped entirely in favour of the flat fields.
            if (content != null && content.getStem() != null && !content.getStem().isEmpty()) {
                return content;
            }
            // 兼容：从直接字段构建 QuestionContent
            QuestionContent newContent = new QuestionContent();
            // A new object is built on every call and is never stored. Changes made to the
            // returned fallback do not reach this Question, and the content field keeps its
            // original value. The stem may still be null here, so callers cannot assume a
            // non-empty stem.
            newContent.setStem(stem);
            newContent.setAnswer(answer);
            newContent.setExplanation(explanation);
            // With no options, data stays null rather than becoming an empty map.
            if (options != null) {
                // 将 options 转换为 data.options 格式
                newContent.setData(Collections.singletonMap("options", options));
            }
            return newContent;
        }
    }
    
    /**
     * 题目内容
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QuestionContent implements Serializable {
        /**
         * Unknown JSON keys inside content are ignored here. Question, SourceTrace and SourceInfo
         * have no such annotation, so unknown keys there follow the ObjectMapper's own
         * configuration.
         */
        private static final long serialVersionUID = 1L;
        
        /**
         * 题干
         */
        @JsonProperty("stem")
        private String stem;
        
        /**
         * 题目数据（包含options等）
         */
        @JsonProperty("data")
        private Map<String, Object> data;
        
        /**
         * 答案
         */
        @JsonProperty("answer")
        private Object answer;
        
        /**
         * 解析
         */
        @JsonProperty("explanation")
        private String explanation;
        
        /**
         * 引用的chunk ID列表
         */
        @JsonProperty("referenced_chunk_ids")
        private List<String> referencedChunkIds;
    }
    
    /**
     * 来源追踪
     */
    @Data
    public static class SourceTrace implements Serializable {
        /**
         * chunksCount is stored separately from chunkIds, and nothing here keeps the count equal
         * to the list size.
         */
        private static final long serialVersionUID = 1L;
        
        /**
         * 文档名称
         */
        @JsonProperty("document_name")
        private String documentName;
        
        /**
         * chunk ID列表
         */
        @JsonProperty("chunk_ids")
        private List<String> chunkIds;
        
        /**
         * chunk数量
         */
        @JsonProperty("chunks_count")
        private Integer chunksCount;
        
        /**
         * 页码列表
         */
        @JsonProperty("page_numbers")
        private List<Integer> pageNumbers;
        
        /**
         * 来源信息列表
         */
        @JsonProperty("sources")
        private List<SourceInfo> sources;
    }
    
    /**
     * 来源信息
     */
    @Data
    public static class SourceInfo implements Serializable {
        /**
         * Element type of SourceTrace.sources. No field is validated here, so any of them may be
         * null after binding.
         */
        private static final long serialVersionUID = 1L;
        
        /**
         * chunk ID
         */
        @JsonProperty("chunk_id")
        private String chunkId;
        
        /**
         * 页码
         */
        @JsonProperty("page")
        private Integer page;
        
        /**
         * 章节
         */
        @JsonProperty("section")
        private String section;
        
        /**
         * 片段摘要
         */
        @JsonProperty("snippet")
        private String snippet;
    }
}
