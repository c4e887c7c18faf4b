package top.tqx.demo_1.service;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import top.tqx.demo_1.dto.RagRequest;

/**
 * AI聊天服务接口
 */
public interface AiChatService {

    /**
     * 调用RAG服务并流式转发响应
     *
     * @param ragRequest RAG请求对象
     * @param userId 用户ID
     * @param deptId 部门ID
     * @return SseEmitter
     */
    SseEmitter streamFromRagService(RagRequest ragRequest, Long userId, Long deptId) throws Exception;
}
