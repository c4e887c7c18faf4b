package top.tqx.demo_1.service;

import java.util.List;

import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.vo.LoginResponse;
import top.tqx.demo_1.vo.UserInfoVO;

/**
 * 认证服务接口
 */
public interface AuthService {

    /**
     * 用户登录，成功时签发 Token
     */
    LoginResponse login(String username, String password);

    /**
     * 登出，使 Token 失效
     */
    void logout(String token);

    /**
     * 校验 Token，有效时返回对应的启用用户，否则返回 null
     */
    User validateToken(String token);

    /**
     * 获取用户详细信息
     */
    UserInfoVO getUserInfo(Long userId);

    /**
     * 获取用户的角色名称列表
     */
    List<String> getUserRoleNames(Long userId);

    /**
     * 获取用户的主要角色名称
     */
    String getUserMainRoleName(Long userId);
}
