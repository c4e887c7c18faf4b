package top.tqx.demo_1.service;

import java.util.List;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.vo.OperationLogVO;

/**
 * 日志服务接口
 */
public interface LogService {
    
    /**
     * 记录日志
     */
    void recordLog(Long userId, String action, String content);
    
    /**
     * 分页查询日志
     */
    PageResult<OperationLogVO> pageLogs(Integer page, Integer size, String username, String operationType);
    
    /**
     * 根据用户ID查询日志
     */
    List<OperationLogVO> getUserLogs(Long userId);
    
    /**
     * 根据文件ID查询日志
     */
    List<OperationLogVO> getFileLogs(Long fileId);
}
