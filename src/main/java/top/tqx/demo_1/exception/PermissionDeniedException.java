/*
 * Unchecked exception that carries only a message about missing permission.
 */
package top.tqx.demo_1.exception;

/**
 * 权限不足异常，由 GlobalExceptionHandler 转为 403
 */
public class PermissionDeniedException extends RuntimeException {

    public PermissionDeniedException(String message) {
        super(message);
    }
}
