/*
 * Holds shared constants with no behaviour: the token header name and Bearer prefix, integer codes
 * for status, role, permission and file-permission types, a default password, an upload directory
 * and string codes for department types. The upload path is relative, so it resolves against the
 * process working directory. Nested static classes group related codes. Each code is a boxed
 * Integer, so comparisons should use equals rather than ==, which only holds within the Integer
 * cache range.
 */
package top.tqx.demo_1.constant;

/**
 * 通用常量定义类
 */
public class CommonConstant {

    /**
     * Token 请求头名称
     */
    public static final String TOKEN_HEADER = "Authorization";

    /**
     * Token 前缀
     */
    public static final String TOKEN_PREFIX = "Bearer ";

    /**
     * 状态：启用
     */
    public static final Integer STATUS_ENABLE = 1;

    /**
     * 状态：禁用
     */
    public static final Integer STATUS_DISABLE = 0;

    /**
     * 默认密码
     */
    public static final String DEFAULT_PASSWORD = "123456";

    /**
     * 文件上传路径
     */
    public static final String UPLOAD_PATH = "./uploads/";

    /**
     * 角色类型常量
     */
    public static class RoleType {
        /** 超级管理员 */
        public static final Integer SUPER_ADMIN = 1;
        /** 部门管理员 */
        public static final Integer DEPT_ADMIN = 2;
        /** 普通用户 */
        public static final Integer NORMAL_USER = 3;
    }

    /**
     * 权限类型常量
     */
    public static class PermissionType {
        /** 菜单权限 */
        public static final Integer MENU = 1;
        /** 按钮权限 */
        public static final Integer BUTTON = 2;
        /** API接口权限 */
        public static final Integer API = 3;
    }

    /**
     * 文件权限类型常量
     */
    public static class FilePermissionType {
        /** 只读权限 */
        public static final Integer READ_ONLY = 1;
        /** 读写权限 */
        public static final Integer READ_WRITE = 2;
    }

    /**
     * 部门类型常量
     */
    public static final String DEPT_TYPE_HEADQUARTERS = "HEADQUARTERS";
    public static final String DEPT_TYPE_BRANCH = "BRANCH";
    public static final String DEPT_TYPE_DEPARTMENT = "DEPARTMENT";
}
