package top.tqx.demo_1.service;

/**
 * 考试锁服务接口
 * 用于处理并发访问控制
 */
public interface ExamLockService {

    /**
     * 尝试获取试卷锁
     *
     * @param paperId 试卷ID
     * @param userId  用户ID
     * @param lockToken 锁令牌
     * @return true-获取锁成功，false-已被锁定
     */
    boolean tryAcquireLock(String paperId, Long userId, String lockToken);

    /**
     * 释放试卷锁
     *
     * @param paperId 试卷ID
     * @param userId  用户ID
     */
    void releaseLock(String paperId, Long userId);

    /**
     * 检查试卷是否被锁定
     *
     * @param paperId 试卷ID
     * @param userId  用户ID
     * @return true-被锁定，false-未锁定
     */
    boolean isLocked(String paperId, Long userId);
}
