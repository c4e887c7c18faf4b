/*
 * Enumerates answer types, each carrying the lowercase string stored in the database.
 */
package top.tqx.demo_1.enums;

/**
 * 答题类型，编码与 UserAnswer.answerType / ExamRecord.answerType 中保存的值一致。
 */
public enum AnswerType {

    /** 正式考试 */
    FORMAL_EXAM("formal_exam"),

    /** 日常练习 */
    PRACTICE("practice");

    private final String code;

    AnswerType(String code) {
        this.code = code;
    }

    /**
     * Returns the stored string, e.g. PRACTICE gives "practice".
     */
    public String getCode() {
        return code;
    }
}
