/*
 * Reads answer records and wrong-question collection records through two MyBatis-Plus mappers and
 * reports problems as coded issues marked "error" or "warn". validateSyncIntegrity checks one
 * user, optionally narrowed to one paper and session. It checks field completeness and isCorrect
 * values, recounts wrong answers against a database count, and checks that each collection refers
 * to an existing answer id. validateAllUsers runs that check with no filters for every user id
 * found in the answer table and keeps only the error-level issues. validateRecentAnswers pages
 * through every record created since a given time. The success flag each method sets is false
 * whenever any issue has severity "error".
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import top.tqx.demo_1.entity.UserAnswer;
import top.tqx.demo_1.entity.WrongQuestionCollection;
import top.tqx.demo_1.mapper.UserAnswerMapper;
import top.tqx.demo_1.mapper.WrongQuestionCollectionMapper;

/**
 * 错题数据同步验证器
 * 用于校验答题记录字段完整性、错题统计一致性和错题收藏引用一致性
 */
@Component
public class WrongQuestionSyncValidator {

    private static final Logger log = LoggerFactory.getLogger(WrongQuestionSyncValidator.class);

    /**
     * Used for whole-row lists, id-only lists, counts, the distinct user-id column and paged
     * reads.
     */
    @Autowired
    private UserAnswerMapper userAnswerMapper;

    /**
     * Only read here, always by user id alone.
     */
    @Autowired
    private WrongQuestionCollectionMapper wrongQuestionCollectionMapper;

    /**
     * 验证单个用户的答题数据同步完整性
     * 检查项：
     * 1. question_id/paper_id/session_id字段完整性及isCorrect取值
     * 2. 错题统计与数据库查询结果是否一致
     * 3. 错题收藏是否引用了不存在的答题记录
     */
    public ValidationResult validateSyncIntegrity(Long userId, String paperId, String sessionId) {
        // The inputs and the time are echoed into the result so a caller can tell which scope it
        // describes.
        ValidationResult result = new ValidationResult();
        result.setUserId(userId);
        result.setPaperId(paperId);
        result.setSessionId(sessionId);
        result.setValidationTime(LocalDateTime.now());

        List<ValidationIssue> issues = new ArrayList<>();

        // 1. 校验用户答题记录完整性
        LambdaQueryWrapper<UserAnswer> queryWrapper = new LambdaQueryWrapper<>();
        // A null or empty paperId or sessionId means "no filter", so passing empty strings widens
        // the check to all the user's records.
        queryWrapper.eq(UserAnswer::getUserId, userId);
        if (paperId != null && !paperId.isEmpty()) {
            queryWrapper.eq(UserAnswer::getPaperId, paperId);
        }
        if (sessionId != null && !sessionId.isEmpty()) {
            queryWrapper.eq(UserAnswer::getSessionId, sessionId);
        }

        List<UserAnswer> userAnswers = userAnswerMapper.selectList(queryWrapper);

        // This early return leaves success at the boolean default false and every count at zero,
        // although the only issue added is a warning; validateAllUsers counts such a result as a
        // failed user.
        if (userAnswers.isEmpty()) {
            issues.add(new ValidationIssue("NO_ANSWERS", "未找到用户答题记录", "warn"));
            result.setIssues(issues);
            return result;
        }

        // 2. 统计答题数据
        int totalCount = userAnswers.size();
        int correctCount = 0;
        int wrongCount = 0;
        int partialCount = 0;
        int unknownCount = 0;
        // HashSet accepts null, so a missing field counts as one distinct value: paper ids "A",
        // null, "A" give a uniquePaperCount of 2.
        Set<String> paperIds = new HashSet<>();
        Set<String> sessionIds = new HashSet<>();
        Set<String> questionIds = new HashSet<>();

        List<String> missingQuestionIds = new ArrayList<>();
        List<String> missingPaperIds = new ArrayList<>();
        List<String> missingSessionIds = new ArrayList<>();

        for (UserAnswer answer : userAnswers) {
            paperIds.add(answer.getPaperId());
            sessionIds.add(answer.getSessionId());
            questionIds.add(answer.getQuestionId());

            // 检查关键字段完整性
            if (answer.getQuestionId() == null || answer.getQuestionId().isEmpty()) {
                // Only the size of these id lists reaches the issues, not the ids themselves.
                missingQuestionIds.add(String.valueOf(answer.getId()));
            }
            if (answer.getPaperId() == null || answer.getPaperId().isEmpty()) {
                missingPaperIds.add(String.valueOf(answer.getId()));
            }
            if (answer.getSessionId() == null || answer.getSessionId().isEmpty()) {
                missingSessionIds.add(String.valueOf(answer.getId()));
            }

            // 统计正确/错题，空值按未知处理
            Integer isCorrect = answer.getIsCorrect();
            if (isCorrect != null && isCorrect == 1) {
                correctCount++;
            } else if (isCorrect != null && isCorrect == 0) {
                wrongCount++;
            } else if (isCorrect != null && isCorrect == 2) {
                partialCount++;
            } else {
                unknownCount++;
                issues.add(new ValidationIssue("UNKNOWN_IS_CORRECT",
                        "答题记录ID " + answer.getId() + " 的isCorrect值未知: " + isCorrect, "warn"));
            }
        }

        // 3. 添加问题列表
        if (!missingQuestionIds.isEmpty()) {
            issues.add(new ValidationIssue("MISSING_QUESTION_ID",
                    "存在缺少question_id的答题记录: " + missingQuestionIds.size() + "条", "error"));
        }
        if (!missingPaperIds.isEmpty()) {
            issues.add(new ValidationIssue("MISSING_PAPER_ID",
                    "存在缺少paper_id的答题记录: " + missingPaperIds.size() + "条", "warn"));
        }
        if (!missingSessionIds.isEmpty()) {
            issues.add(new ValidationIssue("MISSING_SESSION_ID",
                    "存在缺少session_id的答题记录: " + missingSessionIds.size() + "条", "warn"));
        }
        if (unknownCount > 0) {
            issues.add(new ValidationIssue("INVALID_IS_CORRECT",
                    "存在isCorrect值无效的答题记录: " + unknownCount + "条", "error"));
        }

        // 4. 校验错题统计
        LambdaQueryWrapper<UserAnswer> wrongQuery = new LambdaQueryWrapper<>();
        wrongQuery.eq(UserAnswer::getUserId, userId);
        // The and(...) groups the two isCorrect alternatives in parentheses, so the user, paper
        // and session conditions apply to both of them and the OR cannot escape the filters.
        wrongQuery.and(w -> w.eq(UserAnswer::getIsCorrect, 0).or().eq(UserAnswer::getIsCorrect, 2));
        if (paperId != null && !paperId.isEmpty()) {
            wrongQuery.eq(UserAnswer::getPaperId, paperId);
        }
        if (sessionId != null && !sessionId.isEmpty()) {
            wrongQuery.eq(UserAnswer::getSessionId, sessionId);
        }

        // This count uses the same filters as the first query. Example: 3 wrong plus 1 partial
        // found in the loop must match a database count of 4, otherwise an error is added.
        int expectedWrongCount = userAnswerMapper.selectCount(wrongQuery).intValue();
        if (wrongCount + partialCount != expectedWrongCount) {
            issues.add(new ValidationIssue("WRONG_COUNT_MISMATCH",
                    "错题统计不一致: 计算值=" + (wrongCount + partialCount) + ", 查询值=" + expectedWrongCount,
                    "error"));
        }

        // 5. 校验错题收藏数据一致性
        LambdaQueryWrapper<WrongQuestionCollection> collectionQuery = new LambdaQueryWrapper<>();
        // Collections are not narrowed by paper or session, so collectedCount covers the user's
        // whole collection set even for a filtered check.
        collectionQuery.eq(WrongQuestionCollection::getUserId, userId);

        List<WrongQuestionCollection> collections = wrongQuestionCollectionMapper.selectList(collectionQuery);

        // 检查收藏中的answerId是否都在已查出的答题记录中
        Set<Long> collectedAnswerIds = collections.stream()
                .map(WrongQuestionCollection::getAnswerId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // The collections are loaded for the user as a whole, so their answers are looked up among
        // all of the user's records; those are read again only when a paper or session filter
        // narrowed the records above.
        boolean filtered = (paperId != null && !paperId.isEmpty()) || (sessionId != null && !sessionId.isEmpty());
        // The reload selects only the id column, which is all the set below needs.
        Set<Long> answerIds = (filtered ? userAnswerMapper.selectList(new LambdaQueryWrapper<UserAnswer>()
                        .select(UserAnswer::getId).eq(UserAnswer::getUserId, userId)) : userAnswers).stream()
                .map(UserAnswer::getId)
                .collect(Collectors.toSet());

        for (Long collectedId : collectedAnswerIds) {
            // Each distinct collected id that is absent from the user's answers produces its own
            // error issue.
            if (!answerIds.contains(collectedId)) {
                issues.add(new ValidationIssue("STALE_COLLECTION",
                        "收藏记录引用了不存在的答题记录: answerId=" + collectedId, "error"));
            }
        }

        // 6. 设置结果
        result.setTotalAnswers(totalCount);
        result.setCorrectCount(correctCount);
        result.setWrongCount(wrongCount);
        result.setPartialCount(partialCount);
        result.setUnknownCount(unknownCount);
        // This is the number of collection rows, including any whose answerId was null and so was
        // never checked.
        result.setCollectedCount(collections.size());
        result.setUniquePaperCount(paperIds.size());
        result.setUniqueSessionCount(sessionIds.size());
        result.setUniqueQuestionCount(questionIds.size());
        result.setIssues(issues);

        // 判断是否通过
        result.setSuccess(issues.stream().noneMatch(i -> "error".equals(i.getSeverity())));

        log.info("数据同步验证完成: userId={}, total={}, correct={}, wrong={}, partial={}, success={}",
                userId, totalCount, correctCount, wrongCount, partialCount, result.isSuccess());

        return result;
    }

    /**
     * 批量验证所有用户
     */
    public ValidationResult validateAllUsers(int pageSize) {
        ValidationResult result = new ValidationResult();
        result.setValidationTime(LocalDateTime.now());
        result.setIssues(new ArrayList<>());

        // 查询所有有答题记录的用户
        LambdaQueryWrapper<UserAnswer> userQuery = new LambdaQueryWrapper<>();
        // Selecting only user_id and grouping by it yields one row per distinct user who has
        // answers.
        userQuery.select(UserAnswer::getUserId);
        userQuery.groupBy(UserAnswer::getUserId);

        // selectObjs returns the first column of each row as a plain Object, whose exact numeric
        // type depends on the driver.
        List<Object> userIds = userAnswerMapper.selectObjs(userQuery);

        int totalUsers = userIds.size();
        int failedUsers = 0;
        int totalAnswers = 0;
        int totalWrong = 0;

        for (Object userIdObj : userIds) {
            // Casting through Number accepts Integer, Long or other numeric column types alike.
            Long userId = ((Number) userIdObj).longValue();
            // Each user is checked with no paper or session filter, which costs three queries per
            // user: the answer list, the wrong count and the collection list.
            ValidationResult userResult = validateSyncIntegrity(userId, null, null);

            totalAnswers += userResult.getTotalAnswers();
            // Partial answers are added to the wrong total here, matching how the per-user check
            // compares its wrong count.
            totalWrong += userResult.getWrongCount() + userResult.getPartialCount();

            if (!userResult.isSuccess()) {
                failedUsers++;
                // 只记录错误级别的问题
                for (ValidationIssue issue : userResult.getIssues()) {
                    if ("error".equals(issue.getSeverity())) {
                        result.getIssues().add(new ValidationIssue(issue.getCode(),
                                "用户 " + userId + ": " + issue.getMessage(), issue.getSeverity()));
                    }
                }
            }
        }

        result.setTotalAnswers(totalAnswers);
        result.setWrongCount(totalWrong);
        // The overall run passes only if every user passed. Because the per-user flag is false
        // after the no-answers early return, such a user also counts as failed.
        result.setSuccess(failedUsers == 0);
        result.setMessage(String.format("共验证 %d 个用户, %d 条答题记录, %d 条错题, 失败 %d 个用户",
                totalUsers, totalAnswers, totalWrong, failedUsers));

        log.info("全量数据同步验证完成: users={}, totalAnswers={}, totalWrong={}, failedUsers={}",
                totalUsers, totalAnswers, totalWrong, failedUsers);

        return result;
    }

    /**
     * 验证最近同步的数据
     * @param startTime 答题记录创建时间下限
     */
    public ValidationResult validateRecentAnswers(LocalDateTime startTime) {
        ValidationResult result = new ValidationResult();
        result.setValidationTime(LocalDateTime.now());
        result.setIssues(new ArrayList<>());

        LambdaQueryWrapper<UserAnswer> queryWrapper = new LambdaQueryWrapper<>();
        // Only records whose creation time is at or after startTime are selected.
        queryWrapper.ge(UserAnswer::getCreatedAt, startTime);

        // Records are read 1000 a page, in id order, and every page is inspected, so the checks
        // cover the same records as the total and the message.
        queryWrapper.orderByAsc(UserAnswer::getId);
        // The first page runs the count query, which supplies both getTotal and getPages. Later
        // pages pass false as the third Page argument, which skips recounting. Example: 2500
        // matching rows give 3 pages, so the loop fetches pages 2 and 3.
        Page<UserAnswer> page = new Page<>(1, 1000);
        IPage<UserAnswer> iPage = userAnswerMapper.selectPage(page, queryWrapper);
        // The first page's records are copied into a new list so that later pages can be appended
        // with addAll.
        List<UserAnswer> recentAnswers = new ArrayList<>(iPage.getRecords());
        for (long p = 2; p <= iPage.getPages(); p++) {
            recentAnswers.addAll(userAnswerMapper.selectPage(new Page<>(p, 1000, false), queryWrapper).getRecords());
        }

        int missingPaperId = 0;
        int missingSessionId = 0;
        int invalidIsCorrect = 0;

        for (UserAnswer answer : recentAnswers) {
            if (answer.getPaperId() == null || answer.getPaperId().isEmpty()) {
                missingPaperId++;
            }
            if (answer.getSessionId() == null || answer.getSessionId().isEmpty()) {
                missingSessionId++;
            }
            Integer isCorrect = answer.getIsCorrect();
            // Valid values are 0, 1 and 2 inclusive. Unlike the per-user check, bad records get no
            // individual issue, only this one count.
            if (isCorrect == null || (isCorrect < 0 || isCorrect > 2)) {
                invalidIsCorrect++;
            }
        }

        if (missingPaperId > 0) {
            result.getIssues().add(new ValidationIssue("RECENT_MISSING_PAPER_ID",
                    "最近答题记录中缺少paper_id的数量: " + missingPaperId, "warn"));
        }
        if (missingSessionId > 0) {
            result.getIssues().add(new ValidationIssue("RECENT_MISSING_SESSION_ID",
                    "最近答题记录中缺少session_id的数量: " + missingSessionId, "warn"));
        }
        if (invalidIsCorrect > 0) {
            result.getIssues().add(new ValidationIssue("RECENT_INVALID_IS_CORRECT",
                    "最近答题记录中isCorrect值无效的数量: " + invalidIsCorrect, "error"));
        }

        // The total comes from the count query of the first page, narrowed to int, rather than
        // from the size of the list read.
        result.setTotalAnswers((int) iPage.getTotal());
        result.setSuccess(result.getIssues().stream().noneMatch(i -> "error".equals(i.getSeverity())));
        // startTime is formatted with its toString form in the message.
        result.setMessage(String.format("验证 %s 之后的 %d 条答题记录", startTime, iPage.getTotal()));

        return result;
    }

    /**
     * 验证结果
     */
    public static class ValidationResult {
        /**
         * Identifies the checked user; it stays null in the results of the all-users and
         * recent-records methods.
         */
        private Long userId;
        private String paperId;
        private String sessionId;
        private LocalDateTime validationTime;
        /**
         * In validateAllUsers this holds the sum over users, and in validateRecentAnswers the
         * count of records since startTime.
         */
        private int totalAnswers;
        private int correctCount;
        /**
         * validateAllUsers stores wrong plus partial here, whereas validateSyncIntegrity stores
         * only the answers valued 0.
         */
        private int wrongCount;
        private int partialCount;
        private int unknownCount;
        private int collectedCount;
        private int uniquePaperCount;
        private int uniqueSessionCount;
        private int uniqueQuestionCount;
        private boolean success;
        /**
         * Only the two batch methods set a summary message; the per-user check leaves it null.
         */
        private String message;
        /**
         * Starts as an empty list. validateSyncIntegrity replaces it with its own list, and the
         * batch methods set a fresh list and then append to it.
         */
        private List<ValidationIssue> issues = new ArrayList<>();

        // Getters and Setters
        public boolean isSuccess() { return success; }
        public void setSuccess(boolean success) { this.success = success; }
        public Long getUserId() { return userId; }
        public void setUserId(Long userId) { this.userId = userId; }
        public String getPaperId() { return paperId; }
        public void setPaperId(String paperId) { this.paperId = paperId; }
        public String getSessionId() { return sessionId; }
        public void setSessionId(String sessionId) { this.sessionId = sessionId; }
        public LocalDateTime getValidationTime() { return validationTime; }
        public void setValidationTime(LocalDateTime validationTime) { this.validationTime = validationTime; }
        public int getTotalAnswers() { return totalAnswers; }
        public void setTotalAnswers(int totalAnswers) { this.totalAnswers = totalAnswers; }
        public int getCorrectCount() { return correctCount; }
        public void setCorrectCount(int correctCount) { this.correctCount = correctCount; }
        public int getWrongCount() { return wrongCount; }
        public void setWrongCount(int wrongCount) { this.wrongCount = wrongCount; }
        public int getPartialCount() { return partialCount; }
        public void setPartialCount(int partialCount) { this.partialCount = partialCount; }
        public int getUnknownCount() { return unknownCount; }
        public void setUnknownCount(int unknownCount) { this.unknownCount = unknownCount; }
        public int getCollectedCount() { return collectedCount; }
        public void setCollectedCount(int collectedCount) { this.collectedCount = collectedCount; }
        public int getUniquePaperCount() { return uniquePaperCount; }
        public void setUniquePaperCount(int uniquePaperCount) { this.uniquePaperCount = uniquePaperCount; }
        public int getUniqueSessionCount() { return uniqueSessionCount; }
        public void setUniqueSessionCount(int uniqueSessionCount) { this.uniqueSessionCount = uniqueSessionCount; }
        public int getUniqueQuestionCount() { return uniqueQuestionCount; }
        public void setUniqueQuestionCount(int uniqueQuestionCount) { this.uniqueQuestionCount = uniqueQuestionCount; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        /**
         * Returns the live list, which the batch methods add to directly.
         */
        public List<ValidationIssue> getIssues() { return issues; }
        public void setIssues(List<ValidationIssue> issues) { this.issues = issues; }
    }

    /**
     * 验证问题
     */
    public static class ValidationIssue {
        /**
         * A fixed code such as STALE_COLLECTION that identifies the kind of problem.
         */
        private String code;
        private String message;
        /**
         * Success checks compare against the exact string "error", so any other value, "warn"
         * included, never fails a result.
         */
        private String severity; // error, warn

        /**
         * All three values are stored as given, with no check of the severity string.
         */
        public ValidationIssue(String code, String message, String severity) {
            this.code = code;
            this.message = message;
            this.severity = severity;
        }

        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        public String getSeverity() { return severity; }
        public void setSeverity(String severity) { this.severity = severity; }
    }
}
