/*
 * Checks an uploaded multipart file against a size cap and an extension whitelist, throwing
 * IllegalArgumentException at the first rule it breaks. The limits live in static fields so the
 * static validateFile can read them. Spring writes them through the instance setters when it
 * builds the component, and until then the built-in defaults apply.
 */
package top.tqx.demo_1.util;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * 上传文件校验工具类，限制取自 file.max-size 与 file.allowed-extensions 配置
 */
@Component
public class FileUtil {

    private static long maxFileSize = 104857600L;

    private static List<String> allowedExtensions = parseExtensions(
            ".doc,.docx,.xls,.xlsx,.ppt,.pptx,.pdf,.txt,.jpg,.jpeg,.png,.gif,.bmp");

    @Value("${file.max-size:104857600}")
    public void setMaxFileSize(long maxSize) {
        maxFileSize = maxSize;
    }

    @Value("${file.allowed-extensions:.doc,.docx,.xls,.xlsx,.ppt,.pptx,.pdf,.txt,.jpg,.jpeg,.png,.gif,.bmp}")
    public void setAllowedExtensions(String extensions) {
        allowedExtensions = parseExtensions(extensions);
    }

    /**
     * 校验上传文件：非空、大小、文件名（不得含路径成分）与扩展名，不合格时抛出 IllegalArgumentException
     */
    public static void validateFile(MultipartFile file) {
        // Checks run in a fixed order, so a null or empty file is reported before its size or name
        // is read; a size equal to the cap still passes.
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("文件不能为空");
        }
        if (file.getSize() > maxFileSize) {
            throw new IllegalArgumentException("文件大小超过限制: " + file.getOriginalFilename());
        }
        String fileName = file.getOriginalFilename();
        if (fileName == null || fileName.isBlank()) {
            throw new IllegalArgumentException("文件名不能为空");
        }
        // A name such as "a..b.txt" is refused too, because any ".." anywhere counts.
        if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
            throw new IllegalArgumentException("文件名不合法: " + fileName);
        }
        // The extension runs from the last dot and is lower-cased: "Report.Final.PDF" gives
        // ".pdf", and a name without a dot gives "".
        String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")).toLowerCase() : "";
        if (!allowedExtensions.contains(extension)) {
            throw new IllegalArgumentException("不支持的文件类型: " + extension + "，允许的类型: " + allowedExtensions);
        }
    }

    /**
     * Entries are trimmed and lower-cased, so " .PDF" in the property matches ".pdf".
     */
    private static List<String> parseExtensions(String extensions) {
        return Arrays.stream(extensions.split(",")).map(String::trim).map(String::toLowerCase).toList();
    }
}
