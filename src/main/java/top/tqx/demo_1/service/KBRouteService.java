package top.tqx.demo_1.service;

import java.io.IOException;

import top.tqx.demo_1.dto.KBRouteRequest;
import top.tqx.demo_1.dto.KBRouteResponse;

/**
 * 知识库路由服务接口
 */
public interface KBRouteService {

    /**
     * 根据用户问题选择知识库集合
     * 
     * @param request 路由请求
     * @return 路由响应
     * @throws IOException 调用 API 时可能抛出的异常
     */
    KBRouteResponse route(KBRouteRequest request) throws IOException;

}
