/*
 * Provides one read-only endpoint, GET /log/page, which returns a page of operation logs filtered
 * by an optional username and operation type. It passes the parameters straight to LogService and
 * wraps the page it returns in a successful Result.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.service.LogService;
import top.tqx.demo_1.vo.OperationLogVO;

/**
 * 日志管理控制器
 */
@Tag(name = "日志管理", description = "操作日志的查询")
@RestController
@RequestMapping("/log")
public class LogController {

    /**
     * The only dependency; all filtering and paging happen inside the service.
     */
    @Autowired
    private LogService logService;

    /**
     * 分页查询日志
     */
    @Operation(summary = "分页查询日志", description = "根据条件分页查询操作日志")
    @GetMapping("/page")
    public Result<PageResult<OperationLogVO>> pageLogs(
            @Parameter(description = "页码", example = "1") @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "每页大小", example = "10") @RequestParam(defaultValue = "10") Integer pageSize,
            @Parameter(description = "用户名") @RequestParam(required = false) String username,
            @Parameter(description = "操作类型") @RequestParam(required = false) String operationType) {
        // Omitted filters arrive as null, and paging defaults to page 1 with size 10. There is no
        // try/catch here, unlike the other controllers, so any exception goes to Spring's error
        // handling instead of becoming a Result.
        PageResult<OperationLogVO> result = logService.pageLogs(pageNum, pageSize, username, operationType);
        return Result.success(result);
    }


}
