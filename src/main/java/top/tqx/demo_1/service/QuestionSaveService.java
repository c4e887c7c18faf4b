package top.tqx.demo_1.service;

import top.tqx.demo_1.dto.ExamGenerateRequest;
import top.tqx.demo_1.dto.ExamGenerateResponse;

/**
 * 题目保存服务接口
 */
public interface QuestionSaveService {
    
    /**
     * 将生成的题目保存到数据库
     * @param response AI生成响应
     * @param request 原始生成请求
     */
    void saveQuestionsToDatabase(ExamGenerateResponse response, ExamGenerateRequest request);
}
