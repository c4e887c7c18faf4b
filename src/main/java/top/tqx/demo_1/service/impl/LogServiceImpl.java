/*
 * Writes operation log rows and reads them back as view objects with the acting user's name filled
 * in. Paging normalizes its arguments, can narrow to users whose names contain a text and to one
 * action, and sorts newest first. User and file queries go straight to mapper methods. Every read
 * passes through convertToVOList, which resolves user names with one batch query instead of one
 * per row.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.entity.OperationLog;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.mapper.OperationLogMapper;
import top.tqx.demo_1.mapper.UserMapper;
import top.tqx.demo_1.service.LogService;
import top.tqx.demo_1.vo.OperationLogVO;

/**
 * 日志服务实现类
 */
@Service
public class LogServiceImpl implements LogService {

    /** 文件相关日志的目标类型 */
    private static final String TARGET_TYPE_FILE = "FILE";

    @Autowired
    private OperationLogMapper operationLogMapper;

    @Autowired
    private UserMapper userMapper;

    @Override
    public void recordLog(Long userId, String action, String content) {
        OperationLog operationLog = new OperationLog();
        operationLog.setUserId(userId);
        operationLog.setAction(action);
        operationLog.setContent(content);
        // The timestamp is taken here, not supplied by the caller.
        operationLog.setCreateTime(LocalDateTime.now());
        operationLogMapper.insert(operationLog);
    }

    /**
     * LogController 按位置传入 (pageNum, pageSize, username, operationType)，
     * 因此第三个参数按用户名模糊匹配，第四个参数按操作类型（action）精确匹配。
     */
    @Override
    public PageResult<OperationLogVO> pageLogs(Integer page, Integer size, String username, String operationType) {
        // Null or values below 1 fall back to page 1 and size 10; page 0 with size null gives
        // current 1 and pageSize 10.
        long current = (page == null || page < 1) ? 1L : page;
        long pageSize = (size == null || size < 1) ? 10L : size;

        LambdaQueryWrapper<OperationLog> wrapper = new LambdaQueryWrapper<>();
        if (StringUtils.hasText(username)) {
            List<Long> userIds = userMapper.selectList(new LambdaQueryWrapper<User>().like(User::getUsername, username))
                    .stream().map(User::getId).collect(Collectors.toList());
            // If no user matches, no log can match, so an empty page with total 0 is returned
            // without querying the logs.
            if (userIds.isEmpty()) {
                return PageResult.of(Collections.emptyList(), 0L, pageSize, current);
            }
            wrapper.in(OperationLog::getUserId, userIds);
        }
        if (StringUtils.hasText(operationType)) {
            wrapper.eq(OperationLog::getAction, operationType);
        }
        // Id breaks ties between rows with the same creation time, keeping page boundaries stable.
        wrapper.orderByDesc(OperationLog::getCreateTime).orderByDesc(OperationLog::getId);

        Page<OperationLog> logPage = operationLogMapper.selectPage(new Page<>(current, pageSize), wrapper);
        // Size and current are read back from the page object rather than taken from the
        // normalized inputs.
        return PageResult.of(convertToVOList(logPage.getRecords()), logPage.getTotal(),
                logPage.getSize(), logPage.getCurrent());
    }

    @Override
    public List<OperationLogVO> getUserLogs(Long userId) {
        return convertToVOList(operationLogMapper.selectByUserId(userId));
    }

    @Override
    public List<OperationLogVO> getFileLogs(Long fileId) {
        return convertToVOList(operationLogMapper.selectByTargetId(fileId, TARGET_TYPE_FILE));
    }

    /**
     * 转换为VO，并批量填充用户名
     */
    private List<OperationLogVO> convertToVOList(List<OperationLog> logs) {
        if (logs == null || logs.isEmpty()) {
            return Collections.emptyList();
        }
        Set<Long> userIds = new HashSet<>();
        for (OperationLog operationLog : logs) {
            // Logs without a user id are left out of the lookup and end up with a null username.
            if (operationLog.getUserId() != null) {
                userIds.add(operationLog.getUserId());
            }
        }
        Map<Long, String> usernames = loadUsernames(userIds);

        return logs.stream().map(operationLog -> {
            OperationLogVO vo = new OperationLogVO();
            BeanUtils.copyProperties(operationLog, vo);
            // A user id missing from the map, such as one whose user row is gone, gives a null
            // username.
            vo.setUsername(usernames.get(operationLog.getUserId()));
            return vo;
        }).collect(Collectors.toList());
    }

    private Map<Long, String> loadUsernames(Collection<Long> userIds) {
        if (userIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Collectors.toMap rejects null values, so users without a username are filtered out
        // first; the merge function keeps the first entry if an id repeats.
        return userMapper.selectBatchIds(userIds).stream()
                .filter(user -> user.getUsername() != null)
                .collect(Collectors.toMap(User::getId, User::getUsername, (a, b) -> a));
    }
}
