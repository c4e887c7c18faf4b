/*
 * Wraps HttpURLConnection to call an external RAG service over HTTP. POST requests send a JSON
 * body, built either from a Map or from a ready string, and GET requests return the body as text
 * or as raw bytes. Every request method applies a fixed 30-second connect timeout and a
 * caller-chosen read timeout. Any status other than 200 becomes an IOException carrying the error
 * body, and all failures reach the caller as IOException. A single ObjectMapper, held in a field,
 * backs the JSON helpers at the end of the class.
 */
package top.tqx.demo_1.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import top.tqx.demo_1.config.AiApiConfig;

/**
 * RAG服务
 */
@Service
public class RagService {

    private static final Logger log = LoggerFactory.getLogger(RagService.class);

    @Autowired
    private AiApiConfig aiApiConfig;

    /**
     * Shared by parseJson, createObjectNode and getObjectMapper, so any configuration change made
     * through getObjectMapper also changes how parseJson reads later responses.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();


    /**
     * 发送JSON POST请求到RAG服务
     * 
     * @param url API地址
     * @param requestBody 请求体（Map对象，将序列化为JSON）
     * @param timeoutMs 超时时间（毫秒）
     * @return 响应JSON字符串
     * @throws IOException 请求失败时抛出异常
     */
    public String postJsonRequest(String url, Map<String, Object> requestBody, int timeoutMs) throws IOException {
        try {
            // 将Map对象转换为JSON字符串
            ObjectMapper mapper = new ObjectMapper();
            // A null map serializes to the JSON literal null, which is then posted as the body
            // rather than rejected.
            String jsonBody = mapper.writeValueAsString(requestBody);
            return doPostJsonRequest(url, jsonBody, timeoutMs);
        } catch (Exception e) {
            throw new IOException("序列化请求体失败: " + e.getMessage(), e);
        }
    }

    /**
     * 发送JSON POST请求到RAG服务（重载方法，支持字符串）
     * 
     * @param url API地址
     * @param jsonBody JSON请求体字符串
     * @param timeoutMs 超时时间（毫秒）
     * @return 响应JSON字符串
     * @throws IOException 请求失败时抛出异常
     */
    public String postJsonRequest(String url, String jsonBody, int timeoutMs) throws IOException {
        // The string is sent byte for byte as UTF-8 without any check that it is valid JSON.
        return doPostJsonRequest(url, jsonBody, timeoutMs);
    }

    /**
     * 执行JSON POST请求
     * 
     * @param url API地址
     * @param jsonBody JSON请求体字符串
     * @param timeoutMs 超时时间（毫秒）
     * @return 响应JSON字符串
     * @throws IOException 请求失败时抛出异常
     */
    private String doPostJsonRequest(String url, String jsonBody, int timeoutMs) throws IOException {
        try {
            // A malformed URL throws here and is caught by the generic handler below, so it
            // surfaces as the "调用RAG服务失败" message.
            URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            
            connection.setRequestProperty("Content-Type", "application/json");
            // Only the read timeout follows timeoutMs. For example, timeoutMs = 60000 allows up to
            // 30 s to connect and then up to 60 s for each blocking read, not 60 s for the whole
            // response; a value of 0 makes reads wait indefinitely.
            connection.setConnectTimeout(30000); // 连接超时30秒
            connection.setReadTimeout(timeoutMs);

            // Method, headers and timeouts must all be set before this call, because a connected
            // HttpURLConnection rejects further request settings.
            connection.connect();

            // 发送请求体
            try (OutputStream os = connection.getOutputStream()) {
                // The Content-Type header names no charset, so the receiving service must assume
                // UTF-8 to decode non-ASCII text such as Chinese.
                byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // Reading the status completes the request and blocks until the response headers
            // arrive, subject to the read timeout.
            int responseCode = connection.getResponseCode();
            log.info("RAG服务响应状态码: {}", responseCode);
            
            // Only exactly 200 counts as success, so a 201 or 204 reply is also thrown as an
            // error.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // 读取错误响应内容
                StringBuilder errorResponse = new StringBuilder();
                // getErrorStream can return null when the server sent no error body; the resulting
                // exception is caught below, logged as a warning, and the thrown message then
                // carries only the status code.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        errorResponse.append(line);
                    }
                } catch (Exception e) {
                    log.warn("读取RAG服务错误响应失败: {}", e.getMessage());
                }
                
                String errorMsg = "RAG服务返回错误状态码: " + responseCode;
                if (errorResponse.length() > 0) {
                    errorMsg += ", 错误信息: " + errorResponse.toString();
                    log.error("RAG服务错误响应内容: {}", errorResponse.toString());
                }
                // This IOException is itself caught by the generic handler at the end, so the
                // caller receives it wrapped once more, e.g. "调用RAG服务失败: RAG服务返回错误状态码: 500, 错误信息:
                // ...".
                throw new IOException(errorMsg);
            }

            // 读取响应内容
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so a multi-line body comes back joined
                    // into one line. JSON still parses, but text that depends on newlines loses
                    // them.
                    response.append(line);
                }
            }

            connection.disconnect();
            
            // 返回原始响应字符串
            return response.toString();
            
        } catch (SocketTimeoutException e) {
            // Connect and read timeouts both arrive here. These specific handlers must precede the
            // catch-all, or their clearer messages would never be used.
            throw new IOException("请求超时: " + e.getMessage(), e);
        } catch (UnknownHostException e) {
            throw new IOException("无法连接RAG服务，请检查服务地址: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IOException("调用RAG服务失败: " + e.getMessage(), e);
        }
    }


    /**
     * 发送GET请求到RAG服务
     * 
     * @param url API地址
     * @param timeoutMs 超时时间（毫秒）
     * @return 响应字符串
     * @throws IOException 请求失败时抛出异常
     */
    public String getRequest(String url, int timeoutMs) throws IOException {
        // Mirrors doPostJsonRequest without a request body, including the 200-only rule,
        // error-body capture and the same exception wrapping.
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(30000); // 连接超时30秒
            connection.setReadTimeout(timeoutMs);

            connection.connect();

            int responseCode = connection.getResponseCode();
            log.info("RAG服务响应状态码: {}", responseCode);
            
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // 读取错误响应内容
                StringBuilder errorResponse = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        errorResponse.append(line);
                    }
                } catch (Exception e) {
                    log.warn("读取RAG服务错误响应失败: {}", e.getMessage());
                }
                
                String errorMsg = "RAG服务返回错误状态码: " + responseCode;
                if (errorResponse.length() > 0) {
                    errorMsg += ", 错误信息: " + errorResponse.toString();
                    log.error("RAG服务错误响应内容: {}", errorResponse.toString());
                }
                throw new IOException(errorMsg);
            }

            // 读取响应内容
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }

            connection.disconnect();
            
            return response.toString();
            
        } catch (SocketTimeoutException e) {
            throw new IOException("请求超时: " + e.getMessage(), e);
        } catch (UnknownHostException e) {
            throw new IOException("无法连接RAG服务，请检查服务地址: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IOException("调用RAG服务失败: " + e.getMessage(), e);
        }
    }

    /**
     * 发送GET请求到RAG服务，返回原始响应字符串
     * 
     * @param url API地址
     * @param timeoutMs 超时时间（毫秒）
     * @return 响应字符串
     * @throws IOException 请求失败时抛出异常
     */
    public String getJsonRequest(String url, int timeoutMs) throws IOException {
        // Only delegates to getRequest; the text is not parsed, and callers use parseJson when
        // they need a tree.
        return getRequest(url, timeoutMs);
    }

    /**
     * 发送GET请求到RAG服务，返回二进制数据（用于获取图片等文件）
     * 
     * @param url API地址
     * @param timeoutMs 超时时间（毫秒）
     * @return 响应字节数组
     * @throws IOException 请求失败时抛出异常
     */
    public byte[] getBinaryRequest(String url, int timeoutMs) throws IOException {
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(30000); // 连接超时30秒
            connection.setReadTimeout(timeoutMs);

            connection.connect();

            int responseCode = connection.getResponseCode();
            log.info("RAG服务响应状态码: {}", responseCode);
            
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // 读取错误响应内容
                StringBuilder errorResponse = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        errorResponse.append(line);
                    }
                } catch (Exception e) {
                    log.warn("读取RAG服务错误响应失败: {}", e.getMessage());
                }
                
                String errorMsg = "RAG服务返回错误状态码: " + responseCode;
                if (errorResponse.length() > 0) {
                    errorMsg += ", 错误信息: " + errorResponse.toString();
                    log.error("RAG服务错误响应内容: {}", errorResponse.toString());
                }
                throw new IOException(errorMsg);
            }

            // 读取二进制响应内容
            try (InputStream is = connection.getInputStream()) {
                // Reading raw bytes instead of lines keeps binary content such as images intact,
                // since line reading would drop or corrupt bytes.
                return is.readAllBytes();
            }
            
        } catch (SocketTimeoutException e) {
            throw new IOException("请求超时: " + e.getMessage(), e);
        } catch (UnknownHostException e) {
            throw new IOException("无法连接RAG服务，请检查服务地址: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IOException("调用RAG服务失败: " + e.getMessage(), e);
        }
    }

    /**
     * 将JSON字符串解析为JsonNode
     * 
     * @param json JSON字符串
     * @return 解析后的JsonNode
     * @throws IOException 解析失败时抛出异常
     */
    public JsonNode parseJson(String json) throws IOException {
        // Malformed JSON raises Jackson's JsonProcessingException, which is an IOException
        // subtype, so callers need only the declared exception.
        return objectMapper.readTree(json);
    }

    /**
     * 创建空的ObjectNode
     * 
     * @return ObjectNode实例
     */
    public ObjectNode createObjectNode() {
        return objectMapper.createObjectNode();
    }

    /**
     * 获取ObjectMapper实例（用于字符串响应的转换）
     * 
     * @return ObjectMapper实例
     */
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
