/*
 * Defines the three department tiers, each with a stored code from CommonConstant, a Chinese
 * display name and a depth from 1 to 3; getByCode turns a stored code back into a tier.
 */
package top.tqx.demo_1.enums;

import top.tqx.demo_1.constant.CommonConstant;

/**
 * 部门类型：总公司、分公司、部门，编码与 CommonConstant.DEPT_TYPE_* 一致。
 */
public enum DeptTypeEnum {

    /** 总公司（第1级） */
    HEADQUARTERS(CommonConstant.DEPT_TYPE_HEADQUARTERS, "总公司", 1),

    /** 分公司（第2级） */
    BRANCH(CommonConstant.DEPT_TYPE_BRANCH, "分公司", 2),

    /** 部门（第3级） */
    DEPARTMENT(CommonConstant.DEPT_TYPE_DEPARTMENT, "部门", 3);

    private final String code;
    private final String name;
    private final int level;

    DeptTypeEnum(String code, String name, int level) {
        this.code = code;
        this.name = name;
        this.level = level;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    /**
     * 按编码查找类型，未知编码返回 null。
     */
    public static DeptTypeEnum getByCode(String code) {
        if (code == null) {
            return null;
        }
        // Linear scan over the three constants; the match is exact and case-sensitive, so a code
        // that differs only in case returns null.
        for (DeptTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
