/*
 * Holds the audience and timing for publishing an exam: departments, users, excluded users, and
 * publish and deadline times.
 */
package top.tqx.demo_1.dto;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString.
 */
@Data
public class ExamPublishRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // 部门ID
    private Long deptId;

    // 部门ID列表
    private List<Long> deptIds;

    // 用户ID列表
    private List<Long> userIds;

    // 排除用户ID列表
    private List<Long> excludeUserIds;

    // 发布时间
    private LocalDateTime publishTime;

    // 截止时间
    private LocalDateTime deadline;
}
