/*
 * Manages the exam paper lifecycle: draft previews built from the question bank, saved drafts,
 * publishing to departments and users, revoking, deleting and read views. Previews come from
 * ExamService and are not stored here; savePaper writes a draft row, and publishPaper turns it
 * into a published paper with one active assignment row plus one exam record per target user.
 * revokePaper and deletePaper undo that state in the database. The read paths share
 * convertToResponse, which reads the paper's active assignment from its stored JSON ID arrays.
 * Fastjson turns ID lists into JSON text, and Jackson reads that text back as trees for the entity
 * fields.
 */
package top.tqx.demo_1.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.dto.ExamPaperGenerateRequest;
import top.tqx.demo_1.dto.ExamPaperGenerateResponse;
import top.tqx.demo_1.dto.ExamPaperPreviewResponse;
import top.tqx.demo_1.dto.ExamPaperResponse;
import top.tqx.demo_1.dto.ExamPaperSaveRequest;
import top.tqx.demo_1.dto.ExamPublishRequest;
import top.tqx.demo_1.dto.PageResponse;
import top.tqx.demo_1.entity.Department;
import top.tqx.demo_1.entity.ExamAssignment;
import top.tqx.demo_1.entity.ExamPaper;
import top.tqx.demo_1.entity.ExamRecord;
import top.tqx.demo_1.entity.Question;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.mapper.DepartmentMapper;
import top.tqx.demo_1.mapper.ExamAssignmentMapper;
import top.tqx.demo_1.mapper.ExamPaperMapper;
import top.tqx.demo_1.mapper.ExamRecordMapper;
import top.tqx.demo_1.mapper.QuestionMapper;
import top.tqx.demo_1.mapper.UserMapper;
import top.tqx.demo_1.service.ExamPaperService;
import top.tqx.demo_1.service.ExamService;

@Service
public class ExamPaperServiceImpl implements ExamPaperService {

    /**
     * Used only for info logs on preview and for warnings when stored JSON cannot be parsed; those
     * parse failures never abort a request.
     */
    private static final Logger log = LoggerFactory.getLogger(ExamPaperServiceImpl.class);

    @Autowired
    private ExamPaperMapper examPaperMapper;

    @Autowired
    private ExamAssignmentMapper examAssignmentMapper;

    @Autowired
    private ExamRecordMapper examRecordMapper;

    @Autowired
    private QuestionMapper questionMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private DepartmentMapper departmentMapper;

    /**
     * Source of question selection; both preview methods go through its generatePaper, so the
     * selection rules live there and not in this class.
     */
    @Autowired
    private ExamService examService;

    /**
     * One shared Jackson mapper, used only for JSON read and write calls and never reconfigured,
     * so all requests can share it.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Returns the generated selection unchanged; nothing is persisted, so the paperId in the
     * result has no row in the paper table until a later savePaper call.
     */
    @Override
    public ExamPaperGenerateResponse previewPaper(ExamPaperGenerateRequest request, Long userId, Long deptId, Integer userType) {
        // 调用题库选题功能
        return examService.generatePaper(request, userId, deptId, userType);
    }

    @Override
    public ExamPaperPreviewResponse previewPaperWithDetails(ExamPaperGenerateRequest request, Long userId, Long deptId, Integer userType) {
        // The request body is not logged, only the caller's identity and scope.
        log.info("生成试卷预览详情: userId={}, deptId={}, userType={}", userId, deptId, userType);

        // 1. 生成试卷
        ExamPaperGenerateResponse generateResponse = examService.generatePaper(request, userId, deptId, userType);

        // 2. 转换为预览详情响应
        ExamPaperPreviewResponse previewResponse = new ExamPaperPreviewResponse();
        // Header fields are copied one by one from the generate result. A field added to both
        // response types must also be copied here, or it arrives null in the preview.
        previewResponse.setPaperId(generateResponse.getPaperId());
        previewResponse.setPaperTitle(generateResponse.getPaperTitle());
        previewResponse.setTotalScore(generateResponse.getTotalScore());
        previewResponse.setQuestionCount(generateResponse.getQuestionCount());
        previewResponse.setGeneratedAt(generateResponse.getGeneratedAt());
        previewResponse.setPermissionScope(generateResponse.getPermissionScope());
        previewResponse.setWarnings(generateResponse.getWarnings());

        // 3. 转换题目详情
        List<ExamPaperPreviewResponse.ExamPaperQuestionDetail> detailedQuestions = new java.util.ArrayList<>();
        // A null question list from the generator gives an empty list in the preview rather than
        // null, so clients can always iterate it.
        if (generateResponse.getQuestions() != null) {
            for (ExamPaperGenerateResponse.ExamPaperQuestion q : generateResponse.getQuestions()) {
                // Questions stay in generator order, with exactly one detail per generated
                // question, even when its content fails to parse.
                ExamPaperPreviewResponse.ExamPaperQuestionDetail detail = convertToDetailedQuestion(q);
                detailedQuestions.add(detail);
            }
        }
        previewResponse.setQuestions(detailedQuestions);

        log.info("试卷预览详情生成成功: paperId={}, questionCount={}", previewResponse.getPaperId(), previewResponse.getQuestionCount());
        return previewResponse;
    }

    /**
     * 将简单题目信息转换为详细题目信息
     */
    private ExamPaperPreviewResponse.ExamPaperQuestionDetail convertToDetailedQuestion(
            ExamPaperGenerateResponse.ExamPaperQuestion q) {
        // Builds the richer preview entry for one question. Metadata is copied directly; the
        // content object is rebuilt from known keys.
        ExamPaperPreviewResponse.ExamPaperQuestionDetail detail = new ExamPaperPreviewResponse.ExamPaperQuestionDetail();

        detail.setQuestionId(q.getQuestionId());
        detail.setQuestionType(q.getQuestionType());
        detail.setQuestionTypeName(q.getQuestionTypeName());
        detail.setDifficulty(q.getDifficulty());

        // 设置难度名称
        detail.setDifficultyName(getDifficultyName(q.getDifficulty()));

        detail.setScore(q.getScore());
        detail.setDocumentName(q.getDocumentName());
        detail.setKnowledgeBasePath(q.getKnowledgeBasePath());

        // 解析题目内容
        if (q.getContent() != null) {
            try {
                // Content may be any object type, so it is first written to JSON text with Jackson
                // and then read back as a fastjson JSONObject, giving uniform key access whatever
                // the original class was.
                String contentJson = objectMapper.writeValueAsString(q.getContent());
                JSONObject contentObj = JSONObject.parseObject(contentJson);

                ExamPaperPreviewResponse.QuestionContent questionContent = new ExamPaperPreviewResponse.QuestionContent();
                // Only the five keys stem, options, answer, explanation and data are copied. A key
                // that is absent stays null, and any other key in the content is dropped.
                if (contentObj.containsKey("stem")) {
                    questionContent.setStem(contentObj.getString("stem"));
                }
                if (contentObj.containsKey("options")) {
                    // Options, answer and data are kept as raw JSON values because their shape
                    // depends on the question type (a list, a map or a single value); stem and
                    // explanation are read as strings.
                    questionContent.setOptions(contentObj.get("options"));
                }
                if (contentObj.containsKey("answer")) {
                    questionContent.setAnswer(contentObj.get("answer"));
                }
                if (contentObj.containsKey("explanation")) {
                    questionContent.setExplanation(contentObj.getString("explanation"));
                }
                if (contentObj.containsKey("data")) {
                    questionContent.setData(contentObj.get("data"));
                }

                detail.setContent(questionContent);
            } catch (Exception e) {
                // If the content is not a JSON object, or serialization fails, the detail is still
                // returned with null content, so one bad question does not fail the whole preview.
                log.warn("解析题目内容失败: {}", e.getMessage());
            }
        }

        return detail;
    }

    /**
     * 获取难度名称
     */
    private String getDifficultyName(Integer difficulty) {
        // Maps levels 1 to 5 onto labels. A null or out-of-range level falls back to the level 3
        // label, so for example a difficulty of 0 or 9 shows the same label as 3.
        if (difficulty == null) return "中等";
        switch (difficulty) {
            case 1: return "简单";
            case 2: return "较易";
            case 3: return "中等";
            case 4: return "较难";
            case 5: return "困难";
            default: return "中等";
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ExamPaperResponse savePaper(ExamPaperSaveRequest request, Long userId) {
        // The userId must belong to an existing user, because the paper's owning department is
        // copied from that user row two steps below.
        User user = userMapper.selectById(userId);

        ExamPaper paper = new ExamPaper();
        // The business key is a random UUID string. Every later lookup in this class uses paperId,
        // not the numeric primary key.
        paper.setPaperId(UUID.randomUUID().toString());
        paper.setTitle(request.getTitle());
        paper.setDescription(request.getDescription());
        // A missing duration defaults to 120. A non-null value is narrowed with intValue, so its
        // fractional part or high bits are dropped.
        paper.setDuration(request.getDuration() != null ? request.getDuration().intValue() : 120);
        // Papers always start as drafts; only publishPaper moves them to published.
        paper.setStatus("draft");  // 设置为草稿状态
        paper.setPermissionScope(request.getPermissionScope());
        paper.setDeptId(user.getDeptId());

        try {
            // 使用JSONArray先将List<String>转换为JSON字符串
            String jsonStr = JSONArray.toJSONString(request.getQuestionIds());
            paper.setQuestionIds(objectMapper.readTree(jsonStr));
        } catch (Exception e) {
            throw new RuntimeException("解析题目ID列表失败", e);
        }

        // 计算总分和题目数量
        if (request.getQuestionIds() != null && !request.getQuestionIds().isEmpty()) {
            // One IN query loads all the listed questions. IDs that match no row simply add
            // nothing to the total.
            List<Question> questions = questionMapper.selectList(
                    new LambdaQueryWrapper<Question>().in(Question::getQuestionId, request.getQuestionIds())
            );
            BigDecimal totalScore = BigDecimal.ZERO;
            for (Question q : questions) {
                if (q.getScore() != null) {
                    // Null scores count as zero. Example: scores 5, null and 3 give a total of 8.
                    totalScore = totalScore.add(q.getScore());
                }
            }
            paper.setTotalScore(totalScore);
            // The count is the size of the request list, not the number of rows found. IDs [a, a,
            // b] with a worth 5 and b worth 3 give a count of 3, while the IN query returns a and
            // b once each, so the total is 8.
            paper.setQuestionCount(request.getQuestionIds().size());
        } else {
            paper.setQuestionCount(0);
            paper.setTotalScore(BigDecimal.ZERO);
        }

        paper.setCreatedBy(userId);
        paper.setCreatedAt(LocalDateTime.now());
        paper.setUpdatedAt(LocalDateTime.now());
        examPaperMapper.insert(paper);

        // The response omits questions and shows no assignment data, since a new draft has no
        // active assignment yet.
        return convertToResponse(paper, false);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void publishPaper(String paperId, ExamPublishRequest request, Long userId) {
        // Publish steps run in one transaction: paper update, assignment insert and record inserts
        // are all rolled back if any step throws.
        ExamPaper paper = examPaperMapper.selectOne(
                new LambdaQueryWrapper<ExamPaper>().eq(ExamPaper::getPaperId, paperId)
        );
        if (paper == null) {
            throw new RuntimeException("试卷不存在");
        }
        // 已发布的试卷须先撤销，否则会有两条生效的分配记录
        if ("published".equals(paper.getStatus())) {
            throw new RuntimeException("试卷已发布，请先撤销");
        }

        // 更新试卷状态
        paper.setStatus("published");
        // With no publish time in the request, the paper goes live at the moment of this call. The
        // deadline is copied as given and may be null.
        paper.setPublishTime(request.getPublishTime() != null ? request.getPublishTime() : LocalDateTime.now());
        paper.setDeadline(request.getDeadline());
        paper.setUpdatedAt(LocalDateTime.now());
        examPaperMapper.updateById(paper);

        // 创建试卷分配记录
        ExamAssignment assignment = new ExamAssignment();
        assignment.setPaperId(paperId);

        // 处理deptId和deptIds
        if (request.getDeptId() != null) {
            assignment.setDeptId(request.getDeptId());
        }

        // 处理多部门ID列表
        if (request.getDeptIds() != null && !request.getDeptIds().isEmpty()) {
            try {
                String jsonStr = JSONArray.toJSONString(request.getDeptIds());
                assignment.setDeptIds(objectMapper.readTree(jsonStr));
            } catch (Exception e) {
                throw new RuntimeException("解析部门ID列表失败", e);
            }
        }

        // 处理用户ID列表
        try {
            if (request.getUserIds() != null) {
                String jsonStr = JSONArray.toJSONString(request.getUserIds());
                assignment.setUserIds(objectMapper.readTree(jsonStr));
            }
            if (request.getExcludeUserIds() != null) {
                String jsonStr = JSONArray.toJSONString(request.getExcludeUserIds());
                assignment.setExcludeUserIds(objectMapper.readTree(jsonStr));
            }
        } catch (Exception e) {
            throw new RuntimeException("解析用户ID列表失败", e);
        }

        assignment.setStatus("active");
        // The assignment repeats the paper's publish time and deadline so each row carries its own
        // time window.
        assignment.setPublishTime(paper.getPublishTime());
        assignment.setDeadline(paper.getDeadline());
        assignment.setCreatedAt(LocalDateTime.now());
        assignment.setUpdatedAt(LocalDateTime.now());
        examAssignmentMapper.insert(assignment);

        // 获取需要分配的用户ID列表
        List<Long> targetUserIds = getTargetUserIds(request);
        // Each target user gets one not-started formal exam record with its own UUID; the list is
        // already de-duplicated, so no user gets two records from one publish.
        for (Long uid : targetUserIds) {
            ExamRecord record = new ExamRecord();
            record.setRecordId(UUID.randomUUID().toString());
            record.setPaperId(paperId);
            record.setAnswerType("formal_exam");
            record.setUserId(uid);
            record.setStatus("not_started");  // 初始状态为未开始
            record.setCreatedAt(LocalDateTime.now());
            record.setUpdatedAt(LocalDateTime.now());
            examRecordMapper.insert(record);
        }
    }

    /**
     * 获取目标用户ID列表（从发布请求中提取）
     */
    private List<Long> getTargetUserIds(ExamPublishRequest request) {
        // A set merges the sources, so a user reached through several departments or also listed
        // explicitly is counted once.
        Set<Long> userIds = new HashSet<>();

        // 处理单个部门ID
        if (request.getDeptId() != null) {
            // Department members count only when their status equals the enabled constant;
            // disabled users in the department are skipped.
            List<User> deptUsers = userMapper.selectList(
                    new LambdaQueryWrapper<User>()
                            .eq(User::getDeptId, request.getDeptId())
                            .eq(User::getStatus, CommonConstant.STATUS_ENABLE)
            );
            userIds.addAll(deptUsers.stream().map(User::getId).collect(Collectors.toList()));
        }

        // 处理多部门ID列表
        if (request.getDeptIds() != null && !request.getDeptIds().isEmpty()) {
            List<User> multiDeptUsers = userMapper.selectList(
                    new LambdaQueryWrapper<User>()
                            .in(User::getDeptId, request.getDeptIds())
                            .eq(User::getStatus, CommonConstant.STATUS_ENABLE)
            );
            userIds.addAll(multiDeptUsers.stream().map(User::getId).collect(Collectors.toList()));
        }

        // 处理指定用户ID列表
        if (request.getUserIds() != null) {
            // Explicit user IDs are added as given, without a status or existence check.
            userIds.addAll(request.getUserIds());
        }

        // 排除用户
        if (request.getExcludeUserIds() != null) {
            // Exclusions are applied last and so win over every source. Example: department users
            // 1, 2 and 3, userIds [3, 7] and excludeUserIds [2] give {1, 3, 7}.
            userIds.removeAll(request.getExcludeUserIds());
        }

        // The list order follows HashSet iteration and carries no meaning.
        return new ArrayList<>(userIds);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void revokePaper(String paperId) {
        ExamPaper paper = examPaperMapper.selectOne(
                new LambdaQueryWrapper<ExamPaper>().eq(ExamPaper::getPaperId, paperId)
        );
        // A missing paper is not an error. The assignment and record steps below still run for the
        // given paperId.
        if (paper != null) {
            // Going back to draft and clearing both times lets the paper pass publishPaper's
            // status check again.
            paper.setStatus("draft");
            paper.setPublishTime(null);
            paper.setDeadline(null);
            paper.setUpdatedAt(LocalDateTime.now());
            examPaperMapper.updateById(paper);
        }

        // 更新分配记录状态
        ExamAssignment updateAssignment = new ExamAssignment();
        // Only the status field is set on this entity, so other columns are left as they are.
        // Every assignment of the paper is marked, not only the active one.
        updateAssignment.setStatus("revoked");
        LambdaQueryWrapper<ExamAssignment> assignmentWrapper = new LambdaQueryWrapper<>();
        assignmentWrapper.eq(ExamAssignment::getPaperId, paperId);
        // Revoked assignments are kept while the exam records are deleted outright, so a
        // re-publish starts every user from a fresh not-started record.
        examAssignmentMapper.update(updateAssignment, assignmentWrapper);

        // 删除考试记录
        examRecordMapper.delete(
                new LambdaQueryWrapper<ExamRecord>().eq(ExamRecord::getPaperId, paperId)
        );
    }

    /**
     * Children are deleted before the paper: records, then assignments, then the paper row. All
     * three share one transaction, and an unknown paperId deletes nothing without raising an
     * error.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deletePaper(String paperId) {
        // 删除考试记录
        examRecordMapper.delete(
                new LambdaQueryWrapper<ExamRecord>().eq(ExamRecord::getPaperId, paperId)
        );

        // 删除分配记录
        examAssignmentMapper.delete(
                new LambdaQueryWrapper<ExamAssignment>().eq(ExamAssignment::getPaperId, paperId)
        );

        // 删除试卷
        examPaperMapper.delete(
                new LambdaQueryWrapper<ExamPaper>().eq(ExamPaper::getPaperId, paperId)
        );
    }

    @Override
    public ExamPaperResponse getPaperById(String paperId) {
        // Returns null rather than throwing when no paper has this paperId; the caller decides how
        // to report it.
        ExamPaper paper = examPaperMapper.selectOne(
                new LambdaQueryWrapper<ExamPaper>().eq(ExamPaper::getPaperId, paperId)
        );
        if (paper == null) return null;

        // Only this single-paper view loads question details, at one extra query per question ID.
        return convertToResponse(paper, true);
    }

    @Override
    public PageResponse<ExamPaperResponse> listPapers(String status, Integer page, Integer pageSize) {
        // Page and size are passed straight to the pagination object. The total comes from the
        // pagination query, not from the size of the returned list.
        Page<ExamPaper> pageQuery = new Page<>(page, pageSize);
        LambdaQueryWrapper<ExamPaper> wrapper = new LambdaQueryWrapper<>();
        // A null or empty status means no filter, so papers of every status are listed.
        if (status != null && !status.isEmpty()) {
            wrapper.eq(ExamPaper::getStatus, status);
        }
        wrapper.orderByDesc(ExamPaper::getCreatedAt);

        Page<ExamPaper> resultPage = examPaperMapper.selectPage(pageQuery, wrapper);
        List<ExamPaperResponse> responses = resultPage.getRecords().stream()
                .map(p -> convertToResponse(p, false))
                .collect(Collectors.toList());

        return new PageResponse<>(responses, resultPage.getTotal(), page, pageSize);
    }

    @Override
    public List<ExamPaperResponse> listPapersByDept(Long deptId) {
        // Filters on the paper's owning department, which savePaper copied from the creator, not
        // on the departments it was assigned to, and only published papers match.
        List<ExamPaper> papers = examPaperMapper.selectList(
                new LambdaQueryWrapper<ExamPaper>()
                        .eq(ExamPaper::getDeptId, deptId)
                        .eq(ExamPaper::getStatus, "published")
        );
        return papers.stream()
                .map(p -> convertToResponse(p, false))
                .collect(Collectors.toList());
    }

    /**
     * 获取试卷的分配信息（部门和用户）
     */
    @Override
    public Map<String, Object> getPaperAssignment(String paperId) {
        // Returns a loosely typed map for the client: assigned departments with names and codes,
        // explicit and excluded users, and a count of users targeted now.
        Map<String, Object> result = new HashMap<>();

        // 查询试卷生效的分配记录（撤销的记录不算）
        List<ExamAssignment> assignments = examAssignmentMapper.selectList(
                new LambdaQueryWrapper<ExamAssignment>().eq(ExamAssignment::getPaperId, paperId)
                        .eq(ExamAssignment::getStatus, "active")
        );

        // Without an active assignment, for example a draft or a revoked paper, the method returns
        // empty lists and a count of 0 instead of null.
        if (assignments == null || assignments.isEmpty()) {
            // 如果没有找到分配记录，返回空结果
            result.put("deptIds", new ArrayList<Long>());
            result.put("deptNames", new ArrayList<String>());
            result.put("userIds", new ArrayList<Long>());
            result.put("excludeUserIds", new ArrayList<Long>());
            result.put("targetUserCount", 0);
            return result;
        }

        // 解析deptIds
        ExamAssignment assignment = assignments.get(0);
        List<Long> deptIdList = new ArrayList<>();
        // A stored deptIds array takes precedence; the single deptId is used only when no array
        // was stored.
        if (assignment.getDeptIds() != null && !assignment.getDeptIds().isNull()) {
            if (assignment.getDeptIds().isArray()) {
                for (JsonNode node : assignment.getDeptIds()) {
                    // Jackson's asLong yields 0 for a node that is not numeric, so a malformed
                    // entry becomes department 0 rather than an error.
                    deptIdList.add(node.asLong());
                }
            }
        } else if (assignment.getDeptId() != null) {
            deptIdList.add(assignment.getDeptId());
        }
        result.put("deptIds", deptIdList);

        // 从部门表查询部门详细信息（包括名称）
        List<Map<String, Object>> deptInfoList = new ArrayList<>();
        if (!deptIdList.isEmpty()) {
            // Batch lookup by primary key. IDs with no department row are silently left out of the
            // depts list.
            List<Department> departments = departmentMapper.selectBatchIds(deptIdList);
            for (Department dept : departments) {
                Map<String, Object> deptInfo = new HashMap<>();
                deptInfo.put("id", dept.getId());
                deptInfo.put("name", dept.getDeptName());
                deptInfo.put("code", dept.getDeptCode());
                deptInfoList.add(deptInfo);
            }
        }
        result.put("depts", deptInfoList);

        // 解析userIds
        List<Long> userIdList = new ArrayList<>();
        if (assignment.getUserIds() != null && !assignment.getUserIds().isNull()) {
            if (assignment.getUserIds().isArray()) {
                for (JsonNode node : assignment.getUserIds()) {
                    userIdList.add(node.asLong());
                }
            }
        }
        result.put("userIds", userIdList);

        // 解析excludeUserIds
        List<Long> excludeUserIdList = new ArrayList<>();
        if (assignment.getExcludeUserIds() != null && !assignment.getExcludeUserIds().isNull()) {
            if (assignment.getExcludeUserIds().isArray()) {
                for (JsonNode node : assignment.getExcludeUserIds()) {
                    excludeUserIdList.add(node.asLong());
                }
            }
        }
        result.put("excludeUserIds", excludeUserIdList);

        // 计算目标用户数量
        Set<Long> targetUserIds = new HashSet<>();

        // 从部门查询用户
        if (!deptIdList.isEmpty()) {
            List<User> deptUsers = userMapper.selectList(
                    new LambdaQueryWrapper<User>()
                            .in(User::getDeptId, deptIdList)
                            .eq(User::getStatus, CommonConstant.STATUS_ENABLE)
            );
            targetUserIds.addAll(deptUsers.stream().map(User::getId).collect(Collectors.toList()));
        }

        // 添加指定用户
        if (!userIdList.isEmpty()) {
            targetUserIds.addAll(userIdList);
        }

        // 排除用户
        targetUserIds.removeAll(excludeUserIdList);

        // Example: two departments with 4 enabled users, userIds [9] and excludeUserIds [4] give 4
        // + 1 - 1 = 4, if 9 is not already a member and 4 is.
        result.put("targetUserCount", targetUserIds.size());

        return result;
    }

    /**
     * Shared mapper for every read path. Paper columns are always copied; assignment IDs are added
     * when an active assignment exists, and question details only when includeQuestions is true.
     */
    private ExamPaperResponse convertToResponse(ExamPaper paper, boolean includeQuestions) {
        ExamPaperResponse response = new ExamPaperResponse();
        response.setPaperId(paper.getPaperId());
        response.setTitle(paper.getTitle());
        response.setDescription(paper.getDescription());
        response.setTotalScore(paper.getTotalScore());
        response.setDuration(paper.getDuration());
        response.setQuestionCount(paper.getQuestionCount());
        response.setStatus(paper.getStatus());
        response.setPermissionScope(paper.getPermissionScope());
        response.setDeptId(paper.getDeptId());
        response.setCreatedBy(paper.getCreatedBy());
        response.setCreatedAt(paper.getCreatedAt());
        response.setUpdatedAt(paper.getUpdatedAt());
        response.setPublishTime(paper.getPublishTime());
        response.setDeadline(paper.getDeadline());

        // 查询该试卷的分配信息，获取deptIds和userIds
        if (paper.getPaperId() != null) {
            // Only the active assignment is used. Drafts and revoked papers leave the deptIds,
            // userIds and excludeUserIds fields unset.
            ExamAssignment assignment = examAssignmentMapper.selectOne(
                    new LambdaQueryWrapper<ExamAssignment>()
                            .eq(ExamAssignment::getPaperId, paper.getPaperId())
                            .eq(ExamAssignment::getStatus, "active")
            );
            if (assignment != null) {
                // 解析deptIds
                if (assignment.getDeptIds() != null && !assignment.getDeptIds().isNull()) {
                    try {
                        List<Long> deptIdList = new ArrayList<>();
                        if (assignment.getDeptIds().isArray()) {
                            for (JsonNode node : assignment.getDeptIds()) {
                                deptIdList.add(node.asLong());
                            }
                        }
                        response.setDeptIds(deptIdList);
                    } catch (Exception e) {
                        log.warn("解析deptIds失败: {}", e.getMessage());
                    }
                }

                // 解析userIds
                if (assignment.getUserIds() != null && !assignment.getUserIds().isNull()) {
                    try {
                        List<Long> userIdList = new ArrayList<>();
                        if (assignment.getUserIds().isArray()) {
                            for (JsonNode node : assignment.getUserIds()) {
                                userIdList.add(node.asLong());
                            }
                        }
                        response.setUserIds(userIdList);
                    } catch (Exception e) {
                        log.warn("解析userIds失败: {}", e.getMessage());
                    }
                }

                // 解析excludeUserIds
                if (assignment.getExcludeUserIds() != null && !assignment.getExcludeUserIds().isNull()) {
                    try {
                        List<Long> excludeUserIdList = new ArrayList<>();
                        if (assignment.getExcludeUserIds().isArray()) {
                            for (JsonNode node : assignment.getExcludeUserIds()) {
                                excludeUserIdList.add(node.asLong());
                            }
                        }
                        response.setExcludeUserIds(excludeUserIdList);
                    } catch (Exception e) {
                        log.warn("解析excludeUserIds失败: {}", e.getMessage());
                    }
                }
            }
        }

        // 解析questionIds列表
        if (includeQuestions && paper.getQuestionIds() != null) {
            List<String> questionIdList = new ArrayList<>();
            if (paper.getQuestionIds().isArray()) {
                for (JsonNode node : paper.getQuestionIds()) {
                    questionIdList.add(node.asText());
                }
            }

            // 查询题目详情
            List<ExamPaperResponse.ExamPaperQuestion> questions = new ArrayList<>();
            for (String qId : questionIdList) {
                // Questions are loaded one at a time to keep the paper's order. A missing question
                // is skipped, and a repeated ID appears once per repetition.
                Question question = questionMapper.selectOne(
                        new LambdaQueryWrapper<Question>().eq(Question::getQuestionId, qId)
                );
                if (question != null) {
                    ExamPaperResponse.ExamPaperQuestion q = new ExamPaperResponse.ExamPaperQuestion();
                    q.setQuestionId(question.getQuestionId());
                    q.setQuestionType(question.getQuestionType());
                    q.setDifficulty(question.getDifficulty());
                    q.setScore(question.getScore());
                    // The content is turned into a string here and parsed again below, so answer
                    // and analysis are read from that string form.
                    q.setContent(question.getContent() != null ? question.getContent().toString() : "");

                    // 从content中解析answer和analysis
                    if (question.getContent() != null) {
                        try {
                            // Only the answer and analysis keys are read. Content that is not a
                            // JSON object is logged and leaves both fields null while the question
                            // stays in the list.
                            JSONObject contentObj = JSONObject.parseObject(q.getContent());
                            if (contentObj != null) {
                                q.setAnswer(contentObj.getString("answer"));
                                q.setAnalysis(contentObj.getString("analysis"));
                            }
                        } catch (Exception e) {
                            log.warn("解析题目内容失败: {}", e.getMessage());
                        }
                    }
                    questions.add(q);
                }
            }
            response.setQuestions(questions);
        }

        return response;
    }
}
