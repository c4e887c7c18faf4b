/*
 * Wraps every response as a code, message and data triple; the static factories build a fresh
 * instance each time, with code 200 for success and 500 or a given code for errors.
 */
package top.tqx.demo_1.common;

import lombok.Data;

/**
 * 统一响应结果
 */
@Data
public class Result<T> {

    /** 状态码，200 表示成功 */
    private Integer code;

    /** 提示信息 */
    private String message;

    /** 响应数据 */
    private T data;

    /**
     * Success with the default message and null data.
     */
    public static <T> Result<T> success() {
        return success("操作成功", null);
    }

    public static <T> Result<T> success(T data) {
        return success("操作成功", data);
    }

    /**
     * 只带提示信息的成功结果
     */
    public static Result<Void> success(String message) {
        // A call with one String argument resolves to this overload, not success(T), because it is
        // more specific; the string becomes the message and data stays null.
        return success(message, null);
    }

    public static <T> Result<T> success(String message, T data) {
        Result<T> result = new Result<>();
        result.setCode(200);
        result.setMessage(message);
        result.setData(data);
        return result;
    }

    /**
     * Defaults the code to 500 and leaves data null.
     */
    public static <T> Result<T> error(String message) {
        return error(500, message);
    }

    public static <T> Result<T> error(int code, String message) {
        return error(code, message, null);
    }

    public static <T> Result<T> error(int code, String message, T data) {
        Result<T> result = new Result<>();
        result.setCode(code);
        result.setMessage(message);
        result.setData(data);
        return result;
    }
}
