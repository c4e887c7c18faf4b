/*
 * Declares paper assembly: previewing a generated paper scoped by user, department and user type,
 * then saving, publishing, revoking, deleting and looking up papers.
 */
package top.tqx.demo_1.service;

import java.util.List;
import java.util.Map;

import top.tqx.demo_1.dto.ExamPaperGenerateRequest;
import top.tqx.demo_1.dto.ExamPaperGenerateResponse;
import top.tqx.demo_1.dto.ExamPaperPreviewResponse;
import top.tqx.demo_1.dto.ExamPaperResponse;
import top.tqx.demo_1.dto.ExamPaperSaveRequest;
import top.tqx.demo_1.dto.ExamPublishRequest;
import top.tqx.demo_1.dto.PageResponse;

/**
 * 组卷服务接口
 */
public interface ExamPaperService {

    /**
     * 预览生成的试卷
     */
    ExamPaperGenerateResponse previewPaper(ExamPaperGenerateRequest request, Long userId, Long departmentId, Integer userType);

    /**
     * Takes the same scope as previewPaper but returns the detailed preview response type.
     */
    ExamPaperPreviewResponse previewPaperWithDetails(ExamPaperGenerateRequest request, Long userId, Long departmentId, Integer userType);

    ExamPaperResponse savePaper(ExamPaperSaveRequest request, Long userId);

    /**
     * The publish settings come in the request; the paper is addressed by its string ID.
     */
    void publishPaper(String paperId, ExamPublishRequest request, Long userId);

    void revokePaper(String paperId);

    void deletePaper(String paperId);

    ExamPaperResponse getPaperById(String paperId);

    /**
     * page and size control paging; status filters the list.
     */
    PageResponse<ExamPaperResponse> listPapers(String status, Integer page, Integer size);

    List<ExamPaperResponse> listPapersByDept(Long departmentId);

    /**
     * Assignment data comes back as a map keyed by string rather than a typed DTO.
     */
    Map<String, Object> getPaperAssignment(String paperId);
}
