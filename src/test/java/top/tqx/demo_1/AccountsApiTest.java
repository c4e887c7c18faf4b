/*
 * Integration tests that drive the account endpoints over HTTP as the admin and check what each
 * call leaves behind: the user lifecycle, role permissions, the department hierarchy and
 * operation-log paging. Request helpers, tokens and JSON parsing come from ApiTestSupport. Every
 * test builds its names from System.nanoTime so it can share a database with earlier runs and
 * other tests. Small local helpers turn the "data" arrays of responses into ids and text lists for
 * the assertions.
 */
package top.tqx.demo_1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.databind.JsonNode;

import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.service.LogService;

/** Users, roles and permissions, the department tree and the operation log (issue #5). */
class AccountsApiTest extends ApiTestSupport {

    /**
     * Writes log rows directly, because the log-paging test needs rows with chosen users and
     * actions.
     */
    @Autowired
    private LogService logService;

    @Test
    void administersUserAccounts() {
        String name = "acc" + System.nanoTime();
        assertTrue(ok(post("/user", Map.of("username", name, "password", "pw-" + name, "realName", "R", "deptId", 1), admin())));
        // The create response is not read for an id, so the id is found afterwards by paging users
        // filtered by the unique name.
        long id = userId(name);
        // login returns a token, or null when the credentials are refused; the reset-password
        // checks below rely on that null.
        assertNotNull(login(name, "pw-" + name));

        assertTrue(ok(put("/user", Map.of("id", id, "realName", "Renamed", "phone", "555"), admin())));
        JsonNode user = get("/user/" + id, admin()).path("data");
        assertEquals("Renamed", user.path("realName").asText());
        assertEquals("总公司", user.path("deptName").asText());

        // The body is a bare list of role ids, and afterwards the new user's own token must report
        // both role names, in any order.
        assertTrue(ok(put("/user/" + id + "/roles", List.of(2, 3), admin())));
        List<String> roles = texts(get("/auth/user/roles", login(name, "pw-" + name)).path("data"));
        assertTrue(roles.containsAll(List.of("部门管理员", "普通用户")), roles.toString());

        assertTrue(ok(put("/user/" + id + "/status?status=0", null, admin())));
        // Rate-limit counters are cleared before this extra login, so that only the disabled
        // status decides the outcome read below.
        clearRateLimits();
        JsonNode refused = post("/auth/login", Map.of("username", name, "password", "pw-" + name), null);
        assertTrue(refused.path("message").asText().contains("账号已被禁用"), refused.toString());
        // The account is enabled again so the reset and delete steps below act on an active
        // account.
        assertTrue(ok(put("/user/" + id + "/status?status=1", null, admin())));

        assertTrue(ok(put("/user/" + id + "/reset-password", null, admin())));
        // After the reset the old password fails and CommonConstant.DEFAULT_PASSWORD works.
        assertNull(login(name, "pw-" + name));
        assertNotNull(login(name, CommonConstant.DEFAULT_PASSWORD));

        assertTrue(ok(delete("/user/" + id, admin())));
        // A deleted user no longer shows in the filtered page, so the total drops to 0.
        assertEquals(0, get("/user/page?username=" + name, admin()).path("data").path("total").asInt());
    }

    @Test
    void userCreateWithoutUsernameIsRefused() {
        JsonNode result = post("/user", Map.of("realName", "nobody" + System.nanoTime()), admin());
        assertEquals(400, result.path("code").asInt());
        assertTrue(result.path("message").asText().contains("用户名不能为空"));
    }

    @Test
    void managesRolesAndTheirPermissions() {
        String code = "R" + System.nanoTime();
        assertTrue(ok(post("/role", Map.of("roleName", "n" + code, "roleCode", code, "roleType", 3), admin())));
        // The role list is searched by its unique code because the create response is not read for
        // an id.
        long id = idWhere(get("/role", admin()), "roleCode", code);

        assertTrue(ok(put("/role/" + id, Map.of("roleName", "m" + code), admin())));
        assertEquals(id, idWhere(get("/role", admin()), "roleName", "m" + code));

        assertTrue(ok(put("/role/" + id + "/permissions", List.of(2, 5), admin())));
        List<String> codes = texts(get("/role/" + id + "/permissions", admin()).path("data"), "permissionCode");
        // Permission ids 2 and 5 map to these codes in the seeded data, and the list must come
        // back in that order.
        assertEquals(List.of("system:user", "system:log"), codes);

        // a disabled role grants nothing to the users who hold it
        String name = "rol" + System.nanoTime();
        assertTrue(ok(post("/user", Map.of("username", name, "password", "pw-" + name, "realName", "R", "deptId", 1), admin())));
        assertTrue(ok(put("/user/" + userId(name) + "/roles", List.of(id), admin())));
        // The token is taken while the role is still enabled, so the next checks show permissions
        // being read per request: the same token loses them once the role is disabled.
        String token = login(name, "pw-" + name);
        assertEquals(codes, texts(get("/auth/user/info", token).path("data").path("permissions")));
        assertTrue(ok(put("/role/" + id, Map.of("status", 0), admin())));
        assertEquals(0, get("/auth/user/info", token).path("data").path("permissions").size());

        assertTrue(ok(delete("/role/" + id, admin())));
        // Deleting the role also leaves it with no permission links.
        assertEquals(0, get("/role/" + id + "/permissions", admin()).path("data").size());
    }

    @Test
    void duplicateRoleCodeAndUnknownRoleAreRefused() {
        // SUPER_ADMIN is a code already present in the seeded data, and 999999999 is taken as an
        // id that no role has.
        JsonNode duplicate = post("/role", Map.of("roleName", "dup", "roleCode", "SUPER_ADMIN"), admin());
        assertTrue(duplicate.path("message").asText().contains("角色编码已存在"), duplicate.toString());
        JsonNode update = put("/role/999999999", Map.of("roleName", "x"), admin());
        assertTrue(update.path("message").asText().contains("角色不存在"), update.toString());
        JsonNode assign = put("/role/999999999/permissions", List.of(1), admin());
        assertTrue(assign.path("message").asText().contains("角色不存在"), assign.toString());
    }

    @Test
    void maintainsTheDepartmentTree() {
        String name = "branch" + System.nanoTime();
        assertTrue(ok(post("/department", Map.of("deptName", name, "deptType", "BRANCH", "parentId", 1), admin())));
        long branch = idWhere(get("/department", admin()), "deptName", name);
        assertTrue(ok(post("/department", Map.of("deptName", "d" + name, "deptType", "DEPARTMENT", "parentId", branch), admin())));
        JsonNode child = find(get("/department", admin()), "deptName", "d" + name);
        assertEquals(name, child.path("parentName").asText());
        // Levels count down from the head office: the head office is 1, the branch 2 and the
        // branch's department 3.
        assertEquals(3, child.path("deptLevel").asInt());

        assertTrue(ok(put("/department/" + branch, Map.of("description", "renamed"), admin())));
        // managerId=2 assumes that a user with id 2 exists in the seeded data.
        assertTrue(ok(put("/department/" + branch + "/manager?managerId=2", null, admin())));
        JsonNode updated = find(get("/department", admin()), "deptName", name);
        assertEquals("renamed", updated.path("description").asText());
        assertEquals(2, updated.path("managerId").asLong());

        assertTrue(texts(get("/department/1/users", admin()).path("data"), "username").contains("admin"));

        // The child goes first, because a department that still has children is refused, as the
        // next test shows.
        assertTrue(ok(delete("/department/" + child.path("id").asLong(), admin())));
        assertTrue(ok(delete("/department/" + branch, admin())));
    }

    @Test
    void departmentHierarchyRulesHold() {
        String name = "rule" + System.nanoTime();
        // There are three refusals: a missing type, a branch with no parent, and the head office
        // with id 1.
        assertTrue(post("/department", Map.of("deptName", name), admin()).path("message").asText().contains("部门类型不能为空"));
        assertTrue(post("/department", Map.of("deptName", name, "deptType", "BRANCH"), admin())
                .path("message").asText().contains("分公司必须隶属于总公司"));
        assertTrue(delete("/department/1", admin()).path("message").asText().contains("总公司不可删除"));

        assertTrue(ok(post("/department", Map.of("deptName", name, "deptType", "BRANCH", "parentId", 1), admin())));
        long branch = idWhere(get("/department", admin()), "deptName", name);
        assertTrue(ok(post("/department", Map.of("deptName", "d" + name, "deptType", "DEPARTMENT", "parentId", branch), admin())));
        assertTrue(delete("/department/" + branch, admin()).path("message").asText().contains("存在子部门"));
        // Clean-up runs without asserts, child before branch for the same reason as above.
        delete("/department/" + idWhere(get("/department", admin()), "deptName", "d" + name), admin());
        delete("/department/" + branch, admin());
    }

    @Test
    void pagesTheOperationLogByUserAndAction() {
        String name = "logger" + System.nanoTime();
        // The user is created with only a username; it exists here just to own log rows.
        assertTrue(ok(post("/user", Map.of("username", name), admin())));
        long id = userId(name);
        String action = "ACT" + System.nanoTime();
        // Four rows are written: three by the new user, two of them with action and one with
        // "OTHER_" plus action, and one by the admin with action.
        logService.recordLog(id, action, "one");
        logService.recordLog(id, action, "two");
        logService.recordLog(id, "OTHER_" + action, "three");
        logService.recordLog(1L, action, "by admin");

        JsonNode byUser = get("/log/page?pageNum=1&pageSize=2&username=" + name, admin()).path("data");
        // The user filter matches three rows, so total is 3 while pageSize 2 returns only two
        // records.
        assertEquals(3, byUser.path("total").asInt());
        assertEquals(2, byUser.path("records").size());
        assertEquals(name, byUser.path("records").get(0).path("username").asText());

        // The action filter gives 3, not 4, so "OTHER_" plus action is not matched even though it
        // contains the action string. Filtering by both fields gives the user's two rows, newest
        // first.
        assertEquals(3, get("/log/page?operationType=" + action, admin()).path("data").path("total").asInt());
        JsonNode both = get("/log/page?username=" + name + "&operationType=" + action, admin()).path("data");
        assertEquals(List.of("two", "one"), texts(both.path("records"), "content"));
        delete("/user/" + id, admin());
    }

    private long userId(String username) {
        // Takes the first record of the filtered page; because names are unique, that is the user
        // just created.
        return get("/user/page?username=" + username, admin()).path("data").path("records").get(0).path("id").asLong();
    }

    private static long idWhere(JsonNode result, String field, String value) {
        return find(result, field, value).path("id").asLong();
    }

    /**
     * Scans a response's "data" array for the first node whose field equals value, and fails with
     * the whole response in the message when none does.
     */
    private static JsonNode find(JsonNode result, String field, String value) {
        return StreamSupport.stream(result.path("data").spliterator(), false)
                .filter(n -> value.equals(n.path(field).asText())).findFirst()
                .orElseThrow(() -> new AssertionError(field + "=" + value + " not in " + result));
    }

    /**
     * Reads each element of a JSON array of strings as text.
     */
    private static List<String> texts(JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false).map(JsonNode::asText).toList();
    }

    /**
     * Reads one field of each object in a JSON array as text, giving "" where the field is absent.
     */
    private static List<String> texts(JsonNode array, String field) {
        return StreamSupport.stream(array.spliterator(), false).map(n -> n.path(field).asText()).toList();
    }
}
