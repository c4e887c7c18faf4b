-- Database schema (MariaDB, InnoDB, utf8mb4)
-- Column names follow MyBatis-Plus camelCase to snake_case mapping of the entity fields.
-- Every statement is idempotent (CREATE TABLE IF NOT EXISTS), so the script can run on each start.
-- Note: the script runner splits statements on semicolons, so comments and strings here contain none.

-- ---------------------------------------------------------------------------------------------
-- Users, roles, permissions, departments
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS department (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    dept_name   VARCHAR(100) NOT NULL COMMENT '部门名称',
    dept_code   VARCHAR(64)  NULL COMMENT '部门编码',
    parent_id   BIGINT       NOT NULL DEFAULT 0 COMMENT '父部门ID, 0 为顶级',
    dept_type   VARCHAR(32)  NULL COMMENT 'HEADQUARTERS / BRANCH / DEPARTMENT',
    dept_level  INT          NULL COMMENT '部门层级, 总公司为 1',
    manager_id  BIGINT       NULL COMMENT '负责人用户ID',
    description VARCHAR(500) NULL,
    status      INT          NOT NULL DEFAULT 1 COMMENT '1 启用, 0 禁用',
    create_time DATETIME     NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_department_parent (parent_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '部门';

CREATE TABLE IF NOT EXISTS user (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    username    VARCHAR(64)  NOT NULL COMMENT '登录名',
    password    VARCHAR(100) NOT NULL COMMENT 'BCrypt 哈希',
    real_name   VARCHAR(64)  NULL,
    phone       VARCHAR(32)  NULL,
    email       VARCHAR(128) NULL,
    dept_id     BIGINT       NULL,
    user_type   INT          NOT NULL DEFAULT 3 COMMENT '1 超级管理员, 2 部门管理员, 3 普通用户',
    status      INT          NOT NULL DEFAULT 1 COMMENT '1 启用, 0 禁用',
    create_time DATETIME     NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_user_username (username),
    KEY idx_user_dept (dept_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '用户';

CREATE TABLE IF NOT EXISTS role (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    role_name   VARCHAR(64)  NOT NULL,
    role_code   VARCHAR(64)  NOT NULL,
    role_type   INT          NULL COMMENT '1 超级管理员, 2 部门管理员, 3 普通用户',
    description VARCHAR(500) NULL,
    status      INT          NOT NULL DEFAULT 1,
    create_time DATETIME     NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_role_code (role_code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '角色';

CREATE TABLE IF NOT EXISTS permission (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    parent_id       BIGINT       NOT NULL DEFAULT 0,
    permission_name VARCHAR(64)  NOT NULL,
    permission_code VARCHAR(128) NOT NULL,
    permission_type INT          NOT NULL DEFAULT 1 COMMENT '1 菜单, 2 按钮, 3 API',
    path            VARCHAR(255) NULL,
    status          INT          NOT NULL DEFAULT 1,
    create_time     DATETIME     NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_permission_code (permission_code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '权限';

CREATE TABLE IF NOT EXISTS role_permission (
    id            BIGINT   NOT NULL AUTO_INCREMENT,
    role_id       BIGINT   NOT NULL,
    permission_id BIGINT   NOT NULL,
    create_time   DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_role_permission_role (role_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '角色-权限关联';

CREATE TABLE IF NOT EXISTS user_role (
    id          BIGINT   NOT NULL AUTO_INCREMENT,
    user_id     BIGINT   NOT NULL,
    role_id     BIGINT   NOT NULL,
    create_time DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_user_role_user (user_id),
    KEY idx_user_role_role (role_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '用户-角色关联';

CREATE TABLE IF NOT EXISTS dept_admin (
    id          BIGINT   NOT NULL AUTO_INCREMENT,
    user_id     BIGINT   NOT NULL,
    dept_id     BIGINT   NOT NULL,
    status      INT      NOT NULL DEFAULT 1,
    create_time DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_dept_admin_user (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '部门管理员';

-- ---------------------------------------------------------------------------------------------
-- Files and knowledge bases
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS file (
    id                   BIGINT        NOT NULL AUTO_INCREMENT,
    file_name            VARCHAR(255)  NOT NULL,
    file_path            VARCHAR(500)  NULL,
    file_size            BIGINT        NULL,
    file_type            VARCHAR(100)  NULL,
    extension            VARCHAR(32)   NULL,
    file_md5             VARCHAR(64)   NULL,
    file_category        VARCHAR(64)   NULL,
    description          VARCHAR(1000) NULL,
    tags                 JSON          NULL,
    upload_user_id       BIGINT        NULL,
    dept_id              BIGINT        NULL,
    is_public            INT           NOT NULL DEFAULT 0,
    audit_status         INT           NOT NULL DEFAULT 0 COMMENT '0 待审核, 1 已通过',
    status               INT           NOT NULL DEFAULT 1 COMMENT '1 正常, 0 已删除',
    process_status       VARCHAR(32)   NULL,
    process_message      VARCHAR(1000) NULL,
    process_step_status  VARCHAR(64)   NULL,
    process_step_message VARCHAR(1000) NULL,
    exam_status          VARCHAR(32)   NULL,
    vector_db_address    VARCHAR(255)  NULL,
    create_time          DATETIME      NULL DEFAULT CURRENT_TIMESTAMP,
    update_time          DATETIME      NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_file_name (file_name),
    KEY idx_file_upload_user (upload_user_id),
    KEY idx_file_dept (dept_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '文件';

CREATE TABLE IF NOT EXISTS file_permission (
    id              BIGINT   NOT NULL AUTO_INCREMENT,
    file_id         BIGINT   NOT NULL,
    user_id         BIGINT   NULL,
    dept_id         BIGINT   NULL,
    permission_type INT      NOT NULL DEFAULT 1 COMMENT '1 只读, 2 读写',
    grant_user_id   BIGINT   NULL,
    expired_at      DATETIME NULL,
    create_time     DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_file_permission_file (file_id),
    KEY idx_file_permission_user (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '文件授权';

CREATE TABLE IF NOT EXISTS collection_file (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    collection_name VARCHAR(128) NOT NULL,
    doc_name        VARCHAR(255) NOT NULL,
    doc_type        VARCHAR(64)  NULL,
    file_id         BIGINT       NULL,
    file_path       VARCHAR(500) NULL,
    status          INT          NOT NULL DEFAULT 1,
    create_time     DATETIME     NULL DEFAULT CURRENT_TIMESTAMP,
    update_time     DATETIME     NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_collection_file_doc (collection_name, doc_name),
    KEY idx_collection_file_file (file_id),
    KEY idx_collection_file_doc (doc_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '向量库文档';

CREATE TABLE IF NOT EXISTS knowledge_base_path (
    id           BIGINT        NOT NULL AUTO_INCREMENT,
    name         VARCHAR(128)  NOT NULL COMMENT '向量库名称',
    display_name VARCHAR(255)  NULL,
    path         VARCHAR(500)  NULL,
    department   VARCHAR(100)  NULL COMMENT '部门名称',
    description  VARCHAR(1000) NULL,
    uploader     VARCHAR(64)   NULL COMMENT '创建者用户ID或 system',
    owner_type   VARCHAR(32)   NULL COMMENT 'department / personal',
    visibility   VARCHAR(32)   NULL COMMENT 'public / private',
    file_size    BIGINT        NULL,
    create_time  DATETIME      NULL DEFAULT CURRENT_TIMESTAMP,
    update_time  DATETIME      NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_knowledge_base_path_name (name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '知识库';

CREATE TABLE IF NOT EXISTS image (
    id          BIGINT         NOT NULL AUTO_INCREMENT,
    image_id    VARCHAR(255)   NULL,
    path        VARCHAR(1000)  NULL,
    source      VARCHAR(255)   NULL,
    page        INT            NULL,
    section     VARCHAR(500)   NULL,
    chunk_type  VARCHAR(64)    NULL,
    description TEXT           NULL,
    score       DECIMAL(12, 6) NULL,
    collection  VARCHAR(128)   NULL,
    create_time DATETIME       NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_image_image_id (image_id),
    KEY idx_image_collection (collection)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '图片';

-- ---------------------------------------------------------------------------------------------
-- Chat
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS chat_session (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    session_id  VARCHAR(128) NOT NULL,
    user_id     BIGINT       NULL,
    summary     VARCHAR(1000) NULL,
    create_time DATETIME     NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_chat_session_session (session_id),
    KEY idx_chat_session_user (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '聊天会话';

CREATE TABLE IF NOT EXISTS context_message (
    id              BIGINT      NOT NULL AUTO_INCREMENT,
    conversation_id BIGINT      NOT NULL COMMENT 'chat_session.id',
    role            VARCHAR(16) NOT NULL COMMENT 'user / assistant',
    content         LONGTEXT    NULL,
    answer          LONGTEXT    NULL,
    message_type    VARCHAR(32) NULL DEFAULT 'text',
    is_finished     INT         NULL DEFAULT 1,
    kb_paths        TEXT        NULL,
    duration_ms     BIGINT      NULL,
    images          LONGTEXT    NULL,
    create_time     DATETIME    NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_context_message_conversation (conversation_id, create_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '聊天消息';

CREATE TABLE IF NOT EXISTS context_reference (
    id               BIGINT         NOT NULL AUTO_INCREMENT,
    message_id       BIGINT         NULL COMMENT 'context_message.id',
    chunk_id         VARCHAR(255)   NULL,
    chunk_index      INT            NULL,
    file_id          BIGINT         NULL COMMENT 'collection_file.id',
    collection       VARCHAR(128)   NULL,
    doc_name         VARCHAR(255)   NULL,
    page             INT            NULL,
    page_end         INT            NULL,
    page_range       VARCHAR(64)    NULL,
    section          VARCHAR(500)   NULL,
    chunk_type       VARCHAR(64)    NULL,
    doc_type         VARCHAR(64)    NULL,
    section_chunk_id INT            NULL,
    excerpt          TEXT           NULL,
    preview          TEXT           NULL,
    bbox             TEXT           NULL,
    bbox_mode        VARCHAR(32)    NULL,
    score            DECIMAL(12, 6) NULL,
    create_time      DATETIME       NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_context_reference_message (message_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '聊天引用';

-- ---------------------------------------------------------------------------------------------
-- Questions and exams
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS question (
    id                  BIGINT        NOT NULL AUTO_INCREMENT,
    question_id         VARCHAR(64)   NULL COMMENT '题目业务ID',
    question_type       VARCHAR(32)   NULL,
    difficulty          INT           NULL,
    tags                JSON          NULL,
    score               DECIMAL(10, 2) NULL,
    version             VARCHAR(32)   NULL,
    document_id         VARCHAR(64)   NULL,
    exclude_stems       TEXT          NULL,
    knowledge_base_path VARCHAR(255)  NULL,
    source_context      LONGTEXT      NULL,
    chunk_ids           JSON          NULL,
    source_chunks_used  INT           NULL,
    exam_count          INT           NULL DEFAULT 0,
    correct_count       INT           NULL DEFAULT 0,
    last_exam_time      DATETIME      NULL,
    page_numbers        JSON          NULL,
    content             JSON          NULL,
    status              VARCHAR(32)   NULL,
    reviewer_comment    VARCHAR(1000) NULL,
    created_at          DATETIME      NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at          DATETIME      NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    is_deleted          INT           NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_question_question_id (question_id),
    KEY idx_question_document (document_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '题库';

CREATE TABLE IF NOT EXISTS exam_paper (
    id               BIGINT         NOT NULL AUTO_INCREMENT,
    paper_id         VARCHAR(64)    NOT NULL,
    title            VARCHAR(255)   NULL,
    description      VARCHAR(1000)  NULL,
    total_score      DECIMAL(10, 2) NULL,
    duration         INT            NULL COMMENT '分钟',
    question_count   INT            NULL,
    question_ids     JSON           NULL,
    status           VARCHAR(32)    NULL DEFAULT 'draft',
    permission_scope VARCHAR(64)    NULL,
    dept_id          BIGINT         NULL,
    created_by       BIGINT         NULL,
    publish_time     DATETIME       NULL,
    deadline         DATETIME       NULL,
    created_at       DATETIME       NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at       DATETIME       NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_exam_paper_paper_id (paper_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '试卷';

CREATE TABLE IF NOT EXISTS exam_assignment (
    id               BIGINT      NOT NULL AUTO_INCREMENT,
    paper_id         VARCHAR(64) NOT NULL,
    dept_id          BIGINT      NULL,
    dept_ids         JSON        NULL,
    user_ids         JSON        NULL,
    exclude_user_ids JSON        NULL,
    status           VARCHAR(32) NULL DEFAULT 'active',
    publish_time     DATETIME    NULL,
    deadline         DATETIME    NULL,
    created_at       DATETIME    NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at       DATETIME    NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_exam_assignment_paper (paper_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '试卷分配';

-- One record per paper, user and answer type (ExamRecordServiceImpl looks it up with selectOne).
CREATE TABLE IF NOT EXISTS exam_record (
    id               BIGINT         NOT NULL AUTO_INCREMENT,
    record_id        VARCHAR(64)    NOT NULL,
    paper_id         VARCHAR(64)    NOT NULL,
    user_id          BIGINT         NOT NULL,
    answer_type      VARCHAR(32)    NOT NULL DEFAULT 'formal_exam',
    status           VARCHAR(32)    NULL DEFAULT 'not_started',
    total_score      DECIMAL(10, 2) NULL,
    start_time       DATETIME       NULL,
    submit_time      DATETIME       NULL,
    graded_time      DATETIME       NULL,
    last_active_time DATETIME       NULL,
    time_spent       INT            NULL COMMENT '秒',
    created_at       DATETIME       NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at       DATETIME       NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_exam_record_record_id (record_id),
    UNIQUE KEY uk_exam_record_paper_user_type (paper_id, user_id, answer_type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '考试记录';

-- formal_exam_paper_id is paper_id for formal-exam answers and NULL otherwise, so the unique key
-- refuses a second formal-exam answer to the same question of the same paper by the same user
-- (ExamServiceImpl.saveUserAnswersForExam expects DuplicateKeyException) while practice answers,
-- whose key column is NULL, may repeat.
CREATE TABLE IF NOT EXISTS user_answer (
    id                   BIGINT         NOT NULL AUTO_INCREMENT,
    user_id              BIGINT         NOT NULL,
    question_id          VARCHAR(64)    NULL,
    question_type        VARCHAR(32)    NULL,
    answer_type          VARCHAR(32)    NULL DEFAULT 'practice',
    paper_id             VARCHAR(64)    NULL,
    session_id           VARCHAR(128)   NULL,
    user_answer          JSON           NULL,
    score                DECIMAL(10, 2) NULL,
    max_score            DECIMAL(10, 2) NULL,
    is_correct           INT            NULL COMMENT '1 正确, 0 错误, 2 部分正确',
    grading_type         VARCHAR(32)    NULL,
    feedback             TEXT           NULL,
    time_spent           INT            NULL,
    created_at           DATETIME       NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at           DATETIME       NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    formal_exam_paper_id VARCHAR(64) AS (CASE WHEN answer_type = 'formal_exam' THEN paper_id ELSE NULL END) VIRTUAL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_user_answer_formal_exam (user_id, formal_exam_paper_id, question_id),
    KEY idx_user_answer_user (user_id, created_at),
    KEY idx_user_answer_paper (paper_id),
    KEY idx_user_answer_session (session_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '用户答题记录';

CREATE TABLE IF NOT EXISTS wrong_question_collection (
    id          BIGINT        NOT NULL AUTO_INCREMENT,
    user_id     BIGINT        NOT NULL,
    answer_id   BIGINT        NULL COMMENT 'user_answer.id',
    question_id VARCHAR(64)   NULL,
    note        VARCHAR(1000) NULL,
    created_at  DATETIME      NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at  DATETIME      NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_wrong_question_collection_user (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '错题收藏';

-- ---------------------------------------------------------------------------------------------
-- FAQ, feedback, reports, logs, dictionaries
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS faq (
    id               BIGINT        NOT NULL AUTO_INCREMENT,
    question         VARCHAR(1000) NOT NULL,
    answer           TEXT          NULL,
    status           VARCHAR(32)   NULL DEFAULT 'approved',
    frequency        INT           NULL DEFAULT 0,
    avg_rating       DECIMAL(5, 2) NULL,
    source_documents TEXT          NULL,
    created_at       DATETIME      NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at       DATETIME      NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_faq_status (status)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'FAQ';

CREATE TABLE IF NOT EXISTS faq_suggestion (
    id         BIGINT        NOT NULL AUTO_INCREMENT,
    query      VARCHAR(1000) NOT NULL,
    answer     TEXT          NULL,
    faq_id     BIGINT        NULL,
    frequency  INT           NULL DEFAULT 1,
    avg_rating DECIMAL(5, 2) NULL,
    status     VARCHAR(32)   NULL DEFAULT 'pending',
    created_at DATETIME      NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at DATETIME      NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_faq_suggestion_status (status)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'FAQ 建议';

CREATE TABLE IF NOT EXISTS feedback (
    id            BIGINT       NOT NULL AUTO_INCREMENT,
    feedback_id   VARCHAR(64)  NOT NULL,
    session_id    VARCHAR(128) NULL,
    user_id       BIGINT       NULL,
    query         TEXT         NULL,
    answer        LONGTEXT     NULL,
    rating        INT          NULL COMMENT '-1 差评',
    reason        TEXT         NULL,
    sources       LONGTEXT     NULL COMMENT 'JSON 文本',
    faq_suggested INT          NULL DEFAULT 0,
    created_at    DATETIME     NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_feedback_feedback_id (feedback_id),
    KEY idx_feedback_session (session_id),
    KEY idx_feedback_rating (rating)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '问答反馈';

CREATE TABLE IF NOT EXISTS report (
    id          BIGINT      NOT NULL AUTO_INCREMENT,
    report_type VARCHAR(32) NOT NULL,
    content     LONGTEXT    NULL,
    create_time DATETIME    NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME    NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_report_type (report_type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '统计报告';

CREATE TABLE IF NOT EXISTS operation_log (
    id          BIGINT      NOT NULL AUTO_INCREMENT,
    user_id     BIGINT      NULL,
    action      VARCHAR(64) NULL,
    content     TEXT        NULL,
    target_id   BIGINT      NULL,
    target_type VARCHAR(32) NULL,
    ip_address  VARCHAR(64) NULL,
    create_time DATETIME    NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_operation_log_user (user_id),
    KEY idx_operation_log_target (target_id, target_type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '操作日志';

CREATE TABLE IF NOT EXISTS data_dict (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    dict_type   VARCHAR(64)  NOT NULL,
    dict_key    VARCHAR(64)  NOT NULL,
    dict_value  VARCHAR(255) NULL,
    sort_order  INT          NULL DEFAULT 0,
    status      INT          NOT NULL DEFAULT 1,
    create_time DATETIME     NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_data_dict_type_key (dict_type, dict_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '数据字典';

CREATE TABLE IF NOT EXISTS system_config (
    id           BIGINT       NOT NULL AUTO_INCREMENT,
    config_key   VARCHAR(128) NOT NULL,
    config_value TEXT         NULL,
    description  VARCHAR(500) NULL,
    create_time  DATETIME     NULL DEFAULT CURRENT_TIMESTAMP,
    update_time  DATETIME     NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_system_config_key (config_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '系统配置';
