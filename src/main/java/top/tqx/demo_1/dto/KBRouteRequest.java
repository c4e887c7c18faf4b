/*
 * Body sent to the knowledge-base router: the question, optional candidate collections, and the
 * user's role and department as text. Null fields are left out of the JSON.
 */
package top.tqx.demo_1.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

/**
 * 知识库路由请求（发往 AI 服务 /kb/route），空字段不序列化
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class KBRouteRequest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 用户问题
     */
    @JsonProperty("query")
    private String query;

    /**
     * 候选知识库集合，为空表示全部
     */
    @JsonProperty("collections")
    private List<String> collections;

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
}
