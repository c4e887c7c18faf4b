-- Seed data. Every row has a fixed id (or a unique key) and uses INSERT IGNORE, so running the
-- script again on each start adds nothing twice and keeps rows changed since.
-- Note: the script runner splits statements on semicolons, so comments and strings here contain none.

-- Root department (headquarters, parent_id 0, level 1)
INSERT IGNORE INTO department (id, dept_name, dept_code, parent_id, dept_type, dept_level, description, status)
VALUES (1, '总公司', 'HQ', 0, 'HEADQUARTERS', 1, '总公司', 1);

-- Users: admin / admin123456 (super admin) and user / 123456 (normal user), passwords as BCrypt hashes
INSERT IGNORE INTO user (id, username, password, real_name, dept_id, user_type, status)
VALUES (1, 'admin', '$2a$10$F33VY9TQXIon/M/D5h980Oxl4JAHEwCa.wVaU6.yrgP.qdjzJ7WeC', '超级管理员', 1, 1, 1),
       (2, 'user', '$2a$10$UTtBL44qrT/hN9lzV8XU3.l9piqywAUe6dPSYoEj.Ku4u8SiAjfHa', '普通用户', 1, 3, 1);

-- Roles (role_type matches user_type: 1 super admin, 2 dept admin, 3 normal user)
INSERT IGNORE INTO role (id, role_name, role_code, role_type, description, status)
VALUES (1, '超级管理员', 'SUPER_ADMIN', 1, '拥有全部权限', 1),
       (2, '部门管理员', 'DEPT_ADMIN', 2, '管理本部门的文件、知识库与考试', 1),
       (3, '普通用户', 'USER', 3, '问答、练习与考试', 1);

-- User-role links
INSERT IGNORE INTO user_role (id, user_id, role_id)
VALUES (1, 1, 1),
       (2, 2, 3);

-- Permissions: permission_type 1 menu, 2 button, 3 api
INSERT IGNORE INTO permission (id, parent_id, permission_name, permission_code, permission_type, path, status)
VALUES (1, 0, '系统管理', 'system', 1, '/system', 1),
       (2, 1, '用户管理', 'system:user', 1, '/user', 1),
       (3, 1, '角色管理', 'system:role', 1, '/role', 1),
       (4, 1, '部门管理', 'system:dept', 1, '/department', 1),
       (5, 1, '操作日志', 'system:log', 1, '/log', 1),
       (6, 0, '文件管理', 'file', 1, '/file', 1),
       (7, 6, '文件上传', 'file:upload', 2, NULL, 1),
       (8, 6, '文件删除', 'file:delete', 2, NULL, 1),
       (9, 6, '文件授权', 'file:permission', 2, '/file/permission', 1),
       (10, 0, '知识库管理', 'collection', 1, '/collection', 1),
       (11, 0, '智能问答', 'chat', 1, '/search', 1),
       (12, 0, '题库管理', 'question', 1, '/question', 1),
       (13, 0, '考试管理', 'exam:admin', 1, '/admin/exam', 1),
       (14, 0, '在线考试', 'exam', 1, '/exam', 1),
       (15, 0, 'FAQ管理', 'faq', 1, '/faq', 1),
       (16, 0, '反馈管理', 'feedback', 1, '/feedback', 1),
       (17, 0, '统计报告', 'report', 1, '/report', 1),
       (18, 0, '图片管理', 'image', 1, '/image', 1);

-- Role-permission links: SUPER_ADMIN gets all, DEPT_ADMIN and USER a subset
INSERT IGNORE INTO role_permission (id, role_id, permission_id)
VALUES (1, 1, 1), (2, 1, 2), (3, 1, 3), (4, 1, 4), (5, 1, 5), (6, 1, 6),
       (7, 1, 7), (8, 1, 8), (9, 1, 9), (10, 1, 10), (11, 1, 11), (12, 1, 12),
       (13, 1, 13), (14, 1, 14), (15, 1, 15), (16, 1, 16), (17, 1, 17), (18, 1, 18),
       (19, 2, 6), (20, 2, 7), (21, 2, 8), (22, 2, 9), (23, 2, 10), (24, 2, 11),
       (25, 2, 12), (26, 2, 13), (27, 2, 14), (28, 2, 18),
       (29, 3, 6), (30, 3, 7), (31, 3, 11), (32, 3, 14);

-- No knowledge_base_path seed: AsyncVectorizeService writes the row itself when it first creates
-- a collection (public_kb, dept_{id}_kb, ...) on the AI side.
