package top.tqx.demo_1.service;

import java.io.IOException;

import top.tqx.demo_1.dto.SearchRequest;
import top.tqx.demo_1.dto.SearchResponse;

/**
 * 搜索服务接口
 */
public interface SearchService {

    /**
     * 执行搜索
     * 
     * @param request 搜索请求
     * @return 搜索响应
     * @throws IOException 调用 API 时可能抛出的异常
     */
    SearchResponse search(SearchRequest request) throws IOException;

}
