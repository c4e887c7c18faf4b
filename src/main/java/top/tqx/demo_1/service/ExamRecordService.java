/*
 * Declares exam-record operations: listing a user's papers by exam mode, starting an exam from a
 * paper, fetching, paging and deleting a paper's records.
 */
package top.tqx.demo_1.service;

import java.util.List;

import top.tqx.demo_1.dto.ExamRecordResponse;
import top.tqx.demo_1.dto.PageResponse;

/**
 * 考试记录服务接口
 */
public interface ExamRecordService {

    List<ExamRecordResponse> getUserPapers(Long userId, String examMode);

    ExamRecordResponse startExamByPaperId(String paperId, Long userId, String answerType);

    ExamRecordResponse getRecordById(String recordId);

    PageResponse<ExamRecordResponse> listRecords(String paperId, Integer page, Integer size);

    void deleteRecordsByPaperId(String paperId);
}
