package top.tqx.demo_1.service;

import java.util.List;

import top.tqx.demo_1.common.PageResult;
import top.tqx.demo_1.dto.UserCreateRequest;
import top.tqx.demo_1.dto.UserUpdateRequest;
import top.tqx.demo_1.vo.UserVO;

/**
 * 用户管理服务接口
 */
public interface UserService {

    /**
     * 分页查询用户
     *
     * @param pageNum  页码
     * @param pageSize 每页数量
     * @param keyword  搜索关键词
     * @param deptId   部门 ID
     * @return 分页结果
     */
    PageResult<UserVO> pageUsers(Integer pageNum, Integer pageSize, String keyword, Long deptId);

    /**
     * 创建用户
     */
    void createUser(UserCreateRequest request);

    /**
     * 更新用户信息
     */
    void updateUser(UserUpdateRequest request);

    /**
     * 删除用户
     */
    void deleteUser(Long id);

    /**
     * 重置密码
     */
    void resetPassword(Long id);

    /**
     * 更新用户状态（启用/禁用）
     */
    void updateStatus(Long id, Integer status);

    /**
     * 根据ID查询用户详情
     */
    UserVO getUserById(Long id);

    /**
     * 给用户分配角色
     *
     * @param userId 用户ID
     * @param roleIds 角色ID列表
     */
    void assignRoles(Long userId, List<Long> roleIds);
}
