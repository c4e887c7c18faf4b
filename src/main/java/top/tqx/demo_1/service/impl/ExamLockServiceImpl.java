/*
 * Holds a per-user, per-paper exam lock in Redis. The stored value is the owning session id, and
 * the key expires after two hours. tryAcquireLock lets the holding session re-enter and renew the
 * lock and refuses any other session. releaseLock and isLocked work on the same key without
 * looking at the session.
 */
package top.tqx.demo_1.service.impl;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

import top.tqx.demo_1.service.ExamLockService;

@Service
public class ExamLockServiceImpl implements ExamLockService {
  private static final Logger log = LoggerFactory.getLogger(ExamLockServiceImpl.class);
  
  @Autowired
  private StringRedisTemplate redisTemplate;
  
  /**
   * The paper id fills the first slot and the user id the second, so paper p1 and user 42 give
   * "exam:lock:p1:42".
   */
  private static final String EXAM_LOCK_KEY = "exam:lock:%s:%s";
  
  /**
   * Lock expiry, in hours.
   */
  private static final long LOCK_EXPIRE_HOURS = 2L;
  
  @Override
  public boolean tryAcquireLock(String paperId, Long userId, String sessionId) {
    String lockKey = String.format(EXAM_LOCK_KEY, paperId, userId);
    String existingSession = this.redisTemplate.opsForValue().get(lockKey);
    // A lock held by a different session is refused at once, and nothing is written.
    if (existingSession != null && !existingSession.equals(sessionId)) {
      log.warn("用户 {} 尝试获取试卷 {} 的锁失败，已有会话 {} 在进行中", userId, paperId, existingSession);
      return false;
    } 
    // setIfAbsent handles the race where two sessions both saw no lock. The loser renews only when
    // the lock now holds its own session; otherwise it is refused like any other session.
    Boolean success = this.redisTemplate.opsForValue().setIfAbsent(lockKey, sessionId, Duration.ofHours(LOCK_EXPIRE_HOURS));
    boolean result = Boolean.TRUE.equals(success);
    if (result) {
      log.info("用户 {} 成功获取试卷 {} 的锁，会话ID: {}", userId, paperId, sessionId);
    } else if (!sessionId.equals(this.redisTemplate.opsForValue().get(lockKey))) {
      log.warn("用户 {} 尝试获取试卷 {} 的锁失败，已有会话在进行中", userId, paperId);
      return false;
    } else {
      // The same session already holds the lock: refresh its expiry
      this.redisTemplate.opsForValue().set(lockKey, sessionId, Duration.ofHours(LOCK_EXPIRE_HOURS));
      log.info("用户 {} 续期试卷 {} 的锁，会话ID: {}", userId, paperId, sessionId);
    } 
    return true;
  }
  
  @Override
  public void releaseLock(String paperId, Long userId) {
    String lockKey = String.format(EXAM_LOCK_KEY, paperId, userId);
    // The key is deleted whichever session holds it; the result is false only when the key was
    // already gone or had expired.
    Boolean deleted = this.redisTemplate.delete(lockKey);
    if (Boolean.TRUE.equals(deleted)) {
      log.info("用户 {} 释放试卷 {} 的锁成功", userId, paperId);
    } else {
      log.debug("用户 {} 释放试卷 {} 的锁，锁已不存在", userId, paperId);
    } 
  }
  
  @Override
  public boolean isLocked(String paperId, Long userId) {
    String lockKey = String.format(EXAM_LOCK_KEY, paperId, userId);
    // hasKey can return null, and Boolean.TRUE.equals turns that into false.
    return Boolean.TRUE.equals(this.redisTemplate.hasKey(lockKey));
  }
}
