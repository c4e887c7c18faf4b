package top.tqx.demo_1.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.dto.QuestionCreateRequest;
import top.tqx.demo_1.dto.QuestionStatsRequest;
import top.tqx.demo_1.dto.QuestionStatsResponse;
import top.tqx.demo_1.dto.QuestionUpdateRequest;
import top.tqx.demo_1.entity.Question;

/**
 * 题目服务接口
 */
public interface QuestionService extends IService<Question> {
    
    /**
     * 上传文件并处理
     */
    String uploadAndProcessFile(MultipartFile file, String user, String customFileName) throws IOException;
    
    /**
     * 保存题目
     */
    boolean saveQuestion(Question question);
    
    /**
     * 根据题目ID查询
     */
    Question getByQuestionId(String questionId);
    
    /**
     * 更新题目审核状态
     */
    boolean updateReviewStatus(String questionId, String status, String reviewerComment);
    
    /**
     * 分页查询题目
     */
    PageResult<Question> pageQuestions(Integer page, Integer size, String questionType, Integer difficulty, String reviewStatus);
    
    /**
     * 获取待审核题目
     */
    List<Question> getPendingQuestions();
    
    /**
     * 创建题目
     */
    Question createQuestion(QuestionCreateRequest request);
    
    /**
     * 更新题目
     */
    Question updateQuestion(Long id, QuestionUpdateRequest request);
    
    /**
     * 根据ID删除题目
     */
    boolean deleteById(Long id);
    
    /**
     * 批量删除题目
     */
    int batchDelete(List<Long> ids);
    
    /**
     * 获取题目列表（支持多条件查询）
     */
    List<Question> listQuestions(String questionType, Integer difficulty, String reviewStatus, String documentName, Integer limit, Long userId, Long deptId, Integer userType);
    
    /**
     * 获取题目统计
     */
    QuestionStatsResponse getQuestionStats(QuestionStatsRequest request);
    
    /**
     * 根据文件ID软删除题目
     */
    int softDeleteByFileId(Long fileId);
    
    /**
     * 根据文档名称软删除题目
     */
    int softDeleteByDocumentName(String documentName);
}
