/*
 * Extends the Question CRUD with one query that returns stored exclude_stems values for a
 * document.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Select;

import top.tqx.demo_1.entity.Question;

public interface QuestionMapper extends BaseMapper<Question> {

    /**
     * 获取指定documentId下所有已排除的题目stem
     */
    @Select("SELECT exclude_stems AS stem FROM question WHERE document_id = #{documentId} AND exclude_stems IS NOT NULL AND is_deleted = 0")
    List<String> selectStemsByDocumentId(String documentId);
}
