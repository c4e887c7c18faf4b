/*
 * The router's reply: it echoes the query and user details, and names the collections picked for
 * retrieval plus the detected intent. Unknown keys are ignored, and both snake_case and camelCase
 * keys parse.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 知识库路由响应（AI 服务 /kb/route 返回）
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KBRouteResponse implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 用户问题
     */
    @JsonProperty("query")
    private String query;

    /**
     * 用户角色
     */
    @JsonProperty("user_role")
    @JsonAlias("userRole")
    private String userRole;

    /**
     * 用户所属部门
     */
    @JsonProperty("user_department")
    @JsonAlias("userDepartment")
    private String userDepartment;

    /**
     * 路由选中的知识库集合
     */
    @JsonProperty("target_collections")
    @JsonAlias("targetCollections")
    private List<String> targetCollections;

    /**
     * 问题意图，如 knowledge_query / general_chat
     */
    @JsonProperty("intent")
    private String intent;
}
