/*
 * Stores and reads chat history in three linked tables: sessions, messages whose conversation id
 * is the numeric primary key of their session, and references keyed by message id. A session has
 * two identifiers: a string session id given to clients, and the numeric key that messages point
 * to. Methods that take the string id first load the session row, then query messages by its key,
 * and reference lookups go one step further through the message ids. When a reference is saved,
 * its collection and document name are looked up among collection files to fill in a file id.
 * Deleting a session removes references, then messages, then the session row inside one
 * transaction.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

import top.tqx.demo_1.dto.RagRequest;
import top.tqx.demo_1.entity.ChatMessage;
import top.tqx.demo_1.entity.ChatReference;
import top.tqx.demo_1.entity.ChatSession;
import top.tqx.demo_1.entity.CollectionFile;
import top.tqx.demo_1.mapper.ChatMessageMapper;
import top.tqx.demo_1.mapper.ChatReferenceMapper;
import top.tqx.demo_1.mapper.ChatSessionMapper;
import top.tqx.demo_1.mapper.CollectionFileMapper;
import top.tqx.demo_1.service.ChatService;

/**
 * 聊天服务实现类（历史对话管理服务）
 */
@Service
public class ChatServiceImpl implements ChatService {

    private static final Logger log = LoggerFactory.getLogger(ChatServiceImpl.class);

    @Autowired
    private ChatSessionMapper chatSessionMapper;

    @Autowired
    private ChatMessageMapper chatMessageMapper;

    @Autowired
    private ChatReferenceMapper chatReferenceMapper;

    @Autowired
    private CollectionFileMapper collectionFileMapper;

    /**
     * Inserts a new row; a null or empty session id is replaced by a generated one, and the
     * summary starts as an empty string rather than null.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public ChatSession createSession(Long userId, String sessionId) {
        ChatSession chatSession = new ChatSession();
        chatSession.setSessionId(sessionId != null && !sessionId.isEmpty() 
                ? sessionId : generateSessionId());
        chatSession.setUserId(userId);
        chatSession.setSummary("");
        chatSession.setCreateTime(LocalDateTime.now());
        
        chatSessionMapper.insert(chatSession);
        log.info("创建会话: sessionId={}, userId={}", chatSession.getSessionId(), userId);
        
        return chatSession;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ChatSession getOrCreateSession(Long userId, String sessionId) {
        // The lookup must match both the session id and the user. When no row matches, or the id
        // is null or empty, a new session is created through createSession, which keeps the
        // supplied id if it is non-empty.
        if (sessionId != null && !sessionId.isEmpty()) {
            LambdaQueryWrapper<ChatSession> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(ChatSession::getSessionId, sessionId)
                    .eq(ChatSession::getUserId, userId);
            ChatSession existingSession = chatSessionMapper.selectOne(queryWrapper);
            if (existingSession != null) {
                return existingSession;
            }
        }
        return createSession(userId, sessionId);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ChatSession updateSessionSummary(Long sessionId, String summary) {
        ChatSession session = chatSessionMapper.selectById(sessionId);
        if (session != null) {
            session.setSummary(summary);
            chatSessionMapper.updateById(session);
            log.info("更新会话摘要: sessionId={}, summary={}", sessionId, summary);
        }
        return session;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ChatMessage saveUserMessage(Long sessionId, String content, String kbPaths) {
        // User messages are always stored as finished text. Content must be non-null, because its
        // length is logged after the insert.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setConversationId(sessionId);
        chatMessage.setRole("user");
        chatMessage.setContent(content);
        chatMessage.setMessageType("text");
        chatMessage.setIsFinished(1);
        chatMessage.setKbPaths(kbPaths);
        chatMessage.setCreateTime(LocalDateTime.now());
        
        chatMessageMapper.insert(chatMessage);
        log.info("保存用户消息: messageId={}, sessionId={}, contentLength={}", 
                chatMessage.getId(), sessionId, content.length());
        
        return chatMessage;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ChatMessage saveAssistantMessage(Long sessionId, String content, String answer, 
            String kbPaths, String messageType, Integer isFinished, Long durationMs, String images) {
        // Both content and answer must be non-empty; otherwise nothing is inserted and null is
        // returned, so callers must handle a null message.
        if (content == null || content.isEmpty()) {
            log.warn("助手消息内容为空，跳过保存");
            return null;
        }
        if (answer == null || answer.isEmpty()) {
            log.warn("助手回答内容为空，跳过保存");
            return null;
        }

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setConversationId(sessionId);
        chatMessage.setRole("assistant");
        chatMessage.setContent(content);
        chatMessage.setAnswer(answer);
        chatMessage.setKbPaths(kbPaths);
        // A null messageType falls back to "text" and a null isFinished falls back to 1. The log
        // line below prints the raw arguments, not these defaults.
        chatMessage.setMessageType(messageType != null ? messageType : "text");
        chatMessage.setIsFinished(isFinished != null ? isFinished : 1);
        chatMessage.setDurationMs(durationMs);
        chatMessage.setImages(images);
        chatMessage.setCreateTime(LocalDateTime.now());
        
        chatMessageMapper.insert(chatMessage);
        log.info("保存助手消息: messageId={}, sessionId={}, type={}, finished={}, duration={}ms, images={}", 
                chatMessage.getId(), sessionId, messageType, isFinished, durationMs, 
                images != null ? "[" + images.length() + " chars]" : "null");
        
        return chatMessage;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ChatReference saveReference(Long messageId, String chunkId, String docPath, 
            String docName, Integer page, String excerpt, Double score) {
        ChatReference chatReference = new ChatReference();
        chatReference.setMessageId(messageId);
        chatReference.setChunkId(chunkId);
        
        // 通过 docPath 和 docName 查询 file_id
        String collection = extractCollectionFromDocPath(docPath);
        if (collection != null && docName != null && !docName.isEmpty()) {
            CollectionFile collectionFile = collectionFileMapper.findByCollectionAndDocName(collection, docName);
            if (collectionFile != null) {
                chatReference.setFileId(collectionFile.getId());
            }
        }
        
        chatReference.setDocName(docName);
        chatReference.setPage(page);
        chatReference.setExcerpt(excerpt);
        chatReference.setCreateTime(LocalDateTime.now());
        
        chatReferenceMapper.insert(chatReference);
        log.info("保存引用: referenceId={}, messageId={}, docName={}, fileId={}", 
                chatReference.getId(), messageId, docName, chatReference.getFileId());
        
        return chatReference;
    }

    /**
     * 从 docPath 中提取 collection 名称
     * @param docPath 文档路径，格式：collection/filename
     * @return collection 名称
     */
    private String extractCollectionFromDocPath(String docPath) {
        if (docPath == null || docPath.isEmpty()) {
            return null;
        }
        int index = docPath.indexOf("/");
        if (index > 0) {
            return docPath.substring(0, index);
        }
        return null;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public List<ChatReference> saveReferences(Long messageId, List<ChatReference> references) {
        List<ChatReference> savedRefs = new ArrayList<>();
        // The caller's objects are changed in place: each gets the message id, its own timestamp
        // and possibly a file id, and the same objects are returned. Unlike saveReference, the
        // collection is read directly from each reference instead of being parsed from a path.
        for (ChatReference ref : references) {
            ref.setMessageId(messageId);
            ref.setCreateTime(LocalDateTime.now());
            
            // 通过 collection 和 docName 查询 file_id
            String collection = ref.getCollection();
            String docName = ref.getDocName();
            if (collection != null && !collection.isEmpty() && docName != null && !docName.isEmpty()) {
                CollectionFile collectionFile = collectionFileMapper.findByCollectionAndDocName(collection, docName);
                if (collectionFile != null) {
                    ref.setFileId(collectionFile.getId());
                }
            }
            
            chatReferenceMapper.insert(ref);
            savedRefs.add(ref);
        }
        log.info("批量保存引用: messageId={}, count={}", messageId, savedRefs.size());
        return savedRefs;
    }

    @Override
    public List<ChatSession> getUserSessions(Long userId) {
        LambdaQueryWrapper<ChatSession> queryWrapper = new LambdaQueryWrapper<>();
        // Sessions are returned newest first, by creation time.
        queryWrapper.eq(ChatSession::getUserId, userId)
                .orderByDesc(ChatSession::getCreateTime);
        return chatSessionMapper.selectList(queryWrapper);
    }

    @Override
    public List<ChatMessage> getSessionMessages(String sessionId) {
        // 先查会话
        LambdaQueryWrapper<ChatSession> sessionQueryWrapper = new LambdaQueryWrapper<>();
        sessionQueryWrapper.eq(ChatSession::getSessionId, sessionId);
        ChatSession session = chatSessionMapper.selectOne(sessionQueryWrapper);
        
        if (session == null) {
            return new ArrayList<>();
        }

        // 再查消息
        LambdaQueryWrapper<ChatMessage> messageQueryWrapper = new LambdaQueryWrapper<>();
        // Messages come back oldest first, so the conversation reads in order.
        messageQueryWrapper.eq(ChatMessage::getConversationId, session.getId())
                .orderByAsc(ChatMessage::getCreateTime);
        return chatMessageMapper.selectList(messageQueryWrapper);
    }

    @Override
    public List<RagRequest.HistoryItem> getSessionMessagesAsHistory(String sessionId) {
        List<ChatMessage> messages = getSessionMessages(sessionId);
        List<RagRequest.HistoryItem> history = new ArrayList<>();
        
        // Only role and content are copied. The separate answer column of assistant messages is
        // not part of the history.
        for (ChatMessage message : messages) {
            RagRequest.HistoryItem item = new RagRequest.HistoryItem();
            item.setRole(message.getRole());
            item.setContent(message.getContent());
            history.add(item);
        }
        
        log.info("获取历史记录: sessionId={}, count={}", sessionId, history.size());
        return history;
    }

    @Override
    public List<ChatReference> getMessageReferences(Long messageId) {
        LambdaQueryWrapper<ChatReference> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(ChatReference::getMessageId, messageId);
        return chatReferenceMapper.selectList(queryWrapper);
    }

    @Override
    public List<ChatReference> getSessionReferences(String sessionId) {
        // 查会话获取会话主键
        LambdaQueryWrapper<ChatSession> sessionQueryWrapper = new LambdaQueryWrapper<>();
        sessionQueryWrapper.eq(ChatSession::getSessionId, sessionId);
        ChatSession session = chatSessionMapper.selectOne(sessionQueryWrapper);
        
        // Two early returns, for an unknown session and for a session with no messages, mean the
        // IN query below is never built from an empty id list.
        if (session == null) {
            return new ArrayList<>();
        }

        // 批量查询所有消息的引用
        LambdaQueryWrapper<ChatMessage> messageQueryWrapper = new LambdaQueryWrapper<>();
        messageQueryWrapper.eq(ChatMessage::getConversationId, session.getId());
        List<ChatMessage> messages = chatMessageMapper.selectList(messageQueryWrapper);
        
        if (messages.isEmpty()) {
            return new ArrayList<>();
        }

        List<Long> messageIds = new ArrayList<>();
        for (ChatMessage message : messages) {
            messageIds.add(message.getId());
        }

        LambdaQueryWrapper<ChatReference> refQueryWrapper = new LambdaQueryWrapper<>();
        refQueryWrapper.in(ChatReference::getMessageId, messageIds);
        return chatReferenceMapper.selectList(refQueryWrapper);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean deleteSession(String sessionId, Long userId) {
        try {
            // 1. 查询会话是否存在且属于当前用户
            LambdaQueryWrapper<ChatSession> sessionQueryWrapper = new LambdaQueryWrapper<>();
            // This wrapper matches both the session id and the user, so another user's session
            // counts as not found and returns false. The same wrapper is reused in step 5 to
            // delete the row.
            sessionQueryWrapper.eq(ChatSession::getSessionId, sessionId)
                    .eq(ChatSession::getUserId, userId);
            ChatSession session = chatSessionMapper.selectOne(sessionQueryWrapper);
            
            if (session == null) {
                log.warn("会话不存在或无权删除: sessionId={}, userId={}", sessionId, userId);
                return false;
            }

            // 2. 查询该会话下的所有消息
            LambdaQueryWrapper<ChatMessage> messageQueryWrapper = new LambdaQueryWrapper<>();
            messageQueryWrapper.eq(ChatMessage::getConversationId, session.getId());
            List<ChatMessage> messages = chatMessageMapper.selectList(messageQueryWrapper);

            // 3. 删除每条消息对应的引用
            List<Long> messageIds = new ArrayList<>();
            for (ChatMessage message : messages) {
                messageIds.add(message.getId());
            }
            
            if (!messageIds.isEmpty()) {
                LambdaQueryWrapper<ChatReference> refDeleteWrapper = new LambdaQueryWrapper<>();
                refDeleteWrapper.in(ChatReference::getMessageId, messageIds);
                chatReferenceMapper.delete(refDeleteWrapper);
            }

            // 4. 删除所有消息
            if (!messages.isEmpty()) {
                // messageQueryWrapper still filters by the session's numeric key, so this removes
                // exactly the messages loaded in step 2.
                chatMessageMapper.delete(messageQueryWrapper);
            }

            // 5. 删除会话
            chatSessionMapper.delete(sessionQueryWrapper);

            log.info("删除会话成功: sessionId={}, userId={}", sessionId, userId);
            return true;
        } catch (Exception e) {
            // A failure is logged and turned into a false return instead of an exception. The
            // transaction is then marked rollback-only, so the caller sees false and no partial
            // delete is committed.
            log.error("删除会话失败: sessionId={}, userId={}", sessionId, userId, e);
            // 回滚已删除的引用和消息，不留下部分删除
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return false;
        }
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean deleteSessions(List<String> sessionIds, Long userId) {
        try {
            boolean allDeleted = true;
            // Each id is tried in turn, and one failure does not stop the rest. The result is true
            // only if every call returned true, so an empty list returns true. A null list throws
            // inside the try and is reported as false. The logged count is the number of ids
            // requested, not the number deleted.
            for (String sessionId : sessionIds) {
                boolean success = deleteSession(sessionId, userId);
                if (!success) {
                    allDeleted = false;
                    log.warn("批量删除会话失败: sessionId={}", sessionId);
                }
            }
            log.info("批量删除会话完成: count={}, userId={}", sessionIds.size(), userId);
            return allDeleted;
        } catch (Exception e) {
            log.error("批量删除会话失败: userId={}", userId, e);
            return false;
        }
    }

    private String generateSessionId() {
        // The format is "sess_", the current epoch milliseconds, "_", and the first 8 hex
        // characters of a random UUID. The random part keeps ids distinct when two sessions are
        // created in the same millisecond.
        return "sess_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
    }
}
