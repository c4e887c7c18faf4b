package top.tqx.demo_1.service;

import java.util.List;
import java.util.Map;

import top.tqx.demo_1.dto.ImageCreateRequest;
import top.tqx.demo_1.dto.ImageListResponse;
import top.tqx.demo_1.dto.ImageStatsResponse;
import top.tqx.demo_1.dto.ImageUpdateRequest;
import top.tqx.demo_1.entity.Image;

/**
 * 图片服务接口
 */
public interface ImageService {

    /**
     * 分页获取图片列表
     */
    ImageListResponse getImageList(Integer limit, Integer offset);

    /**
     * 获取图片
     */
    byte[] getImage(String imageId);

    /**
     * 获取图片统计
     */
    ImageStatsResponse getImageStats();
    
    /**
     * 创建图片记录
     */
    Image createImage(ImageCreateRequest request);
    
    /**
     * 根据ID获取图片
     */
    Image getImageById(Long id);
    
    /**
     * 更新图片
     */
    Image updateImage(Long id, ImageUpdateRequest request);
    
    /**
     * 删除图片
     */
    boolean deleteImage(Long id);
    
    /**
     * 批量删除图片
     */
    int batchDeleteImages(List<Long> ids);
    
    /**
     * 根据图片ID获取图片信息
     */
    Image getImageByImageId(String imageId);
    
    /**
     * 检查图片是否存在
     */
    boolean existsByImageId(String imageId);
    
    /**
     * 从URL下载并保存图片
     */
    Image downloadAndSaveImage(String imageId);
    
    /**
     * 从URL和元数据下载并保存图片
     */
    Image downloadAndSaveImageWithMetadata(Map<String, Object> metadata);
    
    /**
     * 获取图片详细信息
     */
    Map<String, Object> getImageInfo(String imageId);
    
}
