/*
 * Lists the stages a file's processing can be in, each pairing a string code with a readable
 * description. Every code is spelled exactly like its constant name, so name() and getCode()
 * return the same text for each value.
 */
package top.tqx.demo_1.enums;

/**
 * 文件处理步骤状态（上传 → 向量化 → 生成题目 → 完成），编码保存在 File.processStepStatus。
 */
public enum FileProcessStepStatus {

    UPLOADED("UPLOADED", "文件已上传"),
    VECTORIZING("VECTORIZING", "正在向量化"),
    VECTORIZED("VECTORIZED", "向量化完成"),
    VECTORIZE_FAILED("VECTORIZE_FAILED", "向量化失败"),
    EXAM_GENERATING("EXAM_GENERATING", "正在生成题目"),
    EXAM_GENERATED("EXAM_GENERATED", "题目生成完成"),
    EXAM_GENERATE_FAILED("EXAM_GENERATE_FAILED", "题目生成失败"),
    COMPLETED("COMPLETED", "处理完成");

    private final String code;
    private final String description;

    FileProcessStepStatus(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
