package top.tqx.demo_1.service;

import java.util.List;

import top.tqx.demo_1.dto.RagRequest;
import top.tqx.demo_1.entity.ChatMessage;
import top.tqx.demo_1.entity.ChatReference;
import top.tqx.demo_1.entity.ChatSession;

/**
 * 聊天服务接口
 */
public interface ChatService {

    /**
     * 创建新会话
     */
    ChatSession createSession(Long userId, String sessionId);

    /**
     * 获取或创建会话
     */
    ChatSession getOrCreateSession(Long userId, String sessionId);

    /**
     * 更新会话摘要
     */
    ChatSession updateSessionSummary(Long sessionId, String summary);

    /**
     * 保存用户消息
     */
    ChatMessage saveUserMessage(Long sessionId, String content, String kbPaths);

    /**
     * 保存AI消息
     */
    ChatMessage saveAssistantMessage(Long sessionId, String content,
                                     String answer,
                                     String kbPaths, String messageType,
                                     Integer isFinished, Long durationMs,
                                     String images);

    /**
     * 保存引用记录
     */
    ChatReference saveReference(Long messageId, String chunkId,
                               String docPath, String docName,
                               Integer page, String excerpt, Double score);

    /**
     * 批量保存引用记录
     */
    List<ChatReference> saveReferences(Long messageId, List<ChatReference> references);

    /**
     * 获取用户会话列表
     */
    List<ChatSession> getUserSessions(Long userId);

    /**
     * 获取会话消息列表
     */
    List<ChatMessage> getSessionMessages(String sessionId);

    /**
     * 获取会话消息列表（直接返回 HistoryItem 格式）
     */
    List<RagRequest.HistoryItem> getSessionMessagesAsHistory(String sessionId);

    /**
     * 获取消息引用
     */
    List<ChatReference> getMessageReferences(Long messageId);

    /**
     * 获取会话引用
     */
    List<ChatReference> getSessionReferences(String sessionId);

    /**
     * 删除会话
     */
    boolean deleteSession(String sessionId, Long userId);

    /**
     * 删除多个会话
     */
    boolean deleteSessions(List<String> sessionIds, Long userId);
}
