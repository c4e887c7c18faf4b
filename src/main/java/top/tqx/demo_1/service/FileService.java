package top.tqx.demo_1.service;

import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.entity.File;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.vo.FileVO;

/**
 * 文件服务接口
 */
public interface FileService {
    
    /**
     * 上传文件
     */
    FileVO uploadFile(MultipartFile file, Long userId, Long deptId, Integer userType, Long targetDeptId, Boolean isPublic, Boolean autoVectorize);
    
    /**
     * 分页查询文件
     */
    PageResult<FileVO> pageFiles(Integer page, Integer size, String keyword, User currentUser);
    
    /**
     * 根据ID查询文件
     */
    FileVO getFileById(Long id, User currentUser);
    
    /**
     * 删除文件
     */
    void deleteFile(Long id);
    
    /**
     * 获取文件内容
     */
    byte[] getFileContent(Long id, User currentUser);
    
    /**
     * 从后端服务上传文件流
     */
    FileVO uploadStreamFromBackend(InputStream inputStream, String fileName, String contentType, Long userId, Long deptId) throws Exception;
    
    /**
     * 更新文件描述
     */
    void updateFileDescription(Long id, String description);
    
    /**
     * 获取文件实体（内部使用）
     */
    File getFileEntityById(Long id);
    
    /**
     * 更新文件实体（内部使用）
     */
    void updateFileEntity(File file);
    
    /**
     * 审批通过文件（管理员操作）
     */
    void approveFile(Long fileId, Long approverId);
    
    /**
     * 驳回文件（管理员操作）
     */
    void rejectFile(Long fileId, Long approverId);
    
    /**
     * 获取待审核文件列表
     */
    PageResult<FileVO> getPendingFiles(Integer page, Integer size);
}
