/*
 * Provides create, read, update, delete, list and statistics endpoints for image records under
 * /image, each delegating to ImageService. Most handlers wrap the outcome in a Result: a failed
 * input check gives 400, a null lookup gives 404, and any exception gives 500 with its message.
 * The raw-data endpoint is the exception: it returns bytes as the body and rethrows on failure.
 * Update and delete fetch the record first, so a missing id gets 404 before any change is
 * attempted.
 */
package top.tqx.demo_1.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import top.tqx.demo_1.common.Result;
import top.tqx.demo_1.dto.ImageCreateRequest;
import top.tqx.demo_1.dto.ImageListResponse;
import top.tqx.demo_1.dto.ImageStatsResponse;
import top.tqx.demo_1.dto.ImageUpdateRequest;
import top.tqx.demo_1.entity.Image;
import top.tqx.demo_1.service.ImageService;

/**
 * 图片管理控制器
 */
@Tag(name = "图片管理", description = "知识库图片相关接口")
@RestController
@RequestMapping("/image")
public class ImageController {

    /**
     * Error calls pass the exception as the last argument, so SLF4J logs its stack trace as well
     * as the formatted message.
     */
    private static final Logger log = LoggerFactory.getLogger(ImageController.class);

    @Autowired
    private ImageService imageService;

    /**
     * 创建图片记录
     */
    @Operation(summary = "创建图片记录", description = "创建新的图片记录")
    @PostMapping
    public Result<Image> createImage(@RequestBody ImageCreateRequest request) {
        // Checks run before the try block; null and empty strings are rejected, but
        // whitespace-only values pass through to the service.
        if (request.getImageId() == null || request.getImageId().isEmpty()) {
            return Result.error(400, "图片ID不能为空");
        }
        if (request.getPath() == null || request.getPath().isEmpty()) {
            return Result.error(400, "图片路径不能为空");
        }
        try {
            // The saved entity returned by the service supplies the generated id that is logged
            // next.
            Image image = imageService.createImage(request);
            log.info("创建图片记录成功: id={}, imageId={}", image.getId(), image.getImageId());
            // Uses the Result.success overload that takes a message and the data.
            return Result.success("图片记录创建成功", image);
        } catch (Exception e) {
            log.error("创建图片记录失败: {}", e.getMessage(), e);
            return Result.error(500, "创建图片记录失败: " + e.getMessage());
        }
    }

    /**
     * 获取图片列表
     */
    @Operation(summary = "获取图片列表", description = "分页获取知识库中的图片列表")
    @GetMapping({"/list", "/images/list"})
    public Result<ImageListResponse> getImageList(
            @Parameter(description = "返回数量，默认50") @RequestParam(defaultValue = "50") Integer limit,
            @Parameter(description = "偏移量，默认0") @RequestParam(defaultValue = "0") Integer offset) {
        try {
            // Limit and offset arrive as 50 and 0 when omitted, and they are passed on unchecked,
            // so negative or very large values reach the service as given.
            ImageListResponse response = imageService.getImageList(limit, offset);
            return Result.success(response);
        } catch (Exception e) {
            log.error("获取图片列表失败", e);
            return Result.error(500, "获取图片列表失败: " + e.getMessage());
        }
    }

    /**
     * 获取图片详情
     */
    @Operation(summary = "获取图片详情", description = "根据图片ID获取图片详细信息")
    @GetMapping("/{id}")
    public Result<Image> getImageById(
            @Parameter(description = "图片ID") @PathVariable Long id) {
        try {
            // A null result from the service is the only case treated as not found.
            Image image = imageService.getImageById(id);
            if (image == null) {
                return Result.error(404, "图片不存在");
            }
            return Result.success(image);
        } catch (Exception e) {
            log.error("获取图片详情失败: {}", e.getMessage(), e);
            return Result.error(500, "获取图片详情失败: " + e.getMessage());
        }
    }

    /**
     * 获取单张图片
     */
    @Operation(summary = "获取单张图片", description = "通过图片ID获取图片文件")
    @GetMapping(value = "/{id}/data", produces = {MediaType.IMAGE_JPEG_VALUE, MediaType.IMAGE_PNG_VALUE, MediaType.IMAGE_GIF_VALUE})
    public byte[] getImageData(@Parameter(description = "图片ID") @PathVariable String id) {
        // Unlike the other /{id} routes, the id here is a String, so any path text reaches
        // imageService.getImage, and the bytes it returns become the response body.
        try {
            log.info("获取图片: id={}", id);
            return imageService.getImage(id);
        } catch (Exception e) {
            log.error("获取图片失败: {}", e.getMessage(), e);
            // Wraps the failure in a new RuntimeException without attaching the original as its
            // cause, so the client gets Spring's own error handling instead of a Result, and the
            // full stack trace exists only in the log above.
            throw new RuntimeException("获取图片失败: " + e.getMessage());
        }
    }

    /**
     * 更新图片记录
     */
    @Operation(summary = "更新图片记录", description = "更新图片记录信息，支持部分字段更新")
    @PutMapping("/{id}")
    public Result<Image> updateImage(
            @Parameter(description = "图片ID") @PathVariable Long id,
            @RequestBody ImageUpdateRequest request) {
        try {
            // Doing the lookup first gives a clean 404, at the cost of a second service call when
            // the record does exist.
            Image existing = imageService.getImageById(id);
            if (existing == null) {
                return Result.error(404, "图片不存在");
            }
            // The response carries the record as returned by the service after the update, not the
            // earlier existing object.
            Image updated = imageService.updateImage(id, request);
            log.info("更新图片记录成功: id={}", id);
            return Result.success("图片记录更新成功", updated);
        } catch (Exception e) {
            log.error("更新图片记录失败: {}", e.getMessage(), e);
            return Result.error(500, "更新图片记录失败: " + e.getMessage());
        }
    }

    /**
     * 删除图片记录
     */
    @Operation(summary = "删除图片", description = "根据ID删除图片记录")
    @DeleteMapping("/{id}")
    public Result<Void> deleteImage(@Parameter(description = "图片ID") @PathVariable Long id) {
        try {
            Image existing = imageService.getImageById(id);
            if (existing == null) {
                return Result.error(404, "图片不存在");
            }
            // A false return is reported as a generic 500 with no cause attached, unlike the
            // exception path below.
            boolean success = imageService.deleteImage(id);
            if (success) {
                log.info("删除图片成功: id={}", id);
                return Result.success("图片删除成功");
            } else {
                return Result.error(500, "删除图片失败");
            }
        } catch (Exception e) {
            log.error("删除图片失败: {}", e.getMessage(), e);
            return Result.error(500, "删除图片失败: " + e.getMessage());
        }
    }

    /**
     * 批量删除图片
     */
    @Operation(summary = "批量删除图片", description = "根据ID列表批量删除图片")
    @DeleteMapping("/batch")
    public Result<Integer> batchDeleteImages(
            @Parameter(description = "图片ID列表") @RequestParam String ids) {
        // The literal /batch pattern takes precedence over /{id} in Spring's matching, so "batch"
        // is never parsed as a Long id.
        try {
            // Example: "3, 5,,7" splits to ["3", " 5", "", "7"], and after trimming and dropping
            // blanks it becomes [3, 5, 7]. "," leaves an empty list, which the check below turns
            // into 400.
            List<Long> idList = Arrays.stream(ids.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(Long::parseLong)
                    .collect(Collectors.toList());
            if (idList.isEmpty()) {
                return Result.error(400, "ID列表不能为空");
            }
            // The count returned is the number reported by the service, not the size of the
            // requested list.
            int deletedCount = imageService.batchDeleteImages(idList);
            log.info("批量删除图片成功: count={}", deletedCount);
            return Result.success("批量删除成功", deletedCount);
        } catch (NumberFormatException e) {
            return Result.error(400, "ID格式不正确，请提供逗号分隔的数字ID");
        } catch (Exception e) {
            log.error("批量删除图片失败: {}", e.getMessage(), e);
            return Result.error(500, "批量删除失败: " + e.getMessage());
        }
    }

    /**
     * 获取图片统计信息
     */
    @Operation(summary = "获取图片统计", description = "获取图片统计信息，包括总数量、总大小、格式分布等")
    @GetMapping("/stats")
    public Result<ImageStatsResponse> getImageStats() {
        // As with /batch, the literal /stats path is matched before the GET /{id} pattern.
        try {
            ImageStatsResponse response = imageService.getImageStats();
            return Result.success(response);
        } catch (Exception e) {
            log.error("获取图片统计失败", e);
            return Result.error(500, "获取图片统计失败: " + e.getMessage());
        }
    }
}
