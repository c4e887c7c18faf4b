/*
 * Relays a question to a retrieval-augmented answer service over HTTP and streams its events to
 * the browser as server-sent events. It then stores the answer, its citations and its images.
 * streamFromRagService returns an SseEmitter at once and does the work on the chatTaskExecutor
 * pool. It posts the question and history, forwards each parsed stream event, and collects answer
 * text, citations and image IDs in single-element arrays the lambda can update. When the stream
 * ends it downloads images, saves the message and references, and sends a finish event it builds
 * itself. parseCitationToReference and fetchPreviewFromRagService supply the reference data.
 */
package top.tqx.demo_1.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import top.tqx.demo_1.config.AiApiConfig;
import top.tqx.demo_1.dto.RagRequest;
import top.tqx.demo_1.dto.ReferenceResponse;
import top.tqx.demo_1.entity.ChatMessage;
import top.tqx.demo_1.entity.ChatReference;
import top.tqx.demo_1.entity.ChatSession;
import top.tqx.demo_1.entity.Image;
import top.tqx.demo_1.service.AiChatService;
import top.tqx.demo_1.service.ChatService;
import top.tqx.demo_1.service.ImageService;
import top.tqx.demo_1.service.SseEmitterManager;

/**
 * Spring service whose only public entry point is streamFromRagService; all per-request state
 * lives in locals of that method, so the fields below are shared collaborators and concurrent
 * requests never share collected answers, citations or images.
 */
@Service
public class AiChatServiceImpl implements AiChatService {

    /**
     * One logger for the whole flow; most stages log at info, while raw stream lines and per-image
     * field details log at debug.
     */
    private static final Logger log = LoggerFactory.getLogger(AiChatServiceImpl.class);

    /**
     * Supplies full URLs through getFullUrl, joining the configured base with the chat stream path
     * and with the document preview path.
     */
    @Autowired
    private AiApiConfig aiApiConfig;

    /**
     * Persists sessions, assistant messages, references and the session summary;
     * getOrCreateSession runs before the upstream request, so a session row can exist even when
     * the stream later fails.
     */
    @Autowired
    private ChatService chatService;
    
    /**
     * Holds emitters keyed by the client session ID; entries are added at the start of
     * streamFromRagService and removed by the emitter's completion, timeout and error callbacks.
     */
    @Autowired
    private SseEmitterManager sseEmitterManager;

    /**
     * Downloads and stores images, either by ID alone or with a metadata map; a null result is
     * only logged here and never stops the message from being saved.
     */
    @Autowired
    private ImageService imageService;

    /**
     * Used only for the preview lookup; the streaming call itself goes through HttpURLConnection
     * and reads the body line by line as it arrives.
     */
    @Autowired
    private RestTemplate restTemplate;

    /**
     * Runs the body of each streaming task through runAsync, so the request thread returns the
     * emitter without waiting for the upstream service.
     */
    @Autowired
    @Qualifier("chatTaskExecutor")
    private Executor chatTaskExecutor;

    /**
     * One mapper serves every concurrent task; Jackson's ObjectMapper can be shared across threads
     * once configured, and this one is never reconfigured after construction.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * A null sessionId is accepted: no emitter is registered, no session_id goes upstream, and
     * getOrCreateSession receives that null to choose the session. Events reach the returned
     * emitter only from the executor thread.
     */
    @Override
    public SseEmitter streamFromRagService(RagRequest request, Long userId, Long deptId) throws Exception {
        // 为每个连接创建一个独立的SseEmitter实例，超时时间设置为5分钟
        SseEmitter emitter = new SseEmitter(300000L);
        // The same string keys the emitter registry, the upstream session_id field and the
        // session_id of the final finish event.
        String sessionId = request.getSessionId();
        
        // 注册会话对应的emitter
        if (sessionId != null) {
            // Registering before the task is submitted means the emitter can be found by session
            // as soon as this method returns.
            sseEmitterManager.register(sessionId, emitter);
            
            // 监听连接关闭事件，自动注销/取消连接
            emitter.onCompletion(() -> {
                sseEmitterManager.unregister(sessionId);
            });
            emitter.onTimeout(() -> {
                sseEmitterManager.unregister(sessionId);
            });
            emitter.onError(e -> {
                sseEmitterManager.unregister(sessionId);
            });
        }

        // Single-element arrays give the lambda a final reference whose content it can replace; a
        // plain local must be effectively final and could not be assigned inside the lambda.
        final Long[] chatSessionId = {null};
        final ChatSession[] chatSession = {null};
        final ChatMessage[] savedAssistantMessage = {null};
        // Generic arrays cannot be created with a type argument, hence the raw List array; only
        // index 0 is ever read or written.
        final List<ChatReference>[] referenceList = new List[]{null};

        // 异步执行流式调用
        CompletableFuture.runAsync(() -> {
            // 用于跟踪emitter状态，避免在连接已关闭时发送数据
            final boolean[] emitterActive = {true};
            
            // emitterActive starts true and turns false only when a failed send reports a
            // disconnect phrase; the error path, the finish event and the complete call all check
            // it before using the emitter.
            try {
                // Full stream URL built from the configured base and chat path; it is logged with
                // user, message, collections and session to trace each call.
                String ragStreamUrl = aiApiConfig.getFullUrl(aiApiConfig.getChat().getRagStream());
                log.info("开始调用RAG服务: url={}, userId={}, message={}, collections={}, sessionId={}",
                        ragStreamUrl, userId, request.getMessage(), request.getCollections(), sessionId);

                // 1. 获取或创建会话
                chatSession[0] = chatService.getOrCreateSession(userId, sessionId);
                // The database ID of the session, not the client's sessionId string, is what
                // saveAssistantMessage later receives.
                chatSessionId[0] = chatSession[0].getId();

                // 2. 序列化知识库路径信息
                String kbPathsJson = objectMapper.writeValueAsString(request.getCollections());

                // 3. 构建请求体，确保包含 chat_history
                ObjectNode requestBody = objectMapper.createObjectNode();
                // Built as a tree so the optional session_id and id fields are left out entirely
                // when absent rather than sent as null.
                requestBody.put("message", request.getMessage());
                requestBody.set("collections", objectMapper.valueToTree(request.getCollections()));
                
                // 确保 chat_history 总是存在，即使为空
                List<RagRequest.HistoryItem> history = request.getHistory();
                if (history == null) {
                    history = new ArrayList<>();
                }
                // With no history the field is written as an empty JSON array, never as null.
                requestBody.set("chat_history", objectMapper.valueToTree(history));
                
                if (sessionId != null) {
                    requestBody.put("session_id", sessionId);
                }
                // 如果提供了 id，传递给 AI 服务
                if (request.getId() != null) {
                    requestBody.put("id", request.getId());
                }

                // 收集完整的AI回答内容
                StringBuilder fullAnswer = new StringBuilder();
                // finalFullAnswer holds the answer of a result or finish event and fullAnswer the
                // joined chunk text. Example: chunks "Hel" and "lo" plus a finish event with no
                // answer give "Hello"; a finish answer of "Hi" wins over any chunks.
                String[] finalFullAnswer = {""};
                // referenceList and citationList receive the same ChatReference objects at the
                // same step in the same order, so a preview set later on one reference shows in
                // both lists.
                referenceList[0] = new ArrayList<>();
                List<ChatReference>[] citationList = new List[]{new ArrayList<>()};  // 存储citations
                // imageIds keeps insertion order; imageMetadataList holds one map per image whose
                // fields were read, each with an "id" key that is also present in imageIds.
                List<String>[] imageIds = new List[]{new ArrayList<>()};
                List<Map<String, Object>>[] imageMetadataList = new List[]{new ArrayList<>()};  // 存储完整的图片元数据
                // Lives for the whole stream, so a citation repeated in a second result or finish
                // event is added only once.
                Set<String>[] processedChunkIds = new Set[]{new HashSet<>()};  // 用于去重：记录已处理的chunk_id
                // Taken before connecting; the duration computed after the read loop covers
                // connect, request and stream reading, not the image and database work that
                // follows.
                long startTime = System.currentTimeMillis();

                log.info("开始流式调用RAG服务...");
                
                // 使用HttpURLConnection处理流式响应
                java.net.HttpURLConnection connection = null;
                try {
                    // The URL string comes from configuration; a malformed one throws here and
                    // lands in the catch below, which reports a service error to the client.
                    java.net.URL url = new java.net.URL(ragStreamUrl);
                    connection = (java.net.HttpURLConnection) url.openConnection();
                    // setDoOutput(true) is required before getOutputStream may be used, and
                    // setUseCaches(false) keeps the POST from being served by a URL cache.
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setConnectTimeout(30000);  // 连接超时30秒
                    connection.setReadTimeout(300000);   // 读取超时5分钟
                    
                    // 发送请求体
                    connection.connect();
                    // Writing after connect sends the JSON body; try-with-resources closes the
                    // stream so the request is complete before the status is read.
                    try (java.io.OutputStream os = connection.getOutputStream()) {
                        // UTF-8 bytes of the JSON text; the written length counts bytes, so a
                        // 10-character Chinese message takes 30 bytes in the body.
                        byte[] input = requestBody.toString().getBytes(StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);
                    }

                    // getResponseCode blocks until the status line arrives, bounded by the
                    // five-minute read timeout; a timeout throws SocketTimeoutException, which the
                    // catch below maps to its own message.
                    int responseCode = connection.getResponseCode();
                    log.info("RAG服务响应状态码: {}", responseCode);

                    // Only status 200 is read. Any other status is thrown to the catch below, which
                    // sends an error event to the client and saves nothing.
                    if (responseCode == 200) {
                        // 读取流式响应
                        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                                new java.io.InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                            String line;
                            // Reads until the server closes the stream or a "[DONE]" data line
                            // arrives; each readLine waits at most the read timeout, so a pause
                            // longer than five minutes ends the stream with a timeout.
                            while ((line = reader.readLine()) != null) {
                    log.debug("📥 收到RAG原始数据: {}", line);

                                // SSE格式: data: {...}
                                if (line.trim().isEmpty()) {
                                    continue;
                                }
                                
                                // Only lines starting with exactly "data: ", including the space,
                                // are handled; "event:" lines, comment lines and "data:" with no
                                // space are skipped without forwarding.
                                if (line.startsWith("data: ")) {
                                    // Example: the line data: {"type":"chunk","content":"A"}
                                    // yields the JSON object after the six-character prefix, with
                                    // surrounding whitespace trimmed.
                                    String jsonData = line.substring(6).trim();

                                    // 检查是否是结束标记
                                    if (jsonData.equals("[DONE]")) {
                                        log.info("RAG服务流式响应结束");
                                        break;
                                    }

                                    try {
                                        // A line that is not valid JSON throws here and goes to
                                        // the catch below, which logs it and moves on to the next
                                        // line.
                                        JsonNode jsonNode = objectMapper.readTree(jsonData);

                                        // RAG接口返回的事件类型：
                                        // - start: 开始处理
                                        // - connected: 连接成功
                                        // - thinking: AI思考过程
                                        // - searching: 搜索知识库
                                        // - sources: 检索来源
                                        // - chunk: 流式内容
                                        // - result/finish: 最终结果（包含answer、sources、citations、images）
                                        // - image/images: 图片信息
                                        // - error: 错误信息
                                        String type = jsonNode.has("type") ? jsonNode.get("type").asText() : "";

                                        // 创建事件构建器
                                        SseEmitter.SseEventBuilder event = SseEmitter.event().data(jsonNode);

                                        // 根据RAG返回的事件类型提取相关信息并记录日志
                                        switch (type) {
                                            // The switch only logs and collects; it never alters
                                            // the event, which is forwarded unchanged afterwards.
                                            // A missing type gives the empty string and falls into
                                            // default.
                                            case "start":
                                                log.info("开始处理: {}", jsonNode.has("message") ? jsonNode.get("message").asText() : "");
                                                break;

                                case "connected":
                                    log.info("RAG连接成功: {}", jsonNode.has("message") ? jsonNode.get("message").asText() : "");
                                    break;

                                case "thinking":
                                    // AI思考过程
                                    log.debug("RAG思考中: step={}, content={}",
                                        jsonNode.has("step") ? jsonNode.get("step").asText() : "",
                                        jsonNode.has("content") ? jsonNode.get("content").asText() : "");
                                    break;

                                case "searching":
                                    // 搜索知识库
                                    log.debug("RAG检索知识库: step={}, collection={}",
                                        jsonNode.has("step") ? jsonNode.get("step").asText() : "",
                                        jsonNode.has("collection") ? jsonNode.get("collection").asText() : "");
                                    // 不在searching阶段创建引用
                                    // 引用信息取自finish事件的citations
                                    break;

                                case "sources":
                                    // 检索来源信息（仅用于日志记录，不保存到reference表）
                                    // 引用信息取自finish事件的citations
                                    if (jsonNode.has("sources")) {
                                        // The logged count is 0 when sources is present but not an
                                        // array.
                                        JsonNode sourcesNode = jsonNode.get("sources");
                                        log.info("收到检索来源信息: count={}（仅日志，不写入引用表）",
                                            sourcesNode.isArray() ? sourcesNode.size() : 0);
                                    }
                                    break;

                                // result and finish share one branch; if both arrive, a later
                                // answer replaces finalFullAnswer[0], while citations and images
                                // accumulate across both events.
                                case "result":
                                case "finish":
                                    // RAG返回最终结果（result和finish统一处理）
                                    log.info("RAG返回最终结果: type={}", type);

                                    // 检查finish事件是否包含answer字段
                                    String answerFromFinish = "";
                                    // An answer present but empty still sets finalFullAnswer to
                                    // "", which then gives way to the chunk text after the stream.
                                    if (jsonNode.has("answer")) {
                                        answerFromFinish = jsonNode.get("answer").asText();
                                        finalFullAnswer[0] = answerFromFinish;
                                        log.info("提取到finish事件的answer: length={}", answerFromFinish.length());
                                    }

                                    // 检查finish事件是否包含sources字段（仅用于日志，不写入引用表）
                                    if (jsonNode.has("sources")) {
                                        JsonNode sourcesNode = jsonNode.get("sources");
                                        log.info("finish事件包含sources: count={}（仅日志，不写入引用表）",
                                            sourcesNode.isArray() ? sourcesNode.size() : 0);
                                        // 不保存sources，只使用citations（从finish事件的citations字段中获取）
                                    }

                                    // 检查finish事件是否包含citations字段（引用列表）
                                    if (jsonNode.has("citations")) {
                                        JsonNode citationsNode = jsonNode.get("citations");
                                        if (citationsNode.isArray()) {
                                            for (JsonNode citationItem : citationsNode) {
                                                // Every citation is parsed before the dedup check; a
                                                // parsed object whose key was already seen is simply
                                                // dropped.
                                                ChatReference ref = parseCitationToReference(citationItem);
                                                // 去重：基于chunkId
                                                String chunkId = ref.getChunkId();
                                                // Fallback key example: docName "a.pdf", page 3 and
                                                // sectionChunkId 2 give "a.pdf_3_2"; null fields
                                                // print as "null", as in "a.pdf_null_null".
                                                if (chunkId == null || chunkId.isEmpty()) {
                                                    // 如果chunkId为空，使用docName+page+sectionChunkId作为唯一标识
                                                    chunkId = ref.getDocName() + "_" + ref.getPage() + "_" + ref.getSectionChunkId();
                                                }
                                                // The first citation with a given key is kept, with
                                                // its own preview, score and bbox; later ones
                                                // sharing the key are dropped.
                                                if (!processedChunkIds[0].contains(chunkId)) {
                                                    processedChunkIds[0].add(chunkId);
                                                    citationList[0].add(ref);
                                                    referenceList[0].add(ref);  // 同时添加到referenceList以便后续保存
                                                }
                                            }
                                            // Logs the raw array size, which still counts
                                            // duplicates that were skipped.
                                            log.info("从finish事件提取citations: count={}", citationsNode.size());
                                        }
                                    }


                                    // 检查finish事件是否包含images字段（结构化图片信息）
                                    // 支持两种字段名：id 和 image_id
                                    if (jsonNode.has("images")) {
                                        JsonNode imagesNode = jsonNode.get("images");
                                        log.info("[{}] [图片提取] 开始 - 检测到images数组, size={}",
                                            java.time.LocalDateTime.now(),
                                            imagesNode.isArray() ? imagesNode.size() : "not array");
                                        if (imagesNode.isArray()) {
                                            // Each entry ends as processed or skipped, so the two
                                            // counts sum to the array size unless an exception
                                            // aborts the event.
                                            int processedCount = 0;
                                            int skippedCount = 0;
                                            for (JsonNode imageNode : imagesNode) {
                                                // 兼容处理：RAG服务可能使用 id 或 image_id 字段
                                                String imageId = null;
                                                // "id" takes precedence over "image_id" when both
                                                // exist; asText turns a numeric ID such as 7 into
                                                // "7".
                                                if (imageNode.has("id")) {
                                                    imageId = imageNode.get("id").asText();
                                                } else if (imageNode.has("image_id")) {
                                                    imageId = imageNode.get("image_id").asText();
                                                }

                                                // Only an entry carrying neither field is skipped
                                                // here.
                                                if (imageId == null) {
                                                    log.warn("[{}] [图片提取] 跳过 - 图片ID为空", java.time.LocalDateTime.now());
                                                    skippedCount++;
                                                    continue;
                                                }

                                                // Image IDs from the images array are deduplicated
                                                // here, as they are in the single "image" event and
                                                // the "images" event.
                                                if (imageIds[0].contains(imageId)) {
                                                    log.debug("[{}] [图片提取] 跳过 - 图片ID已存在, imageId={}", java.time.LocalDateTime.now(), imageId);
                                                    skippedCount++;
                                                    continue;
                                                }

                                                // 收集图片ID
                                                imageIds[0].add(imageId);
                                                log.info("[{}] [图片提取] 处理 - 提取图片ID: {}", java.time.LocalDateTime.now(), imageId);

                                                // 使用完整的images数组信息，包含所有元数据
                                                Map<String, Object> imageMetadata = new HashMap<>();
                                                // Every metadata map gets "id" and "url"; the
                                                // remaining keys appear only when the entry supplied
                                                // them.
                                                imageMetadata.put("id", imageId);

                                                // source: source字段
                                                if (imageNode.has("source")) {
                                                    imageMetadata.put("source", imageNode.get("source").asText());
                                                    log.debug("[{}] [图片提取] 设置source={}", java.time.LocalDateTime.now(), imageMetadata.get("source"));
                                                } else {
                                                    log.warn("[{}] [图片提取] 警告 - 缺少source字段, imageId={}", java.time.LocalDateTime.now(), imageId);
                                                }

                                                // page: page字段
                                                if (imageNode.has("page")) {
                                                    // asInt reads numeric text too and falls back to 0
                                                    // for text it cannot parse.
                                                    imageMetadata.put("page", imageNode.get("page").asInt());
                                                    log.debug("[{}] [图片提取] 设置page={}", java.time.LocalDateTime.now(), imageMetadata.get("page"));
                                                } else {
                                                    log.warn("[{}] [图片提取] 警告 - 缺少page字段, imageId={}", java.time.LocalDateTime.now(), imageId);
                                                }

                                                // description: 优先caption字段，其次description字段
                                                if (imageNode.has("caption")) {
                                                    // caption wins over description when both exist;
                                                    // either one is stored under the single key
                                                    // "description".
                                                    imageMetadata.put("description", imageNode.get("caption").asText());
                                                } else if (imageNode.has("description")) {
                                                    imageMetadata.put("description", imageNode.get("description").asText());
                                                }
                                                if (imageMetadata.containsKey("description")) {
                                                    String desc = (String) imageMetadata.get("description");
                                                    // The log shows at most the first 50 characters
                                                    // followed by "...".
                                                    log.debug("[{}] [图片提取] 设置description(前50字符)={}", java.time.LocalDateTime.now(),
                                                        desc.length() > 50 ? desc.substring(0, 50) + "..." : desc);
                                                }

                                                // full_description: 完整描述（如果存在）
                                                if (imageNode.has("full_description")) {
                                                    imageMetadata.put("full_description", imageNode.get("full_description").asText());
                                                    log.debug("[{}] [图片提取] 设置full_description长度={}", java.time.LocalDateTime.now(),
                                                        imageMetadata.get("full_description").toString().length());
                                                }

                                                // type: type字段
                                                if (imageNode.has("type")) {
                                                    imageMetadata.put("type", imageNode.get("type").asText());
                                                    log.debug("[{}] [图片提取] 设置type={}", java.time.LocalDateTime.now(), imageMetadata.get("type"));
                                                } else {
                                                    log.warn("[{}] [图片提取] 警告 - 缺少type字段, imageId={}", java.time.LocalDateTime.now(), imageId);
                                                }

                                                // score: score字段（如果存在）
                                                if (imageNode.has("score")) {
                                                    // Stored as a double; the finish event later writes
                                                    // it back only when it is a Number.
                                                    imageMetadata.put("score", imageNode.get("score").asDouble());
                                                    log.debug("[{}] [图片提取] 设置score={}", java.time.LocalDateTime.now(), imageMetadata.get("score"));
                                                }

                                                // url: url字段（前端访问地址）
                                                if (imageNode.has("url")) {
                                                    // Without a url field the local image path is used,
                                                    // so ID "img1" gives "/api/image/img1/data".
                                                    imageMetadata.put("url", imageNode.get("url").asText());
                                                } else {
                                                    // 如果没有url字段，使用默认路径
                                                    imageMetadata.put("url", "/api/image/" + imageId + "/data");
                                                }
                                                log.debug("[{}] [图片提取] 设置url={}", java.time.LocalDateTime.now(), imageMetadata.get("url"));

                                                // Only entries reaching this line add metadata;
                                                // skipped ones add neither ID nor map.
                                                imageMetadataList[0].add(imageMetadata);
                                                processedCount++;
                                                log.info("[{}] [图片提取] 完成 - 图片元数据已添加, imageId={}, metadataKeys={}",
                                                    java.time.LocalDateTime.now(), imageId, imageMetadata.keySet());
                                            }
                                            log.info("[{}] [图片提取] 结束 - 处理完成, 总数={}, 已处理={}, 跳过={}",
                                                java.time.LocalDateTime.now(), imagesNode.size(), processedCount, skippedCount);
                                        }
                                    }
                                    break;

                                // Chunk text is appended in arrival order and is used only when no
                                // final answer text arrives.
                                case "chunk":
                                    // 累积chunk内容，finish事件没有answer时作为备用
                                    if (jsonNode.has("content")) {
                                        String chunkContent = jsonNode.get("content").asText();
                                        fullAnswer.append(chunkContent);
                                        log.debug("📤 收到chunk, 累计长度: {}", fullAnswer.length());
                                    }
                                    break;

                                case "image":
                                    // 图片信息（如果RAG返回单个图片的信息）
                                    log.info("收到图片信息");
                                    // Reads only "image_id", not "id", and records no metadata, so
                                    // such images are later fetched by ID alone.
                                    if (jsonNode.has("image_id")) {
                                        String imageId = jsonNode.get("image_id").asText();
                                        // Single image events add the ID without metadata, once.
                                        // Such IDs are later downloaded through
                                        // downloadAndSaveImage.
                                        if (!imageIds[0].contains(imageId)) {
                                            // The contains check keeps each ID once across all
                                            // image-carrying events.
                                            imageIds[0].add(imageId);
                                        }
                                        log.info("收集到图片ID: {}", imageId);
                                    }
                                    break;

                                case "images":
                                    // 图片列表（如果RAG返回多个图片的信息）
                                    log.info("收到图片列表");
                                    if (jsonNode.has("images") && jsonNode.get("images").isArray()) {
                                        // Entries without "image_id" are ignored; unlike the
                                        // images array inside a finish event, this event's entries
                                        // never produce metadata.
                                        for (JsonNode imageNode : jsonNode.get("images")) {
                                            if (imageNode.has("image_id")) {
                                                String imageId = imageNode.get("image_id").asText();
                                                if (!imageIds[0].contains(imageId)) {
                                                    imageIds[0].add(imageId);
                                                }
                                                log.info("收集到图片ID: {}", imageId);
                                            }
                                        }
                                    }
                                    break;

                                case "error":
                                    // An error event is logged and forwarded like any other; it
                                    // does not stop the loop, which continues until "[DONE]" or
                                    // the stream closes.
                                    log.error("RAG返回错误: {}", jsonNode);
                                    break;

                                default:
                                    log.debug("RAG未知事件类型: {}", type);
                                    break;
                                        }

                                        // 透传数据给前端
                                        emitter.send(event);
                                        // Reached only when the send succeeded; collection inside
                                        // the switch already happened, so a failed send loses the
                                        // event for the client but not its answer, citations or
                                        // images.
                                        log.debug("📤 SSE事件已发送: type={}", type);

                                    } catch (Exception e) {
                                        // Parse and send failures both land here and skip only
                                        // this line; the read loop ends only when the message
                                        // contains one of the three disconnect phrases.
                                        log.warn("解析RAG SSE数据失败: {}, data={}", e.getMessage(), jsonData);
                                        // 检查是否是连接断开相关的错误
                                        if (e.getMessage() != null && 
                                            (e.getMessage().contains("Broken pipe") || 
                                             e.getMessage().contains("has already completed") ||
                                             e.getMessage().contains("failed to flush"))) {
                                            log.error("SSE连接已断开，停止处理: {}", e.getMessage());
                                            // From here on the answer is still saved below, but no
                                            // finish event and no complete call reach the emitter.
                                            emitterActive[0] = false;
                                            // This break sits in the catch inside the while loop,
                                            // so it leaves the read loop, not the switch.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A non-200 status reads no body; the exception goes to the catch that
                        // follows.
                        log.error("RAG服务返回错误状态码: {}", responseCode);
                        throw new java.io.IOException("RAG服务返回错误状态码: " + responseCode);
                    }
                } catch (Exception e) {
                    // Covers connect, write, status and read failures; the task ends with return,
                    // so nothing is saved, while the finally block still disconnects.
                    log.error("调用RAG服务失败: {}", e.getMessage(), e);
                    // 发送错误事件给前端（仅在emitter仍然活跃时）
                    if (emitterActive[0]) {
                        try {
                            ObjectNode errorNode = objectMapper.createObjectNode();
                            errorNode.put("type", "error");

                            // 根据异常类型提供更友好的错误信息
                            if (e instanceof java.net.SocketTimeoutException) {
                                errorNode.put("message", "RAG服务响应超时，请稍后重试或简化问题");
                            } else if (e.getMessage() != null && e.getMessage().contains("has already completed")) {
                                // SSE连接已完成，不再发送错误事件
                                log.warn("SSE连接已提前关闭，跳过发送错误事件");
                                // Returns without sending an event or completing the emitter; the
                                // finally block still runs.
                                return;
                            } else {
                                errorNode.put("message", "AI服务暂时不可用，请稍后重试");
                            }

                            // 只在非"completed"错误时包含详细信息
                            if (e.getMessage() != null && !e.getMessage().contains("has already completed")) {
                                // detail carries the raw exception message, for example
                                // "RAG服务返回错误状态码: 502" when the service answers 502.
                                errorNode.put("detail", e.getMessage());
                            }

                            // Named "error" event, unlike the unnamed data events forwarded from
                            // the stream.
                            SseEmitter.SseEventBuilder errorEvent = SseEmitter.event()
                                    .name("error")
                                    .data(errorNode);
                            emitter.send(errorEvent);
                        } catch (Exception ex) {
                            log.error("发送错误事件失败", ex);
                        }
                        
                        // 完成emitter
                        try {
                            // Completion is tried even when sending the error event failed.
                            emitter.complete();
                        } catch (Exception ex) {
                            log.warn("emitter.complete()失败: {}", ex.getMessage());
                        }
                    }
                    // Ends the runAsync lambda; the saving and finish steps below run only after a
                    // read that ended without an exception.
                    return;
                } finally {
                    // 无论成功或异常都释放连接
                    if (connection != null) {
                        // Runs on every path, including both returns in the catch, so the
                        // connection is always released.
                        connection.disconnect();
                    }
                }

                // 4. 使用finish事件中的answer（如果有），否则使用chunk累积的内容
                String finalAnswer = finalFullAnswer[0];
                log.info("检查回答内容: finalFullAnswer.length={}, fullAnswer.length={}",
                    finalFullAnswer[0].length(), fullAnswer.length());
                // A missing or empty final answer falls back to chunk text; if both are empty
                // nothing is saved, and the finish event still goes out with an empty answer.
                if (finalAnswer.isEmpty()) {
                    log.info("finalFullAnswer为空，使用fullAnswer");
                    finalAnswer = fullAnswer.toString();
                }

                // 5. 计算耗时
                long durationMs = System.currentTimeMillis() - startTime;
                
                // The counts logged here are taken before chart references add their chunk IDs to
                // imageIds.
                log.info("准备保存消息: finalAnswer.length={}, references.size={}, images.size={}",
                    finalAnswer.length(), referenceList[0].size(), imageIds[0].size());
                
                // 6. 保存AI回答到数据库
                if (!finalAnswer.isEmpty()) {
                    // Image saving, message saving, preview lookups and the summary update share
                    // this try; an exception stops the remaining steps but is only logged, and the
                    // finish event is still sent.
                    try {
                        // 生成唯一的操作ID，用于跟踪这次保存操作
                        String saveOperationId = UUID.randomUUID().toString().substring(0, 8);
                        log.info("[{}] [{}] ========== 图片保存流程开始 ==========", java.time.LocalDateTime.now(), saveOperationId);

                        // 在保存消息前，先处理来源中的图表/图片
                        if (!referenceList[0].isEmpty()) {
                            log.info("[{}] [{}] [来源图片处理] 开始 - 检查来源中的图片信息, referenceCount={}",
                                java.time.LocalDateTime.now(), saveOperationId, referenceList[0].size());
                            int chartImageCount = 0;
                            for (ChatReference ref : referenceList[0]) {
                                // A null chunkType matches neither string, so that reference is
                                // not counted or downloaded.
                                if ("chart".equals(ref.getChunkType()) || "image".equals(ref.getChunkType())) {
                                    chartImageCount++;
                                    // 使用chunkId作为image_id（可能是图表ID）
                                    if (ref.getChunkId() != null && !ref.getChunkId().isEmpty()) {
                                        try {
                                            log.info("[{}] [{}] [来源图片处理] 处理 - chunkId={}, docName={}, page={}, chunkType={}",
                                                java.time.LocalDateTime.now(), saveOperationId,
                                                ref.getChunkId(), ref.getDocName(), ref.getPage(), ref.getChunkType());

                                            // 构建图片元数据
                                            Map<String, Object> imageMetadata = new HashMap<>();
                                            // The map mirrors the reference: score goes from
                                            // BigDecimal to double or stays null, and url is
                                            // always the local image path.
                                            imageMetadata.put("id", ref.getChunkId());
                                            imageMetadata.put("source", ref.getDocName());
                                            imageMetadata.put("page", ref.getPage());
                                            imageMetadata.put("page_end", ref.getPageEnd());
                                            imageMetadata.put("page_range", ref.getPageRange());
                                            imageMetadata.put("section", ref.getSection());
                                            imageMetadata.put("chunk_type", ref.getChunkType());
                                            imageMetadata.put("score", ref.getScore() != null ? ref.getScore().doubleValue() : null);
                                            imageMetadata.put("url", "/api/image/" + ref.getChunkId() + "/data");

                                            // 下载并保存图表图片，传递元数据
                                            log.debug("[{}] [{}] [来源图片处理] 调用downloadAndSaveImageWithMetadata, imageId={}",
                                                java.time.LocalDateTime.now(), saveOperationId, ref.getChunkId());
                                            // On success the chunk ID and map join the lists
                                            // walked next, so this map passes through
                                            // downloadAndSaveImageWithMetadata again below, and
                                            // the ID also appears in imagesJson and the finish
                                            // event.
                                            Image savedImage = imageService.downloadAndSaveImageWithMetadata(imageMetadata);
                                            if (savedImage != null) {
                                                // 将chunkId添加到图片ID列表
                                                imageIds[0].add(ref.getChunkId());
                                                // 添加完整的元数据
                                                imageMetadataList[0].add(imageMetadata);
                                                log.info("[{}] [{}] [来源图片处理] 成功 - 图片信息已保存到数据库, imageId={}, dbId={}",
                                                    java.time.LocalDateTime.now(), saveOperationId, ref.getChunkId(), savedImage.getId());
                                            } else {
                                                log.warn("[{}] [{}] [来源图片处理] 失败 - 图片保存返回null, imageId={}",
                                                    java.time.LocalDateTime.now(), saveOperationId, ref.getChunkId());
                                            }
                                        } catch (Exception e) {
                                            // A failure on one reference is logged with its stack
                                            // trace and the loop moves on to the next.
                                            log.error("[{}] [{}] [来源图片处理] 异常 - 保存图片失败, imageId={}, error={}, stackTrace={}",
                                                java.time.LocalDateTime.now(), saveOperationId, ref.getChunkId(), e.getMessage(), org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
                                        }
                                    } else {
                                        log.warn("[{}] [{}] [来源图片处理] 跳过 - chunkId为空, chunkType={}, docName={}",
                                            java.time.LocalDateTime.now(), saveOperationId, ref.getChunkType(), ref.getDocName());
                                    }
                                }
                            }
                            log.info("[{}] [{}] [来源图片处理] 结束 - 完成处理, 图表/图片数量={}",
                                java.time.LocalDateTime.now(), saveOperationId, chartImageCount);
                        }

                        // 下载并保存images列表中的图片（如果还有的话）
                        // 处理方式：
                        // 1. 有元数据的图片：调用带元数据的方法
                        // 2. 没有元数据的图片（只有ID）：调用不带元数据的方法直接下载
                        if (!imageIds[0].isEmpty()) {
                            // Every metadata map's id was added to imageIds at the same time, so
                            // an empty imageIds means there are no maps to process either.
                            log.info("[{}] [{}] [图片处理] 开始 - 处理images列表中的图片, imageCount={}",
                                java.time.LocalDateTime.now(), saveOperationId, imageIds[0].size());

                            // 处理有元数据的图片
                            for (Map<String, Object> imageMetadata : imageMetadataList[0]) {
                                try {
                                    // String.valueOf of the map's "id", which is always present.
                                    String imageId = String.valueOf(imageMetadata.get("id"));
                                    log.info("[{}] [{}] [有元数据图片处理] 处理 - imageId={}",
                                        java.time.LocalDateTime.now(), saveOperationId, imageId);

                                    // 使用带元数据的方法下载图片
                                    log.debug("[{}] [{}] [有元数据图片处理] 调用downloadAndSaveImageWithMetadata, imageId={}",
                                        java.time.LocalDateTime.now(), saveOperationId, imageId);
                                    // Each map is saved independently; one failure is logged and
                                    // does not stop the others.
                                    Image savedImage = imageService.downloadAndSaveImageWithMetadata(imageMetadata);
                                    if (savedImage != null) {
                                        log.info("[{}] [{}] [有元数据图片处理] 成功 - 图片已保存到数据库, imageId={}, dbId={}, path={}",
                                            java.time.LocalDateTime.now(), saveOperationId, imageId, savedImage.getId(), savedImage.getPath());
                                    } else {
                                        log.warn("[{}] [{}] [有元数据图片处理] 失败 - 图片保存返回null, imageId={}",
                                            java.time.LocalDateTime.now(), saveOperationId, imageId);
                                    }
                                } catch (Exception e) {
                                    log.error("[{}] [{}] [有元数据图片处理] 异常 - 保存图片失败, error={}, stackTrace={}",
                                        java.time.LocalDateTime.now(), saveOperationId, e.getMessage(), org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
                                }
                            }

                            // 处理没有元数据的图片（只有ID，需要直接下载）
                            // 找出那些在imageIds中但没有元数据的图片
                            for (String imageId : imageIds[0]) {
                                // Linear scan per ID. Example: imageIds ["a","b"] with metadata
                                // only for "a" sends just "b" to downloadAndSaveImage.
                                boolean hasMetadata = imageMetadataList[0].stream()
                                    .anyMatch(m -> imageId.equals(m.get("id")));

                                if (!hasMetadata) {
                                    try {
                                        log.info("[{}] [{}] [无元数据图片处理] 处理 - imageId={} (无元数据,需直接下载)",
                                            java.time.LocalDateTime.now(), saveOperationId, imageId);

                                        // 使用不带元数据的方法下载图片
                                        log.debug("[{}] [{}] [无元数据图片处理] 调用downloadAndSaveImage, imageId={}",
                                            java.time.LocalDateTime.now(), saveOperationId, imageId);
                                        // IDs reaching here came only from the single image or
                                        // images events.
                                        Image savedImage = imageService.downloadAndSaveImage(imageId);
                                        if (savedImage != null) {
                                            log.info("[{}] [{}] [无元数据图片处理] 成功 - 图片已保存到数据库, imageId={}, dbId={}",
                                                java.time.LocalDateTime.now(), saveOperationId, imageId, savedImage.getId());
                                        } else {
                                            log.warn("[{}] [{}] [无元数据图片处理] 失败 - 图片保存返回null, imageId={}",
                                                java.time.LocalDateTime.now(), saveOperationId, imageId);
                                        }
                                    } catch (Exception e) {
                                        log.error("[{}] [{}] [无元数据图片处理] 异常 - 保存图片失败, imageId={}, error={}, stackTrace={}",
                                            java.time.LocalDateTime.now(), saveOperationId, imageId, e.getMessage(), org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
                                    }
                                }
                            }
                            log.info("[{}] [{}] [图片处理] 结束 - 完成处理", java.time.LocalDateTime.now(), saveOperationId);
                        }

                        log.info("[{}] [{}] ========== 图片保存流程结束 ==========", java.time.LocalDateTime.now(), saveOperationId);

                        // 构建imagesJson（每个图片只包含image_id和url）
                        String imagesJson = null;
                        // imagesJson stays null when no ID was collected; otherwise each ID, in
                        // collection order, becomes {"image_id": id, "url":
                        // "/api/image/<id>/data"}, ignoring any url held in metadata.
                        if (!imageIds[0].isEmpty()) {
                            List<ObjectNode> imageList = new ArrayList<>();
                            for (String imageId : imageIds[0]) {
                                ObjectNode imageNode = objectMapper.createObjectNode();
                                imageNode.put("image_id", imageId);
                                imageNode.put("url", "/api/image/" + imageId + "/data");
                                imageList.add(imageNode);
                            }
                            imagesJson = objectMapper.writeValueAsString(imageList);
                        }

                        // 保存AI回答
                        savedAssistantMessage[0] = chatService.saveAssistantMessage(
                                chatSessionId[0],
                                request.getMessage(),
                                finalAnswer,
                                kbPathsJson,
                                "rag",
                                1,
                                durationMs,
                                imagesJson
                        );
                        
                        // saveAssistantMessage received the question, answer, collections JSON,
                        // mode "rag", the constant 1, the duration and imagesJson; a null result
                        // skips references, while the summary update below still runs.
                        if (savedAssistantMessage[0] != null) {
                            log.info("助手消息已保存: messageId={}, chatSessionId={}", 
                                    savedAssistantMessage[0].getId(), chatSessionId[0]);
                            
                            // 保存引用信息
                            if (!referenceList[0].isEmpty()) {
                                // 为每个引用填充preview字段（调用RAG预览接口）
                                for (ChatReference ref : referenceList[0]) {
                                    // Previews are fetched one reference at a time, so n
                                    // references mean up to n blocking HTTP calls before
                                    // saveReferences.
                                    try {
                                        String previewContent = fetchPreviewFromRagService(
                                            ref.getCollection(),
                                            ref.getDocName(),
                                            ref.getChunkIndex()
                                        );
                                        // The helper returns null on a failed or empty call, so
                                        // the citation keeps its own preview.
                                        if (previewContent != null && !previewContent.isEmpty()) {
                                            ref.setPreview(previewContent);
                                        }
                                    } catch (Exception ex) {
                                        log.warn("填充preview失败: chunkId={}, error={}", ref.getChunkId(), ex.getMessage());
                                    }
                                }
                                // Saved after previews are filled, so stored rows carry the
                                // fetched text; the finish event below reads these same objects.
                                chatService.saveReferences(savedAssistantMessage[0].getId(), referenceList[0]);
                                log.info("引用信息已保存: count={}, messageId={}", 
                                    referenceList[0].size(), savedAssistantMessage[0].getId());
                            }
                        } else {
                            // The summary update after this branch runs either way: it stores
                            // "用户问: " plus the question, cut to its first 50 characters with "..."
                            // appended when longer, so a 60-character question keeps 50.
                            log.info("助手消息已存在或内容为空，跳过保存");
                        }
                        
                        // 更新会话摘要
                        chatService.updateSessionSummary(chatSessionId[0], "用户问: " + (request.getMessage().length() > 50 
                                ? request.getMessage().substring(0, 50) + "..." 
                                : request.getMessage()));
                        
                    } catch (Exception e) {
                        // Image and database errors stop here and never reach the client; the
                        // finish event below is still sent.
                        log.error("保存聊天消息到数据库失败", e);
                        // 不抛出异常，避免影响SSE流
                    }
                } else {
                    // No answer means no image downloads, no message, no references and no summary
                    // update.
                    log.error("跳过保存：finalAnswer 为空！fullAnswer.length={}, finalFullAnswer.length={}",
                        fullAnswer.length(), finalFullAnswer[0].length());
                }

                // 7. 构建finish事件并发送给前端
                try {
                    // 检查连接是否仍然活跃
                    if (!emitterActive[0]) {
                        // Returns without completing the emitter, since the connection is already
                        // reported closed.
                        log.warn("SSE连接已断开，跳过发送finish事件");
                        return;
                    }
                    
                    // The client already received the service's own result or finish event
                    // unchanged; this second finish event carries the chosen answer, filled
                    // previews and local image data.
                    ObjectNode finishNode = objectMapper.createObjectNode();
                    finishNode.put("type", "finish");
                    finishNode.put("answer", finalAnswer);
                    finishNode.put("mode", "rag");
                    // put with a null sessionId writes a JSON null field.
                    finishNode.put("session_id", sessionId);
                    finishNode.put("duration_ms", durationMs);

                    // 添加引用信息（sources）
                    if (!referenceList[0].isEmpty()) {
                        // Each reference becomes a ReferenceResponse, with docName moved to the
                        // source field and the preview as filled above.
                        List<ReferenceResponse> responseList = new ArrayList<>();
                        for (ChatReference ref : referenceList[0]) {
                            ReferenceResponse response = new ReferenceResponse();
                            response.setChunkId(ref.getChunkId());
                            response.setChunkIndex(ref.getChunkIndex());
                            response.setSource(ref.getDocName());
                            response.setCollection(ref.getCollection());
                            response.setDocType(ref.getDocType());
                            response.setPage(ref.getPage());
                            response.setPageEnd(ref.getPageEnd());
                            response.setPageRange(ref.getPageRange());
                            response.setSection(ref.getSection());
                            response.setChunkType(ref.getChunkType());
                            response.setSectionChunkId(ref.getSectionChunkId());
                            response.setPreview(ref.getPreview());
                            response.setBbox(ref.getBbox());
                            response.setBboxMode(ref.getBboxMode());
                            response.setScore(ref.getScore());
                            response.setExcerpt(ref.getExcerpt());
                            responseList.add(response);
                        }
                        // When no citation was collected, the finish event has no sources key at
                        // all rather than an empty array.
                        finishNode.set("sources", objectMapper.valueToTree(responseList));
                    }
                    
                    // 添加citations字段（如果存在）
                    if (!citationList[0].isEmpty()) {
                        // Both lists are fed at the same step with the same objects, so citations
                        // repeats the entries of sources.
                        List<ReferenceResponse> citationResponseList = new ArrayList<>();
                        for (ChatReference ref : citationList[0]) {
                            ReferenceResponse response = new ReferenceResponse();
                            response.setChunkId(ref.getChunkId());
                            response.setChunkIndex(ref.getChunkIndex());
                            response.setSource(ref.getDocName());
                            response.setCollection(ref.getCollection());
                            response.setDocType(ref.getDocType());
                            response.setPage(ref.getPage());
                            response.setPageEnd(ref.getPageEnd());
                            response.setPageRange(ref.getPageRange());
                            response.setSection(ref.getSection());
                            response.setChunkType(ref.getChunkType());
                            response.setSectionChunkId(ref.getSectionChunkId());
                            response.setPreview(ref.getPreview());
                            response.setBbox(ref.getBbox());
                            response.setBboxMode(ref.getBboxMode());
                            response.setScore(ref.getScore());
                            response.setExcerpt(ref.getExcerpt());
                            citationResponseList.add(response);
                        }
                        finishNode.set("citations", objectMapper.valueToTree(citationResponseList));
                        log.info("finish事件包含citations: count={}", citationResponseList.size());
                    }

                    // 添加图片信息（images）- 优先使用完整的图片元数据
                    // 没有元数据的图片只使用基本的ID和url
                    if (!imageIds[0].isEmpty()) {
                        // Images with metadata are listed first in collection order, then IDs
                        // without metadata.
                        List<ObjectNode> imageList = new ArrayList<>();

                        // 创建一个Set来跟踪已处理的图片ID，避免重复
                        Set<String> processedImageIds = new HashSet<>();

                        // 先输出有完整元数据的图片
                        for (Map<String, Object> metadata : imageMetadataList[0]) {
                            ObjectNode imageNode = objectMapper.createObjectNode();
                            // url comes from the map: an upstream value or the default path for
                            // finish images, the local path for chart references.
                            imageNode.put("id", String.valueOf(metadata.get("id")));
                            imageNode.put("url", String.valueOf(metadata.get("url")));
                            if (metadata.containsKey("type") && metadata.get("type") != null) {
                                imageNode.put("type", String.valueOf(metadata.get("type")));
                            }
                            if (metadata.containsKey("source") && metadata.get("source") != null) {
                                imageNode.put("source", String.valueOf(metadata.get("source")));
                            }
                            // Optional fields are written only when present and non-null; a
                            // numeric page is written as an int, any other page value as text.
                            if (metadata.containsKey("page") && metadata.get("page") != null) {
                                Object pageValue = metadata.get("page");
                                if (pageValue instanceof Number) {
                                    imageNode.put("page", ((Number) pageValue).intValue());
                                } else if (pageValue != null) {
                                    imageNode.put("page", pageValue.toString());
                                }
                            }
                            if (metadata.containsKey("description") && metadata.get("description") != null) {
                                imageNode.put("description", String.valueOf(metadata.get("description")));
                            }
                            if (metadata.containsKey("full_description") && metadata.get("full_description") != null) {
                                imageNode.put("full_description", String.valueOf(metadata.get("full_description")));
                            }
                            if (metadata.containsKey("score") && metadata.get("score") != null) {
                                Object scoreValue = metadata.get("score");
                                if (scoreValue instanceof Number) {
                                    imageNode.put("score", ((Number) scoreValue).doubleValue());
                                }
                            }
                            imageList.add(imageNode);
                            // Tracks the string form of each written ID, so the loop below does
                            // not list it again.
                            processedImageIds.add(String.valueOf(metadata.get("id")));
                        }

                        // 为没有元数据的图片ID创建基本的图片信息
                        for (String imageId : imageIds[0]) {
                            // Example: imageIds ["a","b","c"] with metadata for "a" gives "a" with
                            // all its fields, then "b" and "c" with only id and url.
                            if (!processedImageIds.contains(imageId)) {
                                ObjectNode imageNode = objectMapper.createObjectNode();
                                imageNode.put("id", imageId);
                                imageNode.put("url", "/api/image/" + imageId + "/data");
                                imageList.add(imageNode);
                            }
                        }
                        finishNode.set("images", objectMapper.valueToTree(imageList));
                        log.info("finish事件包含图片: count={}", imageList.size());
                    }

                    // Unnamed data event, matching the forwarded stream events rather than the
                    // named "error" event.
                    SseEmitter.SseEventBuilder finishEvent = SseEmitter.event().data(finishNode);
                    emitter.send(finishEvent);

                    log.info("📤 SSE finish事件已发送: answerLength={}, sourcesCount={}",
                        finalAnswer.length(), referenceList[0].size());

                } catch (Exception e) {
                    // A failed send is logged, and the completion attempt below still runs.
                    log.error("发送finish事件失败", e);
                }

                // 只在emitter仍然活跃时才完成
                try {
                    // Completes only when no disconnect was seen while reading; otherwise the
                    // emitter is left as it is.
                    if (emitterActive[0]) {
                        emitter.complete();
                    }
                } catch (Exception e) {
                    log.warn("emitter.complete()失败，可能是连接已断开: {}", e.getMessage());
                }

            } catch (Exception e) {
                // Reached by failures outside the inner try blocks, such as getOrCreateSession or
                // serializing the collections; the HTTP, saving and finish stages catch their own
                // exceptions.
                log.error("SSE流式处理失败", e);
                // 发送错误信息给前端（仅在emitter仍然活跃时）
                if (emitterActive[0]) {
                    try {
                        ObjectNode errorNode = objectMapper.createObjectNode();
                        errorNode.put("type", "error");
                        // The raw exception message is sent; a null message becomes a JSON null
                        // field.
                        errorNode.put("message", e.getMessage());
                        SseEmitter.SseEventBuilder errorEvent = SseEmitter.event()
                                .name("error")
                                .data(errorNode);
                        emitter.send(errorEvent);
                    } catch (Exception ex) {
                        log.error("发送错误事件失败", ex);
                    }
                    
                    // 完成emitter
                    try {
                        emitter.complete();
                    } catch (Exception ex) {
                        log.warn("emitter.complete()失败: {}", ex.getMessage());
                    }
                } else {
                    log.warn("SSE连接已断开，跳过发送错误事件");
                }
                
                // 使用completeWithError可能也会失败，使用try-catch包裹
                try {
                    // Any exception thrown by completeWithError is only logged.
                    emitter.completeWithError(e);
                } catch (Exception ex) {
                    log.warn("emitter.completeWithError()失败: {}", ex.getMessage());
                }
            }
        }, chatTaskExecutor);

        // The emitter is returned at once while the RAG call runs on the chatTaskExecutor pool
        // through runAsync.
        return emitter;
    }

    /**
     * 解析RAG返回的source到ChatReference
     */
    private ChatReference parseSourceToReference(JsonNode sourceItem) {
        // Maps one source JSON object onto a new ChatReference. Absent chunk_id and source become
        // "", other absent text fields null. For chunk_index, page, page_end and section_chunk_id,
        // path returns a missing node when the key is absent, which is not isNull, so asInt yields
        // 0; only an explicit JSON null becomes null.
        ChatReference ref = new ChatReference();

        // 知识块ID - 全局唯一标识
        ref.setChunkId(sourceItem.has("chunk_id") ?
                sourceItem.get("chunk_id").asText() : "");

        // 知识块在文档中的序号
        JsonNode chunkIndexNode = sourceItem.path("chunk_index");
        // Example: "chunk_index": 5 gives 5, "chunk_index": null gives null, and no key at all
        // gives 0.
        ref.setChunkIndex(!chunkIndexNode.isNull() ? chunkIndexNode.asInt() : null);

        // 文档文件名
        ref.setDocName(sourceItem.has("source") ?
                sourceItem.get("source").asText() : "");

        // 集合名称（知识库路径）
        ref.setCollection(sourceItem.has("collection") ?
                sourceItem.get("collection").asText() : null);

        // 起始页码
        JsonNode pageNode = sourceItem.path("page");
        ref.setPage(!pageNode.isNull() ? pageNode.asInt() : null);

        // 结束页码
        JsonNode pageEndNode = sourceItem.path("page_end");
        ref.setPageEnd(!pageEndNode.isNull() ? pageEndNode.asInt() : null);

        // 页码范围
        ref.setPageRange(sourceItem.has("page_range") ?
                sourceItem.get("page_range").asText() : null);

        // 所属章节
        ref.setSection(sourceItem.has("section") ?
                sourceItem.get("section").asText() : null);

        // 语义类型（text/image/chart等）
        ref.setChunkType(sourceItem.has("chunk_type") ?
                sourceItem.get("chunk_type").asText() : null);

        // 知识库类型
        ref.setDocType(sourceItem.has("doc_type") ?
                sourceItem.get("doc_type").asText() : null);

        // 所属语义块内ID（用于精确定位）
        JsonNode sectionChunkIdNode = sourceItem.path("section_chunk_id");
        ref.setSectionChunkId(!sectionChunkIdNode.isNull() ? sectionChunkIdNode.asInt() : null);

        // 预览文本 - preview字段
        ref.setPreview(sourceItem.has("preview") ?
                sourceItem.get("preview").asText() : null);

        // 摘要文本 - 依次取preview、content、excerpt字段
        ref.setExcerpt(sourceItem.has("preview") ?
                sourceItem.get("preview").asText() :
                (sourceItem.has("content") ? sourceItem.get("content").asText() :
                        (sourceItem.has("excerpt") ? sourceItem.get("excerpt").asText() : "")));

        // 边界框坐标 (JSON格式)
        if (sourceItem.has("bbox")) {
            // bbox is kept as its JSON text, so [1,2,3,4] is stored as "[1,2,3,4]".
            ref.setBbox(sourceItem.get("bbox").toString());
        }

        // 边界框模式
        ref.setBboxMode(sourceItem.has("bbox_mode") ?
                sourceItem.get("bbox_mode").asText() : null);

        // 相关性分数
        if (sourceItem.has("score")) {
            JsonNode scoreNode = sourceItem.get("score");
            if (scoreNode.isNumber()) {
                // A non-numeric score, such as the string "0.8", leaves score unset;
                // BigDecimal.valueOf uses the double's decimal string, so 0.85 becomes exactly
                // 0.85.
                ref.setScore(BigDecimal.valueOf(scoreNode.asDouble()));
            }
        }


        return ref;
    }

    /**
     * 解析RAG返回的citation到ChatReference
     * Citation包含完整的引用信息，包括preview字段和bbox信息
     */
    private ChatReference parseCitationToReference(JsonNode citationItem) {
        // Maps one citation onto a new ChatReference, returning a fresh object on every call; an
        // absent chunk_id gives "", which makes the caller fall back to the docName, page and
        // sectionChunkId key.
        ChatReference ref = new ChatReference();

        // 知识块ID - 全局唯一标识
        ref.setChunkId(citationItem.has("chunk_id") ?
                citationItem.get("chunk_id").asText() : "");

        // 知识块在文档中的序号
        JsonNode chunkIndexNode = citationItem.path("chunk_index");
        // A missing or JSON-null chunk_index becomes null, so no preview is looked up for it.
        ref.setChunkIndex(!chunkIndexNode.isNull() && !chunkIndexNode.isMissingNode() ? chunkIndexNode.asInt() : null);

        // 文档文件名（source字段）
        ref.setDocName(citationItem.has("source") ?
                citationItem.get("source").asText() : "");

        // 集合名称（知识库路径）
        ref.setCollection(citationItem.has("collection") ?
                citationItem.get("collection").asText() : null);

        // 知识库类型
        ref.setDocType(citationItem.has("doc_type") ?
                citationItem.get("doc_type").asText() : null);

        // 所属章节
        ref.setSection(citationItem.has("section") ?
                citationItem.get("section").asText() : null);

        // 预览文本 - preview字段
        ref.setPreview(citationItem.has("preview") ?
                citationItem.get("preview").asText() : null);

        // 摘要文本 - 依次取content、preview、excerpt字段
        ref.setExcerpt(citationItem.has("content") ?
                citationItem.get("content").asText() :
                (citationItem.has("preview") ? citationItem.get("preview").asText() :
                (citationItem.has("excerpt") ? citationItem.get("excerpt").asText() : "")));

        // 起始页码
        JsonNode pageNode = citationItem.path("page");
        // Unlike chunk_index, page, page_end and section_chunk_id check only isNull: an absent key
        // yields asInt's 0, so a citation with no page gets page 0, which also enters the fallback
        // dedup key.
        ref.setPage(!pageNode.isNull() ? pageNode.asInt() : null);

        // 结束页码
        JsonNode pageEndNode = citationItem.path("page_end");
        ref.setPageEnd(!pageEndNode.isNull() ? pageEndNode.asInt() : null);

        // 所属语义块内ID（用于精确定位）
        JsonNode sectionChunkIdNode = citationItem.path("section_chunk_id");
        ref.setSectionChunkId(!sectionChunkIdNode.isNull() ? sectionChunkIdNode.asInt() : null);

        // 边界框坐标 (JSON格式)
        if (citationItem.has("bbox")) {
            // bbox is stored as JSON text, whatever its shape, for ReferenceResponse to pass
            // through.
            ref.setBbox(citationItem.get("bbox").toString());
        }

        // 边界框模式
        ref.setBboxMode(citationItem.has("bbox_mode") ?
                citationItem.get("bbox_mode").asText() : null);

        // 语义类型（text/image/chart等）
        ref.setChunkType(citationItem.has("chunk_type") ?
                citationItem.get("chunk_type").asText() : null);

        // 相关性分数
        if (citationItem.has("score")) {
            JsonNode scoreNode = citationItem.get("score");
            if (scoreNode.isNumber()) {
                // Scores that are not JSON numbers leave the score unset rather than failing the
                // parse.
                ref.setScore(BigDecimal.valueOf(scoreNode.asDouble()));
            }
        }

        return ref;
    }

    /**
     * 从RAG服务获取预览内容
     * 调用RAG预览接口，使用chunk_index查找并返回document内容
     *
     * @param collection 集合名称
     * @param docName 文档名称
     * @param chunkIndex 知识块索引
     * @return preview内容；参数缺失、未找到、调用失败或响应为空时返回null
     */
    private String fetchPreviewFromRagService(String collection, String docName, Integer chunkIndex) {
        // Any missing argument skips the HTTP call, so a citation without chunk_index or
        // collection keeps its own preview.
        if (collection == null || docName == null || chunkIndex == null) {
            return null;
        }

        // Example: a preview path ending in {path} with collection "kb", docName "a.pdf" and
        // chunkIndex 5 becomes .../{collection}/{docName}?chunk_index=5&context=0, and the two
        // variables are filled in order.
        try {
            // 构建预览接口URL
            String previewUrl = aiApiConfig.getFullUrl(aiApiConfig.getDocument().getPreview());
            // Collection and docName fill {path} as two URI variables, separated by "/", so
            // RestTemplate encodes characters such as "?", "#" or braces in them.
            previewUrl = previewUrl.replace("{path}", "{collection}/{docName}");

            // 添加查询参数：chunk_index和context=0（只返回目标chunk）
            previewUrl = previewUrl + "?chunk_index=" + chunkIndex + "&context=0";

            // 调用RAG预览接口
            log.debug("调用RAG预览接口: {}", previewUrl);
            // URI variables bind by position, collection to the first placeholder and docName to
            // the second; any exception from the call is caught below and yields null.
            String response = restTemplate.getForObject(previewUrl, String.class, collection, docName);

            // A null body returns null, so the caller keeps the citation's own preview.
            if (response == null) {
                return null;
            }

            // 解析响应JSON
            JsonNode root = objectMapper.readTree(response);

            // 查找第一个is_target为true的chunk的document字段
            if (root.has("chunks") && root.get("chunks").isArray()) {
                JsonNode chunksNode = root.get("chunks");
                for (JsonNode chunk : chunksNode) {
                    // Only the first chunk whose is_target reads as true is examined;
                    // asBoolean(false) also accepts the text "true", and a missing or non-boolean
                    // value counts as false.
                    if (chunk.has("is_target") && chunk.get("is_target").asBoolean(false)) {
                        if (chunk.has("document")) {
                            return chunk.get("document").asText();
                        }
                        // A target chunk without document stops the search, so later target chunks
                        // are never examined and null is returned.
                        break;
                    }
                }
            }

            // Reached when there is no chunks array or no target chunk.
            return null;

        } catch (Exception e) {
            log.warn("调用RAG预览接口失败: collection={}, docName={}, chunkIndex={}, error={}",
                    collection, docName, chunkIndex, e.getMessage());
            // Failures return null, so the caller keeps the citation's own preview.
            return null;
        }
    }
}
