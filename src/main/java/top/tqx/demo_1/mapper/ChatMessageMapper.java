/*
 * Adds one lookup to the inherited CRUD for ChatMessage. It returns the newest assistant row in a
 * conversation whose content matches the given text exactly, or null when there is none.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import top.tqx.demo_1.entity.ChatMessage;

@Mapper
public interface ChatMessageMapper extends BaseMapper<ChatMessage> {

    /**
     * 根据content内容查找会话中最新的一条匹配的assistant消息
     */
    @Select("SELECT * FROM context_message WHERE conversation_id = #{sessionId} AND role = 'assistant' AND content = #{content} ORDER BY create_time DESC LIMIT 1")
    ChatMessage findAssistantMessageByContent(@Param("sessionId") Long sessionId, @Param("content") String content);
}
