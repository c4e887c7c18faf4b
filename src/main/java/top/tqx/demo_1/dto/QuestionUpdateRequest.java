/*
 * Holds the fields a client may send to change a stored question, read from a JSON body. Jackson
 * binds each snake_case key through its @JsonProperty, using the setters that Lombok's @Data
 * generates.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

@Data
public class QuestionUpdateRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * All fields are wrappers or references, so a key missing from the body leaves null, which
     * stays distinct from zero or an empty value.
     */
    @JsonProperty("question_type")
    private String questionType;
    
    @JsonProperty("difficulty")
    private Integer difficulty;
    
    /**
     * Content is a free-form key-value map, so no particular shape is enforced by this class.
     */
    @JsonProperty("content")
    private Map<String, Object> content;
    
    @JsonProperty("tags")
    private List<String> tags;
    
    @JsonProperty("score")
    private BigDecimal score;
    
    @JsonProperty("status")
    private String status;
    
    @JsonProperty("reviewer_comment")
    private String reviewerComment;
    
    @JsonProperty("document_id")
    private String documentId;
    
    @JsonProperty("document_name")
    private String documentName;
    
    @JsonProperty("knowledge_base_path")
    private String knowledgeBasePath;
    
    @JsonProperty("source_context")
    private String sourceContext;
    
    @JsonProperty("chunk_ids")
    private List<String> chunkIds;
    
    @JsonProperty("source_chunks_used")
    private Integer sourceChunksUsed;
    
    @JsonProperty("page_numbers")
    private List<Integer> pageNumbers;
}
