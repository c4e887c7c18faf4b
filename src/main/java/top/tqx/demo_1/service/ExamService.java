/*
 * Declares question generation from document content, grading of answers with increasing context
 * (plain, with user and paper, then also session and answer type), grading tied to a stored
 * record, and paper generation. AsyncExamService runs generateQuestions on a worker thread and
 * turns any exception from it, including the declared IOException, into a FAILED file status.
 */
package top.tqx.demo_1.service;

import java.io.IOException;
import java.util.Map;

import top.tqx.demo_1.dto.ExamGenerateRequest;
import top.tqx.demo_1.dto.ExamGenerateResponse;
import top.tqx.demo_1.dto.ExamGradeRequest;
import top.tqx.demo_1.dto.ExamGradeResponse;
import top.tqx.demo_1.dto.ExamPaperGenerateRequest;
import top.tqx.demo_1.dto.ExamPaperGenerateResponse;
import top.tqx.demo_1.dto.ExamRecordResponse;
import top.tqx.demo_1.dto.ExamSaveRequest;

/**
 * 考试服务接口
 */

public interface ExamService {
    // 根据文档片段生成考试题目
    ExamGenerateResponse generateQuestions(ExamGenerateRequest request) throws IOException;
    
    // 根据文档片段生成考试题目（包含文件ID）
    Map<String, Object> generateQuestionsWithFileId(ExamGenerateRequest request);

    // 根据用户回答和标准答案进行评分
    ExamGradeResponse gradeAnswers(ExamGradeRequest request) throws IOException;

    // 根据用户回答和标准答案进行评分，包含userId和paperId
    ExamGradeResponse gradeAnswers(ExamGradeRequest request, Long userId, String paperId) throws IOException;

    // 根据用户回答和标准答案进行评分，包含userId、paperId、sessionId和answerType
    ExamGradeResponse gradeAnswers(ExamGradeRequest request, Long userId, String paperId, String sessionId, String answerType) throws IOException;

    /**
     * Unlike the other grading methods, this one grades against an existing record ID, returns a
     * record response and declares no checked exception.
     */
    ExamRecordResponse gradeAnswersForRecord(String recordId, ExamSaveRequest request, Long userId, String answerType);

    /**
     * Same arguments as ExamPaperService.previewPaper; userType is the requesting user's type.
     */
    ExamPaperGenerateResponse generatePaper(ExamPaperGenerateRequest request, Long userId, Long departmentId, Integer userType);
}
