/*
 * Request body for adding an FAQ, carrying the question, the answer and the names of the source
 * documents.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 创建 FAQ 请求
 */
@Data
public class FAQCreateRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 问题（必填）
     */
    @JsonProperty("question")
    private String question;

    /**
     * 答案（必填）
     */
    @JsonProperty("answer")
    private String answer;

    /**
     * 来源文档名列表，保存为逗号连接的字符串
     */
    @JsonProperty("source_documents")
    @JsonAlias("sourceDocuments")
    private List<String> sourceDocuments;
}
