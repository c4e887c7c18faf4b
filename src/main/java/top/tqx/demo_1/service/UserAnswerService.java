package top.tqx.demo_1.service;

import java.util.List;

import top.tqx.demo_1.dto.ExamPaperGenerateResponse;
import top.tqx.demo_1.dto.UserAnswerQueryRequest;
import top.tqx.demo_1.dto.UserAnswerQueryResponse;
import top.tqx.demo_1.dto.WrongQuestionCollectRequest;
import top.tqx.demo_1.dto.WrongQuestionListRequest;
import top.tqx.demo_1.dto.WrongQuestionListResponse;
import top.tqx.demo_1.dto.WrongQuestionRedoRequest;
import top.tqx.demo_1.entity.UserAnswer;

/**
 * 用户答题记录服务接口
 */
public interface UserAnswerService {
    
    /**
     * 保存用户答题记录
     */
    boolean saveAnswer(UserAnswer userAnswer);
    
    /**
     * 批量保存用户答题记录
     */
    void batchSaveAnswers(List<UserAnswer> userAnswers);
    
    /**
     * 查询用户答题记录列表
     */
    UserAnswerQueryResponse queryUserAnswers(UserAnswerQueryRequest request);
    
    /**
     * 获取错题列表
     */
    WrongQuestionListResponse getWrongQuestions(Long userId, WrongQuestionListRequest request);
    
    /**
     * 收藏/取消收藏错题
     */
    boolean toggleWrongQuestionCollection(Long userId, WrongQuestionCollectRequest request);
    
    /**
     * 重做错题
     */
    ExamPaperGenerateResponse redoWrongQuestions(Long userId, WrongQuestionRedoRequest request);
    
    /**
     * 导出错题集
     */
    List<WrongQuestionListResponse.WrongQuestionItem> exportWrongQuestions(Long userId, WrongQuestionListRequest request);
    
    /**
     * 检查题目是否已收藏
     */
    boolean checkQuestionCollected(Long userId, String questionId);
}
