/*
 * Manages image records by joining a remote image service, reached through the RAG service's HTTP
 * helpers, with a local MyBatis-Plus table and a local image folder. The list, stats and info
 * calls build a URL from the API config, fetch JSON, copy known fields into response objects, and
 * return a failure-marked or null result instead of throwing. Image bytes come first from a local
 * file named by the stored record's path and otherwise from the remote service. The metadata save
 * flow checks the table, downloads the bytes, writes them into the storage folder and inserts a
 * record whose path points at that file. Reading and saving both call the storage-folder lookup,
 * so the folder that is searched first is also the one that new files are written to.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import top.tqx.demo_1.config.AiApiConfig;
import top.tqx.demo_1.dto.ImageCreateRequest;
import top.tqx.demo_1.dto.ImageItem;
import top.tqx.demo_1.dto.ImageListResponse;
import top.tqx.demo_1.dto.ImageStatsResponse;
import top.tqx.demo_1.dto.ImageUpdateRequest;
import top.tqx.demo_1.entity.Image;
import top.tqx.demo_1.mapper.ImageMapper;
import top.tqx.demo_1.service.ImageService;
import top.tqx.demo_1.service.RagService;

/**
 * 图片服务实现类
 */
@Slf4j
@Service
public class ImageServiceImpl implements ImageService {

    /**
     * Supplies the base URL and the per-endpoint templates for the list, image, stats and info
     * calls.
     */
    @Autowired
    private AiApiConfig aiApiConfig;

    /**
     * Does the HTTP GET calls, both JSON and binary, with a timeout in milliseconds, and parses
     * JSON text into a tree.
     */
    @Autowired
    private RagService ragService;

    /**
     * MyBatis-Plus mapper over the local image table; every insert, update, delete and lookup
     * below goes through it.
     */
    @Autowired
    private ImageMapper imageMapper;

    @Override
    public ImageListResponse getImageList(Integer limit, Integer offset) {
        // 构建请求URL，添加分页参数
        String url = aiApiConfig.getFullUrl(aiApiConfig.getImages().getList());
        // The page values are appended as plain query text, so limit 20 and offset 40 give
        // "...?limit=20&offset=40".
        url = url + "?limit=" + limit + "&offset=" + offset;
        log.info("调用RAG服务获取图片列表: url={}", url);

        try {
            // 发送GET请求获取JSON
            String jsonResponse = ragService.getJsonRequest(url, 30000);

            // 解析JSON
            JsonNode rootNode = ragService.parseJson(jsonResponse);

            ImageListResponse response = new ImageListResponse();
            // A response without a "success" key counts as failed, even if it has images.
            response.setSuccess(rootNode.has("success") ? rootNode.get("success").asBoolean() : false);

            // 解析images数组
            if (rootNode.has("images") && rootNode.get("images").isArray()) {
                List<ImageItem> images = new ArrayList<>();
                for (JsonNode imageNode : rootNode.get("images")) {
                    ImageItem item = new ImageItem();
                    // Each field is copied only when its key exists, so missing keys leave the
                    // item's field at its default.
                    if (imageNode.has("image_id")) {
                        item.setImageId(imageNode.get("image_id").asText());
                    }
                    if (imageNode.has("filename")) {
                        item.setFilename(imageNode.get("filename").asText());
                    }
                    if (imageNode.has("collection")) {
                        item.setCollection(imageNode.get("collection").asText());
                    }
                    if (imageNode.has("page")) {
                        item.setPage(imageNode.get("page").asInt());
                    }
                    if (imageNode.has("size")) {
                        item.setSize(imageNode.get("size").asLong());
                    }
                    if (imageNode.has("created_at")) {
                        item.setCreatedAt(imageNode.get("created_at").asText());
                    }
                    images.add(item);
                }
                response.setImages(images);
            }

            // 解析统计信息
            if (rootNode.has("total")) {
                response.setTotal(rootNode.get("total").asInt());
            }
            if (rootNode.has("limit")) {
                response.setLimit(rootNode.get("limit").asInt());
            }
            if (rootNode.has("offset")) {
                response.setOffset(rootNode.get("offset").asInt());
            }

            log.info("获取图片列表成功: count={}", response.getImages() != null ? response.getImages().size() : 0);
            return response;

        } catch (Exception e) {
            // Any transport or parse error is swallowed here: the caller gets success=false and an
            // empty list, with total, limit and offset left unset.
            log.error("调用RAG服务获取图片列表失败: {}", e.getMessage(), e);
            // 返回空响应而不是抛出异常
            ImageListResponse response = new ImageListResponse();
            response.setSuccess(false);
            response.setImages(new ArrayList<>());
            return response;
        }
    }

    @Override
    public byte[] getImage(String imageId) {
        log.info("获取图片: imageId={}", imageId);

        // 首先尝试从数据库获取图片路径
        try {
            // The table lookup uses the id exactly as given, extension included, so "abc.png" and
            // "abc" are two different records.
            Image imageRecord = getImageByImageId(imageId);
            if (imageRecord != null && imageRecord.getPath() != null && !imageRecord.getPath().isEmpty()) {
                String dbPath = imageRecord.getPath();
                log.info("尝试从本地路径读取图片: path={}", dbPath);

                // 可能的图片目录，只读取这些目录内的文件
                String[] possibleDirs = {getImageStorageDir().toString(), "./img", System.getProperty("user.home") + "/img", System.getProperty("java.io.tmpdir") + "/img", "/tmp/img"};
                // 路径可能是 /img/filename 格式，尝试在可能的目录中查找
                Path fullPath = Paths.get(dbPath).normalize();
                // A stored absolute path is read directly only if the file exists and its
                // normalized form lies under one of the candidate folders; otherwise the search
                // below runs.
                if (fullPath.isAbsolute() && Files.exists(fullPath)
                        && java.util.Arrays.stream(possibleDirs).anyMatch(dir -> fullPath.startsWith(Paths.get(dir).toAbsolutePath().normalize()))) {
                    byte[] imageBytes = Files.readAllBytes(fullPath);
                    log.info("从本地读取图片成功(完整路径): imageId={}, path={}, size={} bytes", imageId, dbPath, imageBytes.length);
                    return imageBytes;
                }

                // 提取文件名
                String filename = dbPath.startsWith("/img/") ? dbPath.substring(5) : dbPath.startsWith("img/") ? dbPath.substring(4) : dbPath;

                // 在可能的目录中查找文件（先查保存图片时选用的目录）
                for (String dir : possibleDirs) {
                    // Normalizing and then checking the prefix means a name such as "../x.png",
                    // which climbs out of the folder, is skipped for that folder.
                    Path tryPath = Paths.get(dir, filename).normalize();
                    if (tryPath.startsWith(Paths.get(dir).normalize()) && Files.exists(tryPath)) {
                        byte[] imageBytes = Files.readAllBytes(tryPath);
                        log.info("从本地读取图片成功(遍历目录): imageId={}, path={}, size={} bytes", imageId, tryPath, imageBytes.length);
                        return imageBytes;
                    }
                }

                log.warn("本地路径不存在，尝试过的路径: dbPath={}", dbPath);
            }
        } catch (Exception e) {
            // A local read failure is only logged at warn level; control then falls through to the
            // remote download.
            log.warn("从本地读取图片失败: {}", e.getMessage());
        }

        // 本地读取失败，从RAG服务获取
        String url = aiApiConfig.getFullUrl(aiApiConfig.getImages().getImage());
        // 去除文件扩展名
        String cleanImageId = imageId;
        // Case-insensitive, so "photo.PNG" becomes "photo"; the lastDotIndex > 0 test leaves a
        // bare ".png" unchanged; ".webp" is not in this list, unlike in the metadata flow.
        if (cleanImageId.toLowerCase().endsWith(".jpg") ||
            cleanImageId.toLowerCase().endsWith(".jpeg") ||
            cleanImageId.toLowerCase().endsWith(".png") ||
            cleanImageId.toLowerCase().endsWith(".gif")) {
            int lastDotIndex = cleanImageId.lastIndexOf('.');
            if (lastDotIndex > 0) {
                cleanImageId = cleanImageId.substring(0, lastDotIndex);
            }
        }
        // The endpoint template carries an "{image_id}" placeholder that is replaced with the id
        // after its extension is removed.
        url = url.replace("{image_id}", cleanImageId);
        log.info("调用RAG服务获取图片: url={}", url);

        try {
            byte[] imageBytes = ragService.getBinaryRequest(url, 30000);
            log.info("从RAG服务获取图片成功: imageId={}, size={}", imageId, imageBytes.length);
            return imageBytes;

        } catch (Exception e) {
            log.error("调用RAG服务获取图片失败: {}", e.getMessage(), e);
            // Only the message is carried into the new exception, so callers see a
            // RuntimeException rather than the original exception type.
            throw new RuntimeException("获取图片失败: " + e.getMessage());
        }
    }

    @Override
    public ImageStatsResponse getImageStats() {
        String url = aiApiConfig.getFullUrl(aiApiConfig.getImages().getStats());
        log.info("调用RAG服务获取图片统计: url={}", url);

        try {
            // 发送GET请求获取JSON
            String jsonResponse = ragService.getJsonRequest(url, 30000);

            // 解析JSON
            JsonNode rootNode = ragService.parseJson(jsonResponse);

            ImageStatsResponse response = new ImageStatsResponse();
            // As in the list call, a missing "success" key means failure.
            response.setSuccess(rootNode.has("success") ? rootNode.get("success").asBoolean() : false);

            // 解析统计信息
            if (rootNode.has("total")) {
                response.setTotal(rootNode.get("total").asInt());
            }
            if (rootNode.has("total_size")) {
                response.setTotalSize(rootNode.get("total_size").asLong());
            }

            log.info("获取图片统计成功: total={}", response.getTotal());
            return response;

        } catch (Exception e) {
            // On failure total and totalSize stay unset and only success=false is returned.
            log.error("调用RAG服务获取图片统计失败: {}", e.getMessage(), e);
            ImageStatsResponse response = new ImageStatsResponse();
            response.setSuccess(false);
            return response;
        }
    }

    @Override
    public Image createImage(ImageCreateRequest request) {
        // Copies every request field without checking it; a null image id or path is inserted as
        // given.
        Image image = new Image();
        image.setImageId(request.getImageId());
        image.setPath(request.getPath());
        image.setSource(request.getSource());
        image.setPage(request.getPage());
        image.setSection(request.getSection());
        image.setChunkType(request.getChunkType());
        image.setDescription(request.getDescription());
        image.setScore(request.getScore());
        image.setCollection(request.getCollection());
        image.setCreateTime(LocalDateTime.now());

        // The id logged next is read from the entity after the insert, so it shows whatever key
        // the mapper has set on it.
        imageMapper.insert(image);
        log.info("创建图片记录成功: id={}, imageId={}", image.getId(), image.getImageId());
        return image;
    }

    @Override
    public Image getImageById(Long id) {
        return imageMapper.selectById(id);
    }

    @Override
    public Image updateImage(Long id, ImageUpdateRequest request) {
        // Only an existing row can be updated; a missing id raises IllegalArgumentException
        // instead of creating a row.
        Image image = imageMapper.selectById(id);
        if (image == null) {
            throw new IllegalArgumentException("图片不存在");
        }

        // Null request fields mean "keep current value"; only path, source, page and collection
        // can change here, while section, description, score and chunk type cannot.
        if (request.getPath() != null) {
            image.setPath(request.getPath());
        }
        if (request.getSource() != null) {
            image.setSource(request.getSource());
        }
        if (request.getPage() != null) {
            image.setPage(request.getPage());
        }
        if (request.getCollection() != null) {
            image.setCollection(request.getCollection());
        }

        imageMapper.updateById(image);
        return image;
    }

    @Override
    public boolean deleteImage(Long id) {
        // True when at least one row was removed; a missing id returns false without an exception.
        return imageMapper.deleteById(id) > 0;
    }

    @Override
    public int batchDeleteImages(List<Long> ids) {
        // Returns the number of rows actually deleted, which can be less than the list size when
        // some ids do not exist.
        return imageMapper.deleteBatchIds(ids);
    }

    @Override
    public Image getImageByImageId(String imageId) {
        LambdaQueryWrapper<Image> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(Image::getImageId, imageId);
        // selectOne expects at most one row for this image id.
        return imageMapper.selectOne(queryWrapper);
    }

    @Override
    public boolean existsByImageId(String imageId) {
        LambdaQueryWrapper<Image> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(Image::getImageId, imageId);
        // Checks for existence without loading the entity; the download flows call this before
        // getImageByImageId.
        return imageMapper.exists(queryWrapper);
    }

    @Override
    public Map<String, Object> getImageInfo(String imageId) {
        String url = aiApiConfig.getFullUrl(aiApiConfig.getImages().getInfo());
        // The id is put into the URL unchanged, so callers decide whether an extension is removed
        // first.
        url = url.replace("{image_id}", imageId);
        log.info("调用RAG服务获取图片信息: url={}", url);

        try {
            // 发送GET请求获取JSON
            String jsonResponse = ragService.getJsonRequest(url, 30000);

            // 解析JSON
            JsonNode rootNode = ragService.parseJson(jsonResponse);

            // 转换为Map
            Map<String, Object> info = new HashMap<>();

            // Only these seven keys are copied; any others in the reply are dropped, and a key
            // that is missing is simply absent from the map.
            if (rootNode.has("image_id")) {
                info.put("image_id", rootNode.get("image_id").asText());
            }
            if (rootNode.has("format")) {
                info.put("format", rootNode.get("format").asText());
            }
            if (rootNode.has("width")) {
                info.put("width", rootNode.get("width").asInt());
            }
            if (rootNode.has("height")) {
                info.put("height", rootNode.get("height").asInt());
            }
            if (rootNode.has("size_bytes")) {
                info.put("size_bytes", rootNode.get("size_bytes").asLong());
            }
            if (rootNode.has("mode")) {
                info.put("mode", rootNode.get("mode").asText());
            }
            if (rootNode.has("url")) {
                info.put("url", rootNode.get("url").asText());
            }

            log.info("获取图片信息成功: imageId={}, info={}", imageId, info);
            return info;

        } catch (Exception e) {
            log.error("调用RAG服务获取图片信息失败: {}", e.getMessage(), e);
            // Null is the failure signal; downloadAndSaveImage stops on it, while the metadata
            // flow only logs it.
            return null;
        }
    }

    @Override
    public Image downloadAndSaveImage(String imageId) {
        log.info("开始下载并保存图片: imageId={}", imageId);

        try {
            // 首先检查数据库中是否已存在
            if (existsByImageId(imageId)) {
                Image existing = getImageByImageId(imageId);
                log.info("图片已存在于数据库: imageId={}, id={}", imageId, existing.getId());
                return existing;
            }

            // 获取图片信息
            Map<String, Object> imageInfo = getImageInfo(imageId);
            if (imageInfo == null) {
                log.warn("无法获取图片信息: imageId={}", imageId);
                return null;
            }

            // 下载图片二进制数据
            byte[] imageData = getImage(imageId);
            if (imageData == null || imageData.length == 0) {
                log.warn("无法获取图片数据: imageId={}", imageId);
                return null;
            }

            // 创建图片记录（不保存二进制数据，只保存URL）
            ImageCreateRequest request = new ImageCreateRequest();
            request.setImageId(imageId);
            // The bytes are only checked to be non-empty and are not stored; the path is the
            // remote "url" value, or null if the info reply had no url.
            request.setPath((String) imageInfo.get("url"));

            Image image = createImage(request);
            log.info("图片下载并保存成功: imageId={}, dbId={}", imageId, image.getId());
            return image;

        } catch (Exception e) {
            log.error("下载并保存图片失败: imageId={}, error={}", imageId, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Image downloadAndSaveImageWithMetadata(Map<String, Object> imageMetadata) {
        long startTime = System.currentTimeMillis();
        // An 8-character prefix of a random UUID tags every log line of one run so that they can
        // be grouped together.
        String operationId = java.util.UUID.randomUUID().toString().substring(0, 8);

        log.error("[{}] [{}] ========== 图片保存流程开始 ==========", LocalDateTime.now(), operationId);

        // 从metadata中提取imageId
        if (imageMetadata != null && imageMetadata.containsKey("id")) {
            // String.valueOf turns a null value under "id" into the text "null", which then goes
            // through the flow as an ordinary id.
            String imageId = String.valueOf(imageMetadata.get("id"));
            log.error("[{}] [{}] [文件接收阶段] 成功 - 接收到图片元数据, imageId={}, metadataKeys={}",
                LocalDateTime.now(), operationId, imageId, imageMetadata.keySet());

            // 去除图片ID的后缀名（如 .jpg, .png, .jpeg 等）
            String cleanImageId = imageId;
            // Example: id "abc.png" gives cleanImageId "abc"; the table check and the saved record
            // use "abc.png", while the remote info and download calls use "abc".
            if (cleanImageId.toLowerCase().endsWith(".jpg") ||
                cleanImageId.toLowerCase().endsWith(".jpeg") ||
                cleanImageId.toLowerCase().endsWith(".png") ||
                cleanImageId.toLowerCase().endsWith(".gif") ||
                cleanImageId.toLowerCase().endsWith(".webp")) {
                int lastDotIndex = cleanImageId.lastIndexOf('.');
                if (lastDotIndex > 0) {
                    cleanImageId = cleanImageId.substring(0, lastDotIndex);
                    log.error("[{}] [{}] [文件接收阶段] 处理 - 去掉图片ID后缀, original={}, clean={}",
                        LocalDateTime.now(), operationId, imageId, cleanImageId);
                }
            }

            // 使用cleanImageId调用AI服务
            final String finalImageId = cleanImageId;

            try {
                // 首先检查数据库中是否已存在
                log.error("[{}] [{}] [数据验证阶段] 开始 - 检查图片是否已存在, imageId={}", LocalDateTime.now(), operationId, imageId);
                // The existence check uses the original id with its extension, not the cleaned
                // one.
                if (existsByImageId(imageId)) {
                    Image existing = getImageByImageId(imageId);
                    log.error("[{}] [{}] [数据验证阶段] 成功 - 图片已存在于数据库, imageId={}, dbId={}",
                        LocalDateTime.now(), operationId, imageId, existing.getId());
                    long duration = System.currentTimeMillis() - startTime;
                    log.error("[{}] [{}] ========== 图片保存流程结束 - 图片已存在, 耗时={}ms ==========",
                        LocalDateTime.now(), operationId, duration);
                    return existing;
                }

                log.error("[{}] [{}] [数据验证阶段] 成功 - 图片不存在于数据库, 需要新建, imageId={}",
                    LocalDateTime.now(), operationId, imageId);

                // 构建请求对象，从metadata中提取信息
                log.error("[{}] [{}] [数据转换阶段] 开始 - 构建ImageCreateRequest", LocalDateTime.now(), operationId);
                ImageCreateRequest request = new ImageCreateRequest();
                // The record keeps the original id, so a later call with the same metadata finds
                // it at the existence check.
                request.setImageId(imageId);

                // 设置其他可用字段
                if (imageMetadata.containsKey("source")) {
                    request.setSource(String.valueOf(imageMetadata.get("source")));
                    log.debug("[{}] [{}] [数据转换阶段] 设置source={}", LocalDateTime.now(), operationId, request.getSource());
                }
                if (imageMetadata.containsKey("page")) {
                    Object page = imageMetadata.get("page");
                    // A numeric page is truncated with intValue; a text page is parsed, and a
                    // non-numeric text throws NumberFormatException, which the outer catch turns
                    // into a null result with no record inserted.
                    if (page instanceof Number) {
                        request.setPage(((Number) page).intValue());
                    } else if (page != null) {
                        request.setPage(Integer.parseInt(page.toString()));
                    }
                    log.debug("[{}] [{}] [数据转换阶段] 设置page={}", LocalDateTime.now(), operationId, request.getPage());
                }
                if (imageMetadata.containsKey("section")) {
                    request.setSection(String.valueOf(imageMetadata.get("section")));
                    log.debug("[{}] [{}] [数据转换阶段] 设置section={}", LocalDateTime.now(), operationId, request.getSection());
                }
                if (imageMetadata.containsKey("description")) {
                    request.setDescription(String.valueOf(imageMetadata.get("description")));
                    log.debug("[{}] [{}] [数据转换阶段] 设置description={}", LocalDateTime.now(), operationId,
                        request.getDescription() != null ? request.getDescription().substring(0, Math.min(50, request.getDescription().length())) + "..." : "null");
                }
                // A score that is not a Number is ignored and stays null; a numeric one goes
                // through double into BigDecimal.
                if (imageMetadata.containsKey("score")) {
                    Object score = imageMetadata.get("score");
                    if (score instanceof Number) {
                        request.setScore(java.math.BigDecimal.valueOf(((Number) score).doubleValue()));
                    }
                    log.debug("[{}] [{}] [数据转换阶段] 设置score={}", LocalDateTime.now(), operationId, request.getScore());
                }

                // 从metadata中读取chunk_type字段
                if (imageMetadata.containsKey("chunk_type")) {
                    request.setChunkType(String.valueOf(imageMetadata.get("chunk_type")));
                    log.debug("[{}] [{}] [数据转换阶段] 设置chunk_type={}", LocalDateTime.now(), operationId, request.getChunkType());
                }

                log.info("[{}] [{}] [数据转换阶段] 成功 - ImageCreateRequest构建完成", LocalDateTime.now(), operationId);

                // 尝试获取图片的实际信息（大小、尺寸等）
                log.error("[{}] [{}] [图片信息获取阶段] 开始 - 调用AI服务获取图片元信息, finalImageId={}",
                    LocalDateTime.now(), operationId, imageId);
                // The info reply is only logged; none of its fields are copied into the request.
                Map<String, Object> aiImageInfo = getImageInfo(finalImageId);
                if (aiImageInfo != null) {
                    log.error("[{}] [{}] [图片信息获取阶段] 成功 - 获取到图片信息, metadata={}",
                        LocalDateTime.now(), operationId, aiImageInfo);
                } else {
                    log.warn("[{}] [{}] [图片信息获取阶段] 警告 - 未能获取图片元信息, imageId={}",
                        LocalDateTime.now(), operationId, imageId);
                }

                // 尝试下载图片数据并保存到本地
                // 只有当下载到图片数据时才保存路径，否则只保存图片ID
                log.error("[{}] [{}] [图片下载阶段] 开始 - 调用AI服务下载图片数据, finalImageId={}",
                    LocalDateTime.now(), operationId, finalImageId);
                byte[] imageData = null;
                try {
                    // getImage with the cleaned id also checks the table first under that cleaned
                    // id before it tries the remote service.
                    imageData = getImage(finalImageId);
                } catch (Exception e) {
                    // 下载失败（getImage已记录原因）：按下方数据为空处理，只保存图片ID
                }
                // The path is set only when bytes arrive and the local write succeeds; in every
                // other case the record is inserted with a null path.
                if (imageData != null && imageData.length > 0) {
                    log.error("[{}] [{}] [图片下载阶段] 成功 - 图片数据下载完成, finalImageId={}, size={} bytes",
                        LocalDateTime.now(), operationId, finalImageId, imageData.length);

                    // 保存图片到本地存储目录
                    log.error("[{}] [{}] [本地保存阶段] 开始 - 保存图片到本地目录, imageId={}",
                        LocalDateTime.now(), operationId, imageId);
                    // Uses the original id as the file name, so "abc.png" is written as abc.png
                    // and recorded as "img/abc.png".
                    String localPath = saveImageToLocal(imageId, imageData);

                    // A failed local write does not stop the flow; the record is still created,
                    // without a path.
                    if (localPath != null) {
                        request.setPath(localPath);
                        log.error("[{}] [{}] [本地保存阶段] 成功 - 图片保存到本地, path={}, dataLength={}",
                            LocalDateTime.now(), operationId, localPath, imageData.length);
                    } else {
                        log.error("[{}] [{}] [本地保存阶段] 警告 - 未能保存图片到本地, 将继续保存数据库记录",
                            LocalDateTime.now(), operationId);
                    }
                } else {
                    log.error("[{}] [{}] [图片下载阶段] 警告 - 图片数据为空或下载失败, imageId={}",
                        LocalDateTime.now(), operationId, imageId);
                }

                log.error("[{}] [{}] [数据库写入前] 开始 - 准备写入数据库, imageId={}, path={}",
                    LocalDateTime.now(), operationId, imageId, request.getPath());

                // 创建记录
                Image image = createImage(request);
                log.error("[{}] [{}] [数据库写入后] 成功 - 图片记录已保存到数据库, imageId={}, dbId={}, path={}",
                    LocalDateTime.now(), operationId, imageId, image.getId(), image.getPath());

                long duration = System.currentTimeMillis() - startTime;
                log.error("[{}] [{}] ========== 图片保存流程成功完成, 耗时={}ms ==========",
                    LocalDateTime.now(), operationId, duration);
                return image;

            } catch (Exception e) {
                long duration = System.currentTimeMillis() - startTime;
                log.error("[{}] [{}] [异常捕获阶段] 失败 - 图片保存流程异常, imageId={}, error={}, stackTrace={}, 耗时={}ms",
                    LocalDateTime.now(), operationId, imageId, e.getMessage(),
                    org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e), duration);
                return null;
            }
        } else {
            // A null map or a map without "id" ends the flow before any table or network access.
            log.error("[{}] [{}] [文件接收阶段] 失败 - 图片元数据为空或不包含id字段, metadata={}",
                LocalDateTime.now(), operationId, imageMetadata);
            return null;
        }
    }

    /**
     * 保存图片数据到本地存储目录
     *
     * @param imageId 图片ID
     * @param imageData 图片二进制数据
     * @return 本地存储路径，失败返回null
     */
    private String saveImageToLocal(String imageId, byte[] imageData) {
        try {
            log.debug("[{}] [本地保存] 开始 - 准备保存图片到本地, imageId={}, dataSize={} bytes",
                LocalDateTime.now(), imageId, imageData.length);

            // 确定存储目录 - 优先使用 /app/img
            Path imgDir = getImageStorageDir();

            log.debug("[{}] [本地保存] 检查目录是否存在: path={}", LocalDateTime.now(), imgDir.toAbsolutePath());

            // 确保目录存在
            if (!Files.exists(imgDir)) {
                log.info("[{}] [本地保存] 创建图片目录: {}", LocalDateTime.now(), imgDir.toAbsolutePath());
                // getImageStorageDir normally creates the folder already; this covers the case
                // where it has been removed since then.
                Files.createDirectories(imgDir);
            }

            // 确定文件扩展名
            String filename = imageId;
            // An extension is added only when the id has no dot at all: "abc" becomes "abc.jpg",
            // while "a.b" is kept as "a.b".
            if (!filename.contains(".")) {
                filename = imageId + ".jpg";
                log.debug("[{}] [本地保存] 图片ID无扩展名, 添加.jpg后缀: {}", LocalDateTime.now(), filename);
            }

            // 完整文件路径
            Path baseDir = imgDir.toAbsolutePath().normalize();
            // Resolving and then normalizing lets the prefix check reject names that climb out of
            // the folder, such as "../x.jpg", and the method then returns null without writing.
            Path filePath = baseDir.resolve(filename).normalize();
            if (!filePath.startsWith(baseDir)) {
                log.error("[{}] [本地保存] 失败 - 文件路径超出存储目录, imageId={}", LocalDateTime.now(), imageId);
                return null;
            }
            log.debug("[{}] [本地保存] 构建文件路径: {}", LocalDateTime.now(), filePath.toAbsolutePath());

            // 写入文件
            log.debug("[{}] [本地保存] 开始写入文件...", LocalDateTime.now());
            // Files.write with default options creates the file or truncates an existing one, so
            // saving the same id again overwrites it.
            Files.write(filePath, imageData);

            long fileSize = Files.size(filePath);
            log.info("[{}] [本地保存] 成功 - 图片已保存到本地, path={}, size={} bytes",
                LocalDateTime.now(), filePath.toAbsolutePath(), fileSize);

            // 返回相对路径
            String relativePath = "img/" + filename;
            log.debug("[{}] [本地保存] 返回相对路径: {}", LocalDateTime.now(), relativePath);
            return relativePath;

        } catch (java.io.IOException e) {
            log.error("[{}] [本地保存] 失败 - IO异常, imageId={}, error={}, stackTrace={}",
                LocalDateTime.now(), imageId, e.getMessage(),
                org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
            return null;
        } catch (Exception e) {
            log.error("[{}] [本地保存] 失败 - 未知异常, imageId={}, error={}, stackTrace={}",
                LocalDateTime.now(), imageId, e.getMessage(),
                org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * 获取可用的图片存储目录
     * 优先使用 /app/img，如果不可用则使用其他路径
     *
     * @return 图片存储目录Path
     */
    private Path getImageStorageDir() {
        // Order matters: the first folder that exists and is writable, or that can be created,
        // wins, and getImage searches this same result first.
        String[] possibleDirs = {
            "/app/img",
            "/app/uploads/img",
            "./img",              // 当前目录下的img
            System.getProperty("user.home") + "/img",  // 用户主目录
            System.getProperty("java.io.tmpdir") + "/img",  // 临时目录
            "/tmp/img"
        };

        for (String dir : possibleDirs) {
            Path path = Paths.get(dir);
            try {
                // An existing but read-only folder is skipped without trying to create anything,
                // and the loop moves on.
                if (Files.exists(path)) {
                    // 检查可写性
                    if (Files.isWritable(path)) {
                        log.info("[{}] [存储目录] 找到可用目录: {}", LocalDateTime.now(), path.toAbsolutePath());
                        return path;
                    }
                } else {
                    // 尝试创建目录
                    Files.createDirectories(path);
                    log.info("[{}] [存储目录] 创建目录: {}", LocalDateTime.now(), path.toAbsolutePath());
                    return path;
                }
            } catch (Exception e) {
                // A failure on one candidate folder is logged and the loop goes on to the next
                // one.
                log.warn("[{}] [存储目录检查] 目录不可用: {}, error={}", LocalDateTime.now(), dir, e.getMessage());
            }
        }

        // 如果所有目录都不可用，使用临时目录
        Path fallbackPath = Paths.get(System.getProperty("java.io.tmpdir")).resolve("img");
        try {
            Files.createDirectories(fallbackPath);
            log.warn("[{}] [存储目录] 使用临时目录: {}", LocalDateTime.now(), fallbackPath.toAbsolutePath());
            return fallbackPath;
        } catch (Exception e) {
            log.error("[{}] [存储目录] 无法创建任何目录, error={}", LocalDateTime.now(), e.getMessage());
            // Last resort, returned without checking whether /tmp exists or is writable; a write
            // error then surfaces in saveImageToLocal, which returns null.
            return Paths.get("/tmp");
        }
    }
}
