/*
 * Inherits MyBatis-Plus generic CRUD for KnowledgeBasePath rows.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import top.tqx.demo_1.entity.KnowledgeBasePath;

public interface KnowledgeBasePathMapper extends BaseMapper<KnowledgeBasePath> {
}
