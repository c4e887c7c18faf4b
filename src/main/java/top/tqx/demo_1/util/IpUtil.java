/*
 * Resolves the client IP by trying proxy headers in a fixed order, then falling back to the
 * socket's remote address.
 */
package top.tqx.demo_1.util;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 客户端 IP 工具类
 */
public class IpUtil {

    private static final String[] PROXY_HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

    /**
     * 获取客户端 IP，经过代理时取第一个转发地址
     */
    public static String getIpAddress(HttpServletRequest request) {
        for (String header : PROXY_HEADERS) {
            String ip = request.getHeader(header);
            if (ip != null && !ip.isBlank() && !"unknown".equalsIgnoreCase(ip)) {
                // A forwarded chain "a, b, c" yields "a", the leftmost entry.
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }
}
