/*
 * Turns exceptions thrown out of controllers into HTTP responses. Each handler logs the exception,
 * and most of them return a Result body with a code and a Chinese message. The async-timeout,
 * unusable-async-request and IO handlers return only a status, with no body. Spring picks the
 * handler whose declared type is the nearest superclass of the thrown exception, so the specific
 * handlers win and the RuntimeException and Exception handlers take what is left. Several handlers
 * choose the user message by searching the exception text for fixed, case-sensitive substrings,
 * and the first match wins.
 */
package top.tqx.demo_1.handler;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.nio.file.AccessDeniedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.exception.PermissionDeniedException;

/**
 * 全局异常处理器
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Status 410 is set and nothing is written back, so the timeout only leaves a warn log line.
     */
    @ExceptionHandler(AsyncRequestTimeoutException.class)
    @ResponseStatus(HttpStatus.GONE)
    public void handleAsyncRequestTimeoutException(AsyncRequestTimeoutException e) {
        log.warn("SSE连接超时，已自动断开: {}", e.getMessage());
    }

    @ExceptionHandler(AsyncRequestNotUsableException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public void handleAsyncRequestNotUsableException(AsyncRequestNotUsableException e) {
        // A message containing "Connection reset" means the client went away, which is logged at
        // debug only. A null message goes to the warn branch.
        if (e.getMessage() != null && e.getMessage().contains("Connection reset")) {
            log.debug("客户端提前断开连接: Connection reset by peer");
        } else {
            log.warn("异步请求不可用: {}", e.getMessage());
        }
    }

    /**
     * Catches IOException subtypes that have no nearer handler here. JsonProcessingException and
     * the java.nio.file AccessDeniedException both extend IOException, so they go to their own
     * handlers instead.
     */
    @ExceptionHandler(IOException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public void handleIOException(IOException e) {
        if (e.getMessage() != null && e.getMessage().contains("Connection reset")) {
            log.debug("客户端提前断开连接: Connection reset by peer");
        } else {
            log.warn("IO异常: {}", e.getMessage());
        }
    }

    /**
     * The HTTP status and the Result code are both 403 and the body text is fixed, so the
     * exception's own message is only logged. Rejections thrown by PermissionInterceptor are
     * answered here.
     */
    @ExceptionHandler(PermissionDeniedException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public Result<Void> handlePermissionDeniedException(PermissionDeniedException e) {
        log.warn("权限拒绝: {}", e.getMessage());
        return Result.error(403, "无权限访问");
    }

    @ExceptionHandler(AccessDeniedException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public Result<Void> handleAccessDeniedException(AccessDeniedException e) {
        log.warn("访问拒绝: {}", e.getMessage());
        return Result.error(403, "访问被拒绝");
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<Void> handleValidationException(MethodArgumentNotValidException e) {
        // Only the first field error is reported, as field, colon, default message. For example, a
        // field name with "must not be blank" gives "name: must not be blank". With no field
        // errors, the fixed fallback text is used.
        String message = e.getBindingResult().getFieldErrors().stream()
                .map(error -> error.getField() + ": " + error.getDefaultMessage())
                .findFirst()
                .orElse("参数验证失败");
        log.warn("参数验证失败: {}", message);
        return Result.error(400, message);
    }

    @ExceptionHandler(BindException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<Void> handleBindException(BindException e) {
        String message = e.getBindingResult().getFieldErrors().stream()
                .map(error -> error.getField() + ": " + error.getDefaultMessage())
                .findFirst()
                .orElse("参数绑定失败");
        log.warn("参数绑定失败: {}", message);
        return Result.error(400, message);
    }

    @ExceptionHandler(DataIntegrityViolationException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<Void> handleDataIntegrityViolation(DataIntegrityViolationException e) {
        // getMostSpecificCause returns the deepest cause, or the exception itself when there is
        // none, so the text matched below is the innermost message.
        String causeMsg = e.getMostSpecificCause().getMessage();
        log.error("数据完整性违规: {}", causeMsg);

        String userMsg = "数据格式不符合要求";
        // Checks run in order and the first hit wins. For example, "Data too long for column"
        // yields 输入内容过长, while a null or unmatched message keeps the generic text.
        if (causeMsg != null) {
            if (causeMsg.contains("Out of range")) {
                userMsg = "数值超出允许范围";
            } else if (causeMsg.contains("Data too long")) {
                userMsg = "输入内容过长";
            } else if (causeMsg.contains("not null")) {
                userMsg = "必填字段不能为空";
            }
        }

        return Result.error(400, userMsg);
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<Void> handleHttpMessageNotReadable(HttpMessageNotReadableException e) {
        log.error("请求体解析失败: {}", e.getMessage());
        String msg = "请求数据格式错误";
        // "JSON" is tested before "content", so a message containing both words gets the JSON
        // message.
        if (e.getMessage() != null) {
            if (e.getMessage().contains("JSON")) {
                msg = "JSON格式不正确";
            } else if (e.getMessage().contains("content")) {
                msg = "题目内容格式不正确";
            }
        }
        return Result.error(400, msg);
    }

    @ExceptionHandler(JsonProcessingException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public Result<Void> handleJsonProcessing(JsonProcessingException e) {
        log.error("JSON序列化失败: {}", e.getOriginalMessage(), e);
        // The parser's original message is passed to the client inside the body text.
        return Result.error(400, "数据处理格式错误: " + e.getOriginalMessage());
    }

    @ExceptionHandler(RuntimeException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public Result<Void> handleRuntimeException(RuntimeException e) {
        log.error("运行时异常: type={}, message={}", e.getClass().getSimpleName(), e.getMessage(), e);
        String msg = e.getMessage() != null ? e.getMessage() : "未知错误";
        // The HTTP status is always 500 from the annotation, while the Result code may be 500, 403
        // or 400 depending on the first substring matched. Matching is case-sensitive. For
        // example, "Out of range value" returns code 400 with 数值超出允许范围.
        if (msg.contains("SQL") || msg.contains("connection")) {
            return Result.error(500, "数据库操作失败");
        }
        if (msg.contains("Access Denied")) {
            return Result.error(403, "无权限访问");
        }
        if (msg.contains("Out of range")) {
            return Result.error(400, "数值超出允许范围");
        }
        if (msg.contains("Data too long")) {
            return Result.error(400, "输入内容过长");
        }
        // Unmatched messages are echoed back, and a null message becomes "操作失败: 未知错误".
        return Result.error(500, "操作失败: " + msg);
    }

    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public Result<Void> handleException(Exception e) {
        log.error("系统异常: type={}, message={}", e.getClass().getSimpleName(), e.getMessage(), e);

        // 权限相关异常
        if (e.getCause() != null) {
            String causeMsg = e.getCause().getMessage();
            if (causeMsg != null && causeMsg.contains("Access Denied")) {
                return Result.error(403, "无权限访问");
            }
        }

        return Result.error(500, "系统异常");
    }
}
