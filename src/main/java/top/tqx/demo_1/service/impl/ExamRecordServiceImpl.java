/*
 * Manages per-user exam records and their responses. It lists a user's records, starts an exam,
 * fetches a record, pages through records, and deletes all of a paper's records. Starting creates
 * the record on first use with status not_started, then moves not_started, pending or draft to
 * in_progress; a record already in_progress is returned unchanged. Each response is built by
 * convertToResponse and then filled in: a paper title from its own query, the question details
 * from getPaperQuestions when an exam starts, and graded answers from getUserAnswers once the
 * record is submitted or graded.
 */
package top.tqx.demo_1.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import top.tqx.demo_1.dto.ExamRecordResponse;
import top.tqx.demo_1.dto.PageResponse;
import top.tqx.demo_1.entity.ExamPaper;
import top.tqx.demo_1.entity.ExamRecord;
import top.tqx.demo_1.entity.Question;
import top.tqx.demo_1.entity.UserAnswer;
import top.tqx.demo_1.mapper.ExamPaperMapper;
import top.tqx.demo_1.mapper.ExamRecordMapper;
import top.tqx.demo_1.mapper.QuestionMapper;
import top.tqx.demo_1.mapper.UserAnswerMapper;
import top.tqx.demo_1.service.ExamRecordService;

@Service
public class ExamRecordServiceImpl implements ExamRecordService {
  private static final Logger log = LoggerFactory.getLogger(ExamRecordServiceImpl.class);
  
  @Autowired
  private ExamRecordMapper examRecordMapper;
  
  @Autowired
  private ExamPaperMapper examPaperMapper;
  
  @Autowired
  private QuestionMapper questionMapper;
  
  @Autowired
  private UserAnswerMapper userAnswerMapper;
  
  @Override
  public List<ExamRecordResponse> getUserPapers(Long userId, String answerType) {
    // Revoked records are excluded and the newest come first. Each record then costs one more
    // query for its paper title.
    List<ExamRecord> records = this.examRecordMapper.selectList(new LambdaQueryWrapper<ExamRecord>()
        .eq(ExamRecord::getUserId, userId)
        .eq(ExamRecord::getAnswerType, answerType)
        .ne(ExamRecord::getStatus, "revoked")
        .orderByDesc(ExamRecord::getCreatedAt));
    List<ExamRecordResponse> responses = new ArrayList<>();
    for (ExamRecord record : records) {
      ExamRecordResponse response = convertToResponse(record);
      response.setPaperTitle(getPaperTitle(record.getPaperId()));
      responses.add(response);
    } 
    return responses;
  }
  
  @Override
  @Transactional(rollbackFor = {Exception.class})
  public ExamRecordResponse startExamByPaperId(String paperId, Long userId, String answerType) {
    log.info("通过试卷ID开始考试: paperId={}, userId={}, answerType={}", paperId, userId, answerType);
    ExamPaper paper = this.examPaperMapper.selectOne(new LambdaQueryWrapper<ExamPaper>()
        .eq(ExamPaper::getPaperId, paperId));
    if (paper == null)
      throw new RuntimeException("试卷不存在"); 
    // At most one record is expected per paper, user and answer type, since selectOne fails when
    // several rows match.
    ExamRecord record = this.examRecordMapper.selectOne(new LambdaQueryWrapper<ExamRecord>()
        .eq(ExamRecord::getPaperId, paperId)
        .eq(ExamRecord::getUserId, userId)
        .eq(ExamRecord::getAnswerType, answerType));
    if (record == null) {
      log.info("创建新考试记录: paperId={}, userId={}, answerType={}", paperId, userId, answerType);
      record = new ExamRecord();
      // The random UUID becomes the recordId that getRecordById looks records up by.
      record.setRecordId(UUID.randomUUID().toString());
      record.setPaperId(paperId);
      record.setAnswerType(answerType);
      record.setUserId(userId);
      record.setStatus("not_started");
      record.setCreatedAt(LocalDateTime.now());
      record.setUpdatedAt(LocalDateTime.now());
      // A record inserted here goes straight on to the status checks below and becomes in_progress
      // within the same transaction.
      this.examRecordMapper.insert(record);
    } else {
      log.info("找到现有考试记录: recordId={}, currentStatus={}", record.getRecordId(), record.getStatus());
    } 
    String recordId = record.getRecordId();
    log.info("开始考试: recordId={}, currentStatus={}", recordId, record.getStatus());
    String status = record.getStatus();
    // On re-entry startTime and lastActiveTime are left as they were; the questions are rebuilt
    // all the same.
    if ("in_progress".equals(status)) {
      log.info("考试已在进行中，直接返回考试信息: recordId={}", recordId);
      ExamRecordResponse response = convertToResponse(record);
      response.setPaperTitle(paper.getTitle());
      response.setQuestions(getPaperQuestions(paper));
      return response;
    } 
    // Any status outside not_started, pending and draft, such as submitted or graded, makes the
    // start fail.
    if (!"not_started".equals(status) && !"pending".equals(status) && !"draft".equals(status)) {
      log.warn("考试状态不允许开始: recordId={}, currentStatus={}", recordId, status);
      throw new RuntimeException("考试状态不允许开始，当前状态: " + status);
    } 
    // startTime is reset each time a record leaves an allowed status, so a pending record that
    // starts again gets a fresh startTime.
    record.setStatus("in_progress");
    record.setStartTime(LocalDateTime.now());
    record.setLastActiveTime(LocalDateTime.now());
    record.setUpdatedAt(LocalDateTime.now());
    this.examRecordMapper.updateById(record);
    log.info("考试状态更新成功: recordId={}", recordId);
    ExamRecordResponse response = convertToResponse(record);
    response.setPaperTitle(paper.getTitle());
    response.setQuestions(getPaperQuestions(paper));
    return response;
  }
  
  /**
   * questionIds is read by its toString form as a JSON array of strings: ["q1","q2"] makes two
   * lookups, and the results keep that order. Ids with no matching question are skipped, and a
   * null list yields an empty result.
   */
  private List<ExamRecordResponse.ExamPaperQuestion> getPaperQuestions(ExamPaper paper) {
    List<ExamRecordResponse.ExamPaperQuestion> questions = new ArrayList<>();
    if (paper.getQuestionIds() != null) {
      List<String> questionIdList = JSONArray.parseArray(paper.getQuestionIds().toString(), String.class);
      for (String qId : questionIdList) {
        Question question = this.questionMapper.selectOne(new LambdaQueryWrapper<Question>()
            .eq(Question::getQuestionId, qId));
        if (question != null) {
          ExamRecordResponse.ExamPaperQuestion detail = new ExamRecordResponse.ExamPaperQuestion();
          detail.setQuestionId(question.getQuestionId());
          detail.setQuestionType(question.getQuestionType());
          detail.setDifficulty(question.getDifficulty());
          detail.setScore(question.getScore());
          // Content is passed on as its string form, and stays null when the question has none.
          detail.setContent((question.getContent() != null) ? question.getContent().toString() : null);
          questions.add(detail);
        } 
      } 
    } 
    return questions;
  }
  
  @Override
  public ExamRecordResponse getRecordById(String recordId) {
    ExamRecord record = this.examRecordMapper.selectOne(new LambdaQueryWrapper<ExamRecord>()
        .eq(ExamRecord::getRecordId, recordId));
    // An unknown recordId yields null, not an exception.
    if (record == null)
      return null; 
    ExamRecordResponse response = convertToResponse(record);
    response.setPaperTitle(getPaperTitle(record.getPaperId()));
    // Answers are attached only once the record is submitted or graded. They are matched by paper
    // and user rather than by record, so every answer this user gave on the paper is included.
    if ("submitted".equals(record.getStatus()) || "graded".equals(record.getStatus()))
      response.setAnswers(getUserAnswers(record.getPaperId(), record.getUserId())); 
    return response;
  }
  
  private List<ExamRecordResponse.AnswerDetail> getUserAnswers(String paperId, Long userId) {
    List<UserAnswer> userAnswers = this.userAnswerMapper.selectList(new LambdaQueryWrapper<UserAnswer>()
        .eq(UserAnswer::getPaperId, paperId)
        .eq(UserAnswer::getUserId, userId));
    // Each answer row becomes one detail carrying its question id, score, correctness and
    // feedback.
    return userAnswers.stream().map(ua -> {
          ExamRecordResponse.AnswerDetail detail = new ExamRecordResponse.AnswerDetail();
          detail.setQuestionId(ua.getQuestionId());
          detail.setScore(ua.getScore());
          // isCorrect is 1 for a correct answer. A null isCorrect is reported as false.
          detail.setIsCorrect(Integer.valueOf(1).equals(ua.getIsCorrect()));
          detail.setFeedback(ua.getFeedback());
          return detail;
        }).collect(Collectors.toList());
  }
  
  @Override
  public PageResponse<ExamRecordResponse> listRecords(String paperId, Integer page, Integer pageSize) {
    // A null or empty paperId lists records for all papers, ordered by submit time, latest first.
    Page<ExamRecord> pageQuery = new Page<>(page, pageSize);
    LambdaQueryWrapper<ExamRecord> wrapper = new LambdaQueryWrapper<>();
    if (paperId != null && !paperId.isEmpty())
      wrapper.eq(ExamRecord::getPaperId, paperId); 
    wrapper.orderByDesc(ExamRecord::getSubmitTime);
    Page<ExamRecord> resultPage = this.examRecordMapper.selectPage(pageQuery, wrapper);
    List<ExamRecordResponse> responses = resultPage.getRecords().stream().map(record -> {
          ExamRecordResponse r = convertToResponse(record);
          r.setPaperTitle(getPaperTitle(record.getPaperId()));
          return r;
        }).collect(Collectors.toList());
    // The requested page and pageSize are returned as given, next to the total that selectPage
    // reports.
    return new PageResponse<>(responses, resultPage.getTotal(), page, pageSize);
  }
  
  @Override
  @Transactional(rollbackFor = {Exception.class})
  public void deleteRecordsByPaperId(String paperId) {
    // Removes every user's records for the paper in one statement.
    this.examRecordMapper.delete(new LambdaQueryWrapper<ExamRecord>()
        .eq(ExamRecord::getPaperId, paperId));
  }
  
  /**
   * Fields are copied one by one. The title, questions and answers are left unset here, for the
   * callers to fill in.
   */
  private ExamRecordResponse convertToResponse(ExamRecord record) {
    ExamRecordResponse response = new ExamRecordResponse();
    response.setRecordId(record.getRecordId());
    response.setPaperId(record.getPaperId());
    response.setAnswerType(record.getAnswerType());
    response.setUserId(record.getUserId());
    response.setStatus(record.getStatus());
    response.setTotalScore(record.getTotalScore());
    response.setTimeSpent(record.getTimeSpent());
    response.setStartTime(record.getStartTime());
    response.setSubmitTime(record.getSubmitTime());
    response.setGradedTime(record.getGradedTime());
    return response;
  }
  
  private String getPaperTitle(String paperId) {
    ExamPaper paper = this.examPaperMapper.selectOne(new LambdaQueryWrapper<ExamPaper>()
        .eq(ExamPaper::getPaperId, paperId));
    // A missing paper gives an empty title instead of null.
    return (paper != null) ? paper.getTitle() : "";
  }
}
