package top.tqx.demo_1.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * SSE Emitter 管理器
 * 用于管理用户与 SSEEmitter 的映射关系，支持中断功能
 */
@Component
public class SseEmitterManager {

    private static final Logger log = LoggerFactory.getLogger(SseEmitterManager.class);

    /**
     * 存储 sessionId to SSEEmitter 的映射
     */
    private final Map<String, SseEmitter> activeEmitters = new ConcurrentHashMap<>();

    /**
     * 注册 SSEEmitter
     * 
     * @param sessionId SSE sessionId
     * @param emitter SSEEmitter 实例
     */
    public void register(String sessionId, SseEmitter emitter) {
        if (sessionId == null || emitter == null) {
            return;
        }
        // 如果已存在，先移除旧的
        unregister(sessionId);
        activeEmitters.put(sessionId, emitter);
        log.info("📝 SSEEmitter registered: sessionId={}, activeCount={}", sessionId, activeEmitters.size());
    }

    /**
     * 注销 SSEEmitter
     * 
     * @param sessionId SSE sessionId
     */
    public void unregister(String sessionId) {
        if (sessionId == null) {
            return;
        }
        SseEmitter removed = activeEmitters.remove(sessionId);
        if (removed != null) {
            log.info("📝 SSEEmitter unregistered: sessionId={}, activeCount={}", sessionId, activeEmitters.size());
        }
    }

    /**
     * 中断 SSEEmitter
     * 
     * @param sessionId SSE sessionId
     * @return 是否成功中断
     */
    public boolean stop(String sessionId) {
        if (sessionId == null) {
            return false;
        }

        // The emitter is looked up, not removed, so it stays registered until the stop event has
        // been attempted.
        SseEmitter emitter = activeEmitters.get(sessionId);
        if (emitter == null) {
            log.warn("⚠️ SSEEmitter not found for stop: sessionId={}", sessionId);
            return false;
        }

        // The stop event is sent before complete(), because nothing can be sent after completion.
        // The client receives the event first.
        try {
            // 发送停止事件
            emitter.send(SseEmitter.event()
                    .name("stop")
                    .data("{\"type\":\"stopped\",\"message\":\"用户主动中断\"}"));

            // 完成 emitter
            emitter.complete();

            // 从映射中移除
            activeEmitters.remove(sessionId);

            log.info("✅ SSEEmitter stopped: sessionId={}", sessionId);
            return true;
        } catch (Exception e) {
            log.error("❌ Failed to stop SSEEmitter: sessionId={}, error={}", sessionId, e.getMessage());
            // 即使发送失败，也移除记录
            activeEmitters.remove(sessionId);
            return false;
        }
    }

    /**
     * 获取 SSEEmitter
     * 
     * @param sessionId SSE sessionId
     * @return SSEEmitter 实例，如果不存在返回 null
     */
    public SseEmitter get(String sessionId) {
        // A null sessionId yields null rather than reaching the map, which does not accept null
        // keys.
        return sessionId != null ? activeEmitters.get(sessionId) : null;
    }

    /**
     * 检查 sessionId 是否存在
     * 
     * @param sessionId SSE sessionId
     * @return 是否存在
     */
    public boolean isActive(String sessionId) {
        return sessionId != null && activeEmitters.containsKey(sessionId);
    }

    /**
     * 获取活跃连接数
     * 
     * @return 活跃连接数
     */
    public int getActiveCount() {
        return activeEmitters.size();
    }
}
