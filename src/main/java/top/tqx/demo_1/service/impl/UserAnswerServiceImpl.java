/*
 * Records a user's answers to questions and builds a wrong-question notebook from them. Answers
 * are written one at a time, or in a transactional batch that overwrites an earlier row with the
 * same user, question, paper and answer type unless the type is formal_exam. Read paths query
 * answer rows through MyBatis-Plus lambda wrappers, then load the referenced questions and their
 * source files into maps keyed by question ID and file ID, and pass those maps to builder helpers
 * that fill response DTOs. The wrong-question paths count isCorrect 0 or 2 as wrong, join
 * favourites from the collection table by answer ID, and use one shared ObjectMapper to turn
 * stored JSON nodes into plain lists and objects.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.dto.ExamPaperGenerateResponse;
import top.tqx.demo_1.dto.UserAnswerQueryRequest;
import top.tqx.demo_1.dto.UserAnswerQueryResponse;
import top.tqx.demo_1.dto.WrongQuestionCollectRequest;
import top.tqx.demo_1.dto.WrongQuestionListRequest;
import top.tqx.demo_1.dto.WrongQuestionListResponse;
import top.tqx.demo_1.dto.WrongQuestionRedoRequest;
import top.tqx.demo_1.entity.File;
import top.tqx.demo_1.entity.Question;
import top.tqx.demo_1.entity.UserAnswer;
import top.tqx.demo_1.entity.WrongQuestionCollection;
import top.tqx.demo_1.mapper.FileMapper;
import top.tqx.demo_1.mapper.QuestionMapper;
import top.tqx.demo_1.mapper.UserAnswerMapper;
import top.tqx.demo_1.mapper.WrongQuestionCollectionMapper;
import top.tqx.demo_1.service.UserAnswerService;

/**
 * 用户答题记录服务实现类
 */
@Service
public class UserAnswerServiceImpl implements UserAnswerService {

    private static final Logger log = LoggerFactory.getLogger(UserAnswerServiceImpl.class);
    @Autowired
    private UserAnswerMapper userAnswerMapper;
    @Autowired
    private QuestionMapper questionMapper;
    @Autowired
    private FileMapper fileMapper;
    /**
     * Holds favourite rows keyed by user, with an optional answer ID and question ID; the toggle,
     * check, list and stats paths all read or write it.
     */
    @Autowired
    private WrongQuestionCollectionMapper wrongQuestionCollectionMapper;

    /**
     * Created here with default settings rather than injected, so it carries default Jackson
     * behaviour and not that of any Spring-managed mapper.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Reports failure as false instead of throwing. A zero affected-row count and any exception
     * both give false, so callers must check the result to know whether the row was stored.
     */
    @Override
    public boolean saveAnswer(UserAnswer userAnswer) {
        try {
            int result = userAnswerMapper.insert(userAnswer);
            if (result > 0) {
                log.info("用户答题记录保存成功: userId={}, questionId={}", userAnswer.getUserId(), userAnswer.getQuestionId());
                return true;
            } else {
                log.warn("用户答题记录保存失败: userId={}, questionId={}", userAnswer.getUserId(), userAnswer.getQuestionId());
                return false;
            }
        } catch (Exception e) {
            // The exception is passed last, so SLF4J logs its stack trace as well as filling the
            // message placeholder.
            log.error("用户答题记录保存异常: userId={}, questionId={}, error={}",
                    userAnswer.getUserId(), userAnswer.getQuestionId(), e.getMessage(), e);
            return false;
        }
    }

    /**
     * Upserts each answer inside one transaction, keyed on user, question, paper and answer type.
     * Because rollbackFor covers every Exception, a failure partway through undoes the rows
     * already written in the same call, so a batch is stored in full or not at all.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchSaveAnswers(List<UserAnswer> userAnswers) {
        // A null or empty list returns at once, without logging or touching the database.
        if (CollectionUtils.isEmpty(userAnswers)) {
            return;
        }

        log.info("开始批量保存答题记录: count={}", userAnswers.size());

        // Each element costs one lookup query plus one write, so a list of n answers makes 2n
        // round trips.
        for (UserAnswer ua : userAnswers) {
            // 检查是否已存在答题记录
            UserAnswer existing = userAnswerMapper.selectOne(new LambdaQueryWrapper<UserAnswer>()
                    .eq(UserAnswer::getUserId, ua.getUserId())
                    .eq(UserAnswer::getQuestionId, ua.getQuestionId())
                    .eq(UserAnswer::getPaperId, ua.getPaperId())
                    .eq(UserAnswer::getAnswerType, ua.getAnswerType()));

            // selectOne fails when more than one row matches, so the four-column key is expected
            // to be unique in the answer table.
            if (existing != null) {
                // 只有正式考试题目不能重复答题，其他类型允许覆盖更新
                if ("formal_exam".equals(ua.getAnswerType())) {
                    // Throwing here stops the loop and, through the transaction, rolls back the
                    // inserts and updates already made for earlier elements.
                    throw new RuntimeException("正式考试题目已答题，不能重复答题");
                }
                // 覆盖更新现有记录
                ua.setId(existing.getId());
                // The copied ID makes updateById target the existing row. The original creation
                // time is kept because the query paths below order and range-filter on createdAt.
                ua.setCreatedAt(existing.getCreatedAt()); // 保持原创建时间
                userAnswerMapper.updateById(ua);
            } else {
                userAnswerMapper.insert(ua);
            }
        }

        log.info("批量保存答题记录完成: count={}", userAnswers.size());
    }

    /**
     * Loads answers filtered by user and by paper or session, groups them, and returns per-group
     * details with score totals. The response starts as success with no groups and a zero count,
     * so a query that matches nothing returns that default rather than null.
     */
    @Override
    public UserAnswerQueryResponse queryUserAnswers(UserAnswerQueryRequest request) {
        UserAnswerQueryResponse response = new UserAnswerQueryResponse();
        response.setSuccess(true);
        response.setGroups(new ArrayList<>());
        response.setTotalCount(0);

        // 构建查询条件
        LambdaQueryWrapper<UserAnswer> queryWrapper = new LambdaQueryWrapper<>();

        // 按用户ID过滤
        if (request.getUserId() != null) {
            queryWrapper.eq(UserAnswer::getUserId, request.getUserId());
        }

        // 按试卷ID或会话ID过滤
        if (request.getPaperId() != null && !request.getPaperId().isEmpty()) {
            // A non-empty paper ID takes precedence and the session ID is then ignored. With
            // neither, every answer of the user is read, or every answer of all users if the user
            // ID is also null.
            queryWrapper.eq(UserAnswer::getPaperId, request.getPaperId());
        } else if (request.getSessionId() != null && !request.getSessionId().isEmpty()) {
            queryWrapper.eq(UserAnswer::getSessionId, request.getSessionId());
        }

        // 查询用户答题记录
        List<UserAnswer> userAnswers = userAnswerMapper.selectList(queryWrapper);

        if (CollectionUtils.isEmpty(userAnswers)) {
            log.info("未找到答题记录: paperId={}, sessionId={}, userId={}",
                    request.getPaperId(), request.getSessionId(), request.getUserId());
            return response;
        }

        // 按试卷ID或会话ID分组
        Map<String, List<UserAnswer>> groupedAnswers;
        String groupType;

        // The grouping key follows the same precedence as the filter. With a paper ID every row
        // already shares it, so there is one group. Otherwise rows are grouped by session, and
        // rows without a session fall into a group called unknown.
        if (request.getPaperId() != null && !request.getPaperId().isEmpty()) {
            // 按试卷ID分组
            groupedAnswers = userAnswers.stream()
                    .collect(Collectors.groupingBy(a -> a.getPaperId() != null ? a.getPaperId() : "unknown"));
            groupType = "exam";
        } else {
            // 按会话ID分组
            groupedAnswers = userAnswers.stream()
                    .collect(Collectors.groupingBy(a -> a.getSessionId() != null ? a.getSessionId() : "unknown"));
            groupType = "practice";
        }

        // 获取所有关联的题目
        Map<String, Question> questionMap = loadQuestions(userAnswers);

        // 获取所有关联的文档
        Map<String, File> fileMap = loadFiles(questionMap.values());

        // 构建分组响应
        for (Map.Entry<String, List<UserAnswer>> entry : groupedAnswers.entrySet()) {
            // groupingBy builds a HashMap, so the order of groups in the response is not defined.
            String groupId = entry.getKey();
            List<UserAnswer> answers = entry.getValue();

            UserAnswerQueryResponse.AnswerGroup group = new UserAnswerQueryResponse.AnswerGroup();
            group.setGroupType(groupType);
            group.setGroupId(groupId);
            group.setGroupName(buildGroupName(groupType, groupId));
            group.setCreatedAt(findEarliestCreatedAt(answers));
            group.setAnswers(new ArrayList<>());

            // Null scores and null max scores are skipped rather than counted as zero, so a row
            // with no max score adds nothing to the denominator.
            BigDecimal totalScore = BigDecimal.ZERO;
            BigDecimal totalMaxScore = BigDecimal.ZERO;
            int correctCount = 0;

            // 构建每道题的答题详情
            for (UserAnswer answer : answers) {
                // Details keep the order in which the query returned the rows, since groupingBy
                // appends to each list in encounter order.
                UserAnswerQueryResponse.AnswerDetail detail = buildAnswerDetail(answer, questionMap, fileMap);
                group.getAnswers().add(detail);

                // 统计分数
                if (answer.getScore() != null) {
                    totalScore = totalScore.add(answer.getScore());
                }
                if (answer.getMaxScore() != null) {
                    totalMaxScore = totalMaxScore.add(answer.getMaxScore());
                }
                // 统计正确数量
                if (answer.getIsCorrect() != null && answer.getIsCorrect() == 1) {
                    // Only code 1 counts here. A partially correct answer (2) adds its score to
                    // the total but not to the correct count.
                    correctCount++;
                }
            }

            // 计算统计数据
            group.setAnswerCount(group.getAnswers().size());
            group.setCorrectCount(correctCount);
            group.setTotalScore(totalScore);
            group.setTotalMaxScore(totalMaxScore);

            // 计算得分率
            if (totalMaxScore.compareTo(BigDecimal.ZERO) > 0) {
                // The rate is a percentage rounded half-up to two decimals. For example, 7 out of
                // 9 gives 700 / 9 = 77.777…, which is stored as 77.78.
                BigDecimal scoreRate = totalScore.multiply(BigDecimal.valueOf(100))
                        .divide(totalMaxScore, 2, RoundingMode.HALF_UP);
                group.setScoreRate(scoreRate);
            } else {
                // When the group's max-score total is not positive, the rate is zero instead of
                // dividing by zero.
                group.setScoreRate(BigDecimal.ZERO);
            }

            response.getGroups().add(group);
        }

        // The total counts answer rows across all groups, not the number of groups.
        response.setTotalCount(userAnswers.size());
        log.info("查询答题记录成功: totalCount={}, groups={}", response.getTotalCount(), response.getGroups().size());

        return response;
    }

    /**
     * 加载题目数据
     */
    private Map<String, Question> loadQuestions(List<UserAnswer> answers) {
        // Collects the distinct non-null question IDs so that one IN query fetches every question;
        // answers that share a question share one lookup.
        Set<String> questionIds = answers.stream()
                .map(UserAnswer::getQuestionId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // With no IDs, an empty map is returned and no query is made.
        if (CollectionUtils.isEmpty(questionIds)) {
            return Collections.emptyMap();
        }

        LambdaQueryWrapper<Question> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.in(Question::getQuestionId, questionIds);
        List<Question> questions = questionMapper.selectList(queryWrapper);

        // Collectors.toMap throws IllegalStateException on a duplicate key, so this relies on
        // question IDs being unique in the question table.
        return questions.stream()
                .collect(Collectors.toMap(Question::getQuestionId, q -> q));
    }

    /**
     * 加载文档信息
     */
    private Map<String, File> loadFiles(Collection<Question> questions) {
        // 题目的 document_id 记录其文件ID
        Set<String> fileIds = questions.stream()
                .map(Question::getDocumentId)
                .filter(id -> id != null && !id.isEmpty())
                .collect(Collectors.toSet());

        // Questions with no document ID contribute nothing, and when none has one no query is
        // made.
        if (CollectionUtils.isEmpty(fileIds)) {
            return Collections.emptyMap();
        }

        LambdaQueryWrapper<File> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.in(File::getId, fileIds);
        List<File> files = fileMapper.selectList(queryWrapper);

        // Keys are the file ID as a string, to match the string document IDs looked up by the
        // builders. For example, a file with ID 42 is stored under "42".
        return files.stream()
                .collect(Collectors.toMap(f -> String.valueOf(f.getId()), f -> f));
    }

    /**
     * 构建答题详情
     */
    private UserAnswerQueryResponse.AnswerDetail buildAnswerDetail(
            UserAnswer answer,
            Map<String, Question> questionMap,
            Map<String, File> fileMap) {

        // Copies the answer fields across and adds display text, then enriches the detail from the
        // preloaded maps without further queries. If the question is missing from questionMap, the
        // knowledge base, chunk, page and document fields stay null.
        UserAnswerQueryResponse.AnswerDetail detail = new UserAnswerQueryResponse.AnswerDetail();
        detail.setAnswerId(answer.getId());
        detail.setQuestionId(answer.getQuestionId());
        detail.setQuestionType(answer.getQuestionType());
        detail.setQuestionTypeName(mapQuestionTypeName(answer.getQuestionType()));
        detail.setScore(answer.getScore());
        detail.setMaxScore(answer.getMaxScore());
        detail.setIsCorrect(answer.getIsCorrect());
        detail.setIsCorrectText(mapIsCorrectText(answer.getIsCorrect()));
        detail.setFeedback(answer.getFeedback());
        detail.setGradingType(answer.getGradingType());
        detail.setTimeSpent(answer.getTimeSpent());
        detail.setAnsweredAt(answer.getCreatedAt());

        // 解析用户答案 - 保持原始对象结构
        if (answer.getUserAnswer() != null) {
            // treeToValue with Object.class maps JSON objects to maps, arrays to lists and scalars
            // to Java values, so the client gets the stored shape. If it fails, the field stays
            // null and only a warning is logged.
            try {
                // 转换为普通对象，保持原始结构（可能是字符串、对象或数组）
                detail.setUserAnswer(objectMapper.treeToValue(answer.getUserAnswer(), Object.class));
            } catch (Exception e) {
                log.warn("解析用户答案失败: {}", e.getMessage());
            }
        }

        // 从题目表获取题目详情
        Question question = questionMap.get(answer.getQuestionId());
        if (question != null) {
            detail.setKnowledgeBasePath(question.getKnowledgeBasePath());
            // 解析chunkIds
            if (question.getChunkIds() != null && !question.getChunkIds().isNull()) {
                // JSON null nodes are skipped along with Java null. A node that is not an array of
                // strings fails to convert and is only logged, leaving chunkIds null.
                try {
                    List<String> chunkIds = objectMapper.convertValue(question.getChunkIds(),
                            new TypeReference<List<String>>() {
                            });
                    detail.setChunkIds(chunkIds);
                } catch (Exception e) {
                    log.warn("解析chunk_ids失败: {}", e.getMessage());
                }
            }
            // 解析pageNumbers
            if (question.getPageNumbers() != null && !question.getPageNumbers().isNull()) {
                try {
                    // Each element must convert to Integer. If conversion fails, pageNumbers stays
                    // null while the chunk IDs set just before are kept.
                    List<Integer> pageNumbers = objectMapper.convertValue(question.getPageNumbers(),
                            new TypeReference<List<Integer>>() {
                            });
                    detail.setPageNumbers(pageNumbers);
                } catch (Exception e) {
                    log.warn("解析page_numbers失败: {}", e.getMessage());
                }
            }
            // 获取文档名称
            File file = fileMap.get(question.getDocumentId());
            // The lookup uses the question's document ID string, matching the string keys built in
            // loadFiles; if no file row is found, there is no document name.
            if (file != null) {
                detail.setDocumentName(file.getFileName());
            }
        }

        return detail;
    }

    /**
     * 映射题型名称
     */
    private String mapQuestionTypeName(String questionType) {
        // Null is handled before the switch, because switching on a null String throws
        // NullPointerException.
        if (questionType == null) {
            return "未知";
        }
        // Unrecognised codes are returned as they are, so an unknown type still shows its raw code
        // rather than a blank.
        return switch (questionType) {
            case "single_choice" -> "单选题";
            case "multiple_choice" -> "多选题";
            case "true_false" -> "判断题";
            case "fill_blank" -> "填空题";
            case "subjective" -> "简答题";
            default -> questionType;
        };
    }

    /**
     * 映射正确状态文本
     */
    private String mapIsCorrectText(Integer isCorrect) {
        // Null means ungraded. It is checked first because unboxing null for the switch would
        // throw NullPointerException.
        if (isCorrect == null) {
            return "未批改";
        }
        // Codes 1, 0 and 2 are the correct, wrong and partially correct values that the
        // wrong-question queries below filter on; any other integer gets the unknown label.
        return switch (isCorrect) {
            case 1 -> "正确";
            case 0 -> "错误";
            case 2 -> "部分正确";
            default -> "未知";
        };
    }

    /**
     * 构建分组名称
     */
    private String buildGroupName(String groupType, String groupId) {
        // Any type other than exam, including practice, gets the practice prefix in front of the
        // group ID.
        if ("exam".equals(groupType)) {
            return "试卷 - " + groupId;
        } else {
            return "练习 - " + groupId;
        }
    }

    /**
     * 找到最早的答题时间
     */
    private java.time.LocalDateTime findEarliestCreatedAt(List<UserAnswer> answers) {
        // Rows with no creation time are ignored; if no row has one, the group's creation time is
        // null.
        return answers.stream()
                .map(UserAnswer::getCreatedAt)
                .filter(Objects::nonNull)
                .min(java.time.LocalDateTime::compareTo)
                .orElse(null);
    }

    // ==================== 错题本相关方法 ====================

    @Override
    public WrongQuestionListResponse getWrongQuestions(Long userId, WrongQuestionListRequest request) {
        // Pages through the user's wrong answers, newest first, with optional type, time,
        // knowledge base and favourite filters. Every filter is added to the one wrapper before
        // selectPage, so the page total reflects them all. The stats are computed over all of the
        // user's wrong answers, ignoring the filters.
        WrongQuestionListResponse response = new WrongQuestionListResponse();

        // 查询条件：错题（答错或部分正确）
        LambdaQueryWrapper<UserAnswer> queryWrapper = new LambdaQueryWrapper<>();
        // The correctness test is nested with and(...) so that its OR sits in parentheses. Without
        // that, the OR would bind loosely and match rows with isCorrect 2 from every user.
        queryWrapper.eq(UserAnswer::getUserId, userId);
        // 答错（0）或部分正确（2）都算错题
        queryWrapper.and(wrapper -> wrapper
                .eq(UserAnswer::getIsCorrect, 0)
                .or()
                .eq(UserAnswer::getIsCorrect, 2)
        );

        // 按题型过滤
        if (request.getQuestionType() != null && !request.getQuestionType().isEmpty()) {
            queryWrapper.eq(UserAnswer::getQuestionType, request.getQuestionType());
        }

        // 按时间范围过滤（根据createdAt过滤，即用户实际答题时间）
        if (request.getStartTime() != null) {
            // Both bounds are inclusive, so an answer created exactly at startTime or endTime is
            // kept.
            queryWrapper.ge(UserAnswer::getCreatedAt, request.getStartTime());
        }
        if (request.getEndTime() != null) {
            queryWrapper.le(UserAnswer::getCreatedAt, request.getEndTime());
        }

        // 按知识库路径过滤（需要先关联questions表）
        if (request.getKnowledgeBasePath() != null && !request.getKnowledgeBasePath().isEmpty()) {
            // 获取该知识库下的所有题目ID
            Set<String> questionIds = getQuestionIdsByKnowledgeBasePath(request.getKnowledgeBasePath());
            // Returns early because no answer can match. The empty page echoes the requested page
            // and size, which must be non-null here for longValue to work.
            if (questionIds.isEmpty()) {
                // 如果没有匹配的题目，返回空结果
                response.setPage(new PageResult<>(new ArrayList<>(), 0L, request.getPage().longValue(), request.getPageSize().longValue()));
                response.setStats(new WrongQuestionListResponse.WrongQuestionStats());
                return response;
            }
            // The path is matched on the question table and applied to answers as an IN list of
            // question IDs, which grows with the number of questions under that path.
            queryWrapper.in(UserAnswer::getQuestionId, questionIds);
        }

        // 按收藏状态过滤在分页之前，页内条数和总数才与过滤一致
        if (request.getIsCollected() != null) {
            // With no favourites, asking for collected items adds the condition 1 = 0, giving an
            // empty page and a zero total. Asking for uncollected items adds nothing, because
            // every wrong answer qualifies.
            Set<Long> collectedIds = getCollectedAnswerIds(userId);
            if (collectedIds.isEmpty()) {
                if (request.getIsCollected()) {
                    queryWrapper.apply("1 = 0");
                }
            } else if (request.getIsCollected()) {
                queryWrapper.in(UserAnswer::getId, collectedIds);
            } else {
                // notIn excludes favourited answer IDs in SQL, so the page size and the total
                // count only uncollected rows.
                queryWrapper.notIn(UserAnswer::getId, collectedIds);
            }
        }

        // 按答题时间倒序
        queryWrapper.orderByDesc(UserAnswer::getCreatedAt);

        // 分页查询
        Page<UserAnswer> page = new Page<>(request.getPage(), request.getPageSize());
        // MyBatis-Plus pages start at 1; for example, page 2 with size 10 returns rows 11 to 20 of
        // the filtered, newest-first list.
        IPage<UserAnswer> iPage = userAnswerMapper.selectPage(page, queryWrapper);

        List<UserAnswer> wrongAnswers = iPage.getRecords();

        // 构建错题列表
        List<WrongQuestionListResponse.WrongQuestionItem> items = new ArrayList<>();

        // 获取所有题目和文档
        Map<String, Question> questionMap = loadQuestions(wrongAnswers);
        // Questions and files are loaded only for the answers on this page, so building the items
        // costs at most two IN queries instead of one lookup per item.
        Map<String, File> fileMap = loadFiles(questionMap.values());

        // 获取该用户所有已收藏的答题记录ID
        Set<Long> collectedAnswerIds = getCollectedAnswerIds(userId);

        // 获取每道题的错题次数
        Map<String, Long> wrongCountMap = getWrongCountMap(userId);

        // 处理每道错题
        for (UserAnswer answer : wrongAnswers) {
            // Favourite flags and per-question wrong counts come from sets built over all of the
            // user's rows, so an item's wrong count includes answers outside the current page and
            // filters.
            WrongQuestionListResponse.WrongQuestionItem item = buildWrongQuestionItem(
                    answer, questionMap, fileMap, collectedAnswerIds, wrongCountMap);
            items.add(item);
        }

        // 按收藏状态过滤（如果isCollected不为null）
        if (request.getIsCollected() != null) {
            // Filters the built items again by their isCollected flag, which comes from
            // collectedAnswerIds, read from the same collection rows as the SQL filter above.
            if (request.getIsCollected()) {
                // 只返回已收藏的
                items = items.stream()
                        .filter(item -> Boolean.TRUE.equals(item.getIsCollected()))
                        .collect(Collectors.toList());
            } else {
                // 只返回未收藏的
                items = items.stream()
                        .filter(item -> !Boolean.TRUE.equals(item.getIsCollected()))
                        .collect(Collectors.toList());
            }
        }

        // 构建分页结果
        PageResult<WrongQuestionListResponse.WrongQuestionItem> pageResult =
                new PageResult<>(items, iPage.getTotal(), request.getPage().longValue(), request.getPageSize().longValue());
        response.setPage(pageResult);

        // 计算统计数据
        response.setStats(calculateStats(userId));

        log.info("查询错题列表成功: userId={}, total={}", userId, iPage.getTotal());
        return response;
    }

    /**
     * Adds, updates or removes a user's favourite, depending on isCollected. With an answer ID it
     * matches on that ID, plus the question ID if one is given. With only a question ID it matches
     * on that. With neither it returns false and leaves the table untouched.
     */
    @Override
    @Transactional
    public boolean toggleWrongQuestionCollection(Long userId, WrongQuestionCollectRequest request) {
        // 支持按 answerId 或 questionId 收藏
        // 当 answerId 存在时，以 answerId 为主进行收藏（收藏答题记录）
        LambdaQueryWrapper<WrongQuestionCollection> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(WrongQuestionCollection::getUserId, userId);

        if (request.getAnswerId() != null) {
            // 按答题记录ID收藏
            queryWrapper.eq(WrongQuestionCollection::getAnswerId, request.getAnswerId());
            // 同时按questionId匹配
            if (request.getQuestionId() != null) {
                queryWrapper.eq(WrongQuestionCollection::getQuestionId, request.getQuestionId());
            }
        } else if (request.getQuestionId() != null) {
            // 按题目ID收藏
            queryWrapper.eq(WrongQuestionCollection::getQuestionId, request.getQuestionId());
        } else {
            return false;
        }

        // 按 questionId 时同一题可有多条收藏（各答题记录一条）
        List<WrongQuestionCollection> found = wrongQuestionCollectionMapper.selectList(queryWrapper);
        // A question-ID lookup can match several rows. Collecting then updates only the first row
        // returned, while uncollecting below deletes all of them.
        WrongQuestionCollection existing = found.isEmpty() ? null : found.get(0);

        // Only an explicit true collects; null and false both take the removal branch.
        if (Boolean.TRUE.equals(request.getIsCollected())) {
            // 收藏
            if (existing != null) {
                // 更新收藏记录
                existing.setNote(request.getNote());
                existing.setUpdatedAt(LocalDateTime.now());
                return wrongQuestionCollectionMapper.updateById(existing) > 0;
            } else {
                // 新建收藏
                WrongQuestionCollection collection = new WrongQuestionCollection();
                // The new row stores the answer ID and question ID exactly as given. A
                // question-only favourite therefore has a null answer ID, and
                // getCollectedAnswerIds leaves it out.
                collection.setUserId(userId);
                collection.setAnswerId(request.getAnswerId());
                collection.setQuestionId(request.getQuestionId());
                collection.setNote(request.getNote());
                collection.setCreatedAt(LocalDateTime.now());
                collection.setUpdatedAt(LocalDateTime.now());
                return wrongQuestionCollectionMapper.insert(collection) > 0;
            }
        } else {
            // 取消收藏
            if (existing != null) {
                // Deleting with the same wrapper removes every matching row, not only the one
                // found above.
                return wrongQuestionCollectionMapper.delete(queryWrapper) > 0;
            }
            // Removing a favourite that does not exist counts as success, so repeated uncollect
            // calls give the same result.
            return true; // 本来就没收藏
        }
    }

    /**
     * Builds a practice paper from the user's wrong answers. It takes at most questionCount
     * distinct questions, in the order the answers were read, and sums their scores.
     */
    @Override
    public ExamPaperGenerateResponse redoWrongQuestions(Long userId, WrongQuestionRedoRequest request) {
        ExamPaperGenerateResponse response = new ExamPaperGenerateResponse();

        // 查询错题
        List<UserAnswer> wrongAnswers;

        // Explicit answer IDs bypass the correctness, type and favourite filters. Only the user ID
        // restricts them, so listed answers that were correct are used too, and no ordering is
        // applied.
        if (request.getAnswerIds() != null && !request.getAnswerIds().isEmpty()) {
            // 按指定的答题记录ID查询
            LambdaQueryWrapper<UserAnswer> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(UserAnswer::getUserId, userId);
            queryWrapper.in(UserAnswer::getId, request.getAnswerIds());
            wrongAnswers = userAnswerMapper.selectList(queryWrapper);
        } else {
            // 查询全部错题
            LambdaQueryWrapper<UserAnswer> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(UserAnswer::getUserId, userId);
            queryWrapper.and(wrapper -> wrapper
                    .eq(UserAnswer::getIsCorrect, 0)
                    .or()
                    .eq(UserAnswer::getIsCorrect, 2)
            );

            // 按题型过滤
            if (request.getQuestionType() != null && !request.getQuestionType().isEmpty()) {
                queryWrapper.eq(UserAnswer::getQuestionType, request.getQuestionType());
            }

            // 按收藏状态过滤
            if (Boolean.TRUE.equals(request.getIsCollected())) {
                // 获取已收藏的答题记录ID列表
                Set<Long> collectedAnswerIds = getCollectedAnswerIds(userId);
                // Unlike getWrongQuestions, false or null here means no favourite filter; only
                // true narrows to favourited answers. An empty favourite set then yields no rows
                // through 1 = 0.
                if (!collectedAnswerIds.isEmpty()) {
                    queryWrapper.in(UserAnswer::getId, collectedAnswerIds);
                } else {
                    // 没有收藏时没有可重练的错题
                    queryWrapper.apply("1 = 0");
                }
            }

            // Newest first, so when a question repeats, its most recent wrong answer decides its
            // place in the paper.
            queryWrapper.orderByDesc(UserAnswer::getCreatedAt);
            wrongAnswers = userAnswerMapper.selectList(queryWrapper);
        }

        // 按顺序抽取指定数量的不重复题目
        Set<String> usedQuestionIds = new HashSet<>();
        List<ExamPaperGenerateResponse.ExamPaperQuestion> questions = new ArrayList<>();
        int count = 0;

        for (UserAnswer answer : wrongAnswers) {
            // A questionCount of zero or less yields an empty paper.
            if (count >= request.getQuestionCount()) {
                break;
            }
            // Skipping repeated question IDs keeps the paper free of duplicates. For example,
            // answers for Q1, Q1, Q2 with questionCount 2 produce Q1 then Q2.
            if (usedQuestionIds.contains(answer.getQuestionId())) {
                continue;
            }

            // 获取题目信息
            Question question = questionMapper.selectOne(new LambdaQueryWrapper<Question>()
                    .eq(Question::getQuestionId, answer.getQuestionId()));

            // An answer whose question is not found is skipped without using up the count, and its
            // ID is not marked as used. Each added question costs its own question query and
            // possibly a file query.
            if (question != null) {
                ExamPaperGenerateResponse.ExamPaperQuestion examQuestion =
                        new ExamPaperGenerateResponse.ExamPaperQuestion();
                examQuestion.setQuestionId(question.getQuestionId());
                examQuestion.setQuestionType(question.getQuestionType());
                examQuestion.setQuestionTypeName(mapQuestionTypeName(question.getQuestionType()));
                examQuestion.setDifficulty(question.getDifficulty());
                examQuestion.setScore(question.getScore());
                examQuestion.setContent(question.getContent());
                // document_name 为来源文件名，题目的 document_id 记录其文件ID
                File file = question.getDocumentId() != null ? fileMapper.selectById(question.getDocumentId()) : null;
                // A question with no document ID, or whose file is not found, gets a null document
                // name.
                examQuestion.setDocumentName(file != null ? file.getFileName() : null);
                examQuestion.setKnowledgeBasePath(question.getKnowledgeBasePath());

                questions.add(examQuestion);
                usedQuestionIds.add(answer.getQuestionId());
                count++;
            }
        }

        // 构建响应
        response.setPaperId("WRONG_REDO_" + System.currentTimeMillis());
        // The paper ID above uses the current epoch milliseconds, and the title embeds the
        // ISO-8601 local time from LocalDateTime.toString.
        response.setPaperTitle("错题重练 - " + LocalDateTime.now().toString());
        response.setQuestions(questions);
        response.setQuestionCount(questions.size());
        // The sum starts from zero, so an empty paper totals zero.
        response.setTotalScore(questions.stream()
                .map(ExamPaperGenerateResponse.ExamPaperQuestion::getScore)
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        response.setGeneratedAt(LocalDateTime.now());

        log.info("生成错题重练试卷成功: userId={}, questionCount={}", userId, questions.size());
        return response;
    }

    /**
     * Reuses the list query with page 1 and a page size of 10000, so at most that many wrong
     * answers are returned. The request object is modified in place, so the caller sees the new
     * page and size afterwards.
     */
    @Override
    public List<WrongQuestionListResponse.WrongQuestionItem> exportWrongQuestions(Long userId, WrongQuestionListRequest request) {
        // 获取所有符合条件的错题（不分页）
        request.setPage(1);
        request.setPageSize(10000); // 导出时获取足够多的数据

        WrongQuestionListResponse response = getWrongQuestions(userId, request);
        return response.getPage().getRecords();
    }

    /**
     * Reports whether any favourite row exists for this user and question ID, whether it was saved
     * per answer or per question. Null or empty inputs give false without a query.
     */
    @Override
    public boolean checkQuestionCollected(Long userId, String questionId) {
        if (userId == null || questionId == null || questionId.isEmpty()) {
            return false;
        }

        LambdaQueryWrapper<WrongQuestionCollection> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(WrongQuestionCollection::getUserId, userId);
        queryWrapper.eq(WrongQuestionCollection::getQuestionId, questionId);

        Long count = wrongQuestionCollectionMapper.selectCount(queryWrapper);
        return count > 0;
    }

    /**
     * 构建错题项
     */
    private WrongQuestionListResponse.WrongQuestionItem buildWrongQuestionItem(
            UserAnswer answer,
            Map<String, Question> questionMap,
            Map<String, File> fileMap,
            Set<Long> collectedAnswerIds,
            Map<String, Long> wrongCountMap) {

        // Fills one list item from the answer and the preloaded maps without querying. Fields
        // taken from the question stay null when the question is missing from questionMap.
        WrongQuestionListResponse.WrongQuestionItem item = new WrongQuestionListResponse.WrongQuestionItem();
        item.setAnswerId(answer.getId());
        item.setQuestionId(answer.getQuestionId());
        item.setQuestionType(answer.getQuestionType());
        item.setQuestionTypeName(mapQuestionTypeName(answer.getQuestionType()));
        item.setScore(answer.getScore());
        item.setMaxScore(answer.getMaxScore());
        item.setFeedback(answer.getFeedback());
        item.setAnsweredAt(answer.getCreatedAt());
        // 根据答题记录ID判断是否已收藏
        item.setIsCollected(collectedAnswerIds.contains(answer.getId()));
        // The count is the number of the user's wrong rows for this question across all papers and
        // sessions; the default of 1 applies when the question is absent from the map.
        item.setWrongCount(wrongCountMap.getOrDefault(answer.getQuestionId(), 1L).intValue());

        // 解析用户答案 - 保持原始对象结构
        if (answer.getUserAnswer() != null) {
            try {
                // 转换为普通对象，保持原始结构（可能是字符串、对象或数组）
                item.setUserAnswer(objectMapper.treeToValue(answer.getUserAnswer(), Object.class));
            } catch (Exception e) {
                log.warn("解析用户答案失败: {}", e.getMessage());
            }
        }

        // 从题目表获取题目详情
        Question question = questionMap.get(answer.getQuestionId());
        if (question != null) {
            item.setQuestionContent(question.getContent());
            item.setDifficulty(question.getDifficulty());
            item.setKnowledgeBasePath(question.getKnowledgeBasePath());

            // 提取正确答案
            if (question.getContent() != null) {
                try {
                    JsonNode contentNode = question.getContent();
                    // The correct answer is read from the question content under the key answer
                    // first, then correctAnswer. If neither key exists it stays null. The node is
                    // passed on as JSON, not converted.
                    if (contentNode.has("answer")) {
                        item.setCorrectAnswer(contentNode.get("answer"));
                    } else if (contentNode.has("correctAnswer")) {
                        item.setCorrectAnswer(contentNode.get("correctAnswer"));
                    }
                } catch (Exception e) {
                    log.warn("解析正确答案失败: {}", e.getMessage());
                }
            }

            // 解析标签
            if (question.getTags() != null && !question.getTags().isNull()) {
                // Tags use the same guard against Java null and JSON null as the chunk IDs. A tags
                // value that is not an array of strings leaves tags null and logs a warning.
                try {
                    List<String> tags = objectMapper.convertValue(question.getTags(),
                            new TypeReference<List<String>>() {
                            });
                    item.setTags(tags);
                } catch (Exception e) {
                    log.warn("解析tags失败: {}", e.getMessage());
                }
            }

            File file = fileMap.get(question.getDocumentId());
            if (file != null) {
                item.setDocumentName(file.getFileName());
            }
        }

        return item;
    }

    /**
     * 计算统计数据
     */
    private WrongQuestionListResponse.WrongQuestionStats calculateStats(Long userId) {
        // Counts all of the user's wrong answers by type, without filters or paging, so the
        // numbers describe the whole notebook rather than the current page.
        WrongQuestionListResponse.WrongQuestionStats stats = new WrongQuestionListResponse.WrongQuestionStats();

        // 查询所有错题
        LambdaQueryWrapper<UserAnswer> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(UserAnswer::getUserId, userId);
        queryWrapper.and(wrapper -> wrapper
                .eq(UserAnswer::getIsCorrect, 0)
                .or()
                .eq(UserAnswer::getIsCorrect, 2)
        );

        List<UserAnswer> allWrongAnswers = userAnswerMapper.selectList(queryWrapper);

        // 按题型统计
        int singleChoiceCount = 0;
        int multipleChoiceCount = 0;
        int trueFalseCount = 0;
        int fillBlankCount = 0;
        int subjectiveCount = 0;

        // Counts every wrong answer row, so a question answered wrongly three times adds three to
        // its type. Codes outside the five known types add to the total only.
        for (UserAnswer answer : allWrongAnswers) {
            switch (answer.getQuestionType()) {
                case "single_choice" -> singleChoiceCount++;
                case "multiple_choice" -> multipleChoiceCount++;
                case "true_false" -> trueFalseCount++;
                case "fill_blank" -> fillBlankCount++;
                case "subjective" -> subjectiveCount++;
            }
        }

        stats.setTotalWrongCount(allWrongAnswers.size());
        stats.setSingleChoiceCount(singleChoiceCount);
        stats.setMultipleChoiceCount(multipleChoiceCount);
        stats.setTrueFalseCount(trueFalseCount);
        stats.setFillBlankCount(fillBlankCount);
        stats.setSubjectiveCount(subjectiveCount);

        // 已收藏数量
        LambdaQueryWrapper<WrongQuestionCollection> collectionWrapper = new LambdaQueryWrapper<>();
        collectionWrapper.eq(WrongQuestionCollection::getUserId, userId);
        // Counts every collection row of the user, whether or not it refers to an answer.
        // Math.toIntExact throws ArithmeticException if the count exceeds the int range.
        stats.setCollectedCount(Math.toIntExact(wrongQuestionCollectionMapper.selectCount(collectionWrapper)));

        return stats;
    }

    /**
     * 获取已收藏的答题记录ID集合
     */
    private Set<Long> getCollectedAnswerIds(Long userId) {
        // Returns the answer IDs of the user's favourites. Rows saved by question ID alone have no
        // answer ID and are excluded by the IS NOT NULL condition.
        LambdaQueryWrapper<WrongQuestionCollection> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(WrongQuestionCollection::getUserId, userId);
        queryWrapper.isNotNull(WrongQuestionCollection::getAnswerId);
        List<WrongQuestionCollection> collections = wrongQuestionCollectionMapper.selectList(queryWrapper);
        return collections.stream()
                .map(WrongQuestionCollection::getAnswerId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * 获取已收藏的题目ID集合
     */
    private Set<String> getCollectedQuestionIds(Long userId) {
        // Gathers the question IDs of the user's favourites into a set, so several favourites for
        // one question collapse into one entry.
        LambdaQueryWrapper<WrongQuestionCollection> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(WrongQuestionCollection::getUserId, userId);
        queryWrapper.isNotNull(WrongQuestionCollection::getQuestionId);
        List<WrongQuestionCollection> collections = wrongQuestionCollectionMapper.selectList(queryWrapper);
        return collections.stream()
                .map(WrongQuestionCollection::getQuestionId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * 获取每道题的错题次数
     */
    private Map<String, Long> getWrongCountMap(Long userId) {
        // Reads every wrong answer of the user and counts rows per question ID; for example, wrong
        // answers on Q1, Q1 and Q2 give Q1 → 2 and Q2 → 1. groupingBy rejects a null key, so every
        // wrong answer is expected to have a question ID.
        LambdaQueryWrapper<UserAnswer> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(UserAnswer::getUserId, userId);
        queryWrapper.and(wrapper -> wrapper
                .eq(UserAnswer::getIsCorrect, 0)
                .or()
                .eq(UserAnswer::getIsCorrect, 2)
        );
        List<UserAnswer> wrongAnswers = userAnswerMapper.selectList(queryWrapper);

        return wrongAnswers.stream()
                .collect(Collectors.groupingBy(UserAnswer::getQuestionId, Collectors.counting()));
    }

    /**
     * 根据知识库路径获取题目ID列表
     */
    private Set<String> getQuestionIdsByKnowledgeBasePath(String knowledgeBasePath) {
        // The path must match exactly, so questions under longer sub-paths are not included;
        // getWrongQuestions uses the result as an IN list.
        LambdaQueryWrapper<Question> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(Question::getKnowledgeBasePath, knowledgeBasePath);
        List<Question> questions = questionMapper.selectList(queryWrapper);
        return questions.stream()
                .map(Question::getQuestionId)
                .collect(Collectors.toSet());
    }

}
