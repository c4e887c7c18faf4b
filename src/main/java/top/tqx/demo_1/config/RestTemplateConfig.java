/*
 * Registers one RestTemplate bean backed by SimpleClientHttpRequestFactory, which uses the JDK
 * HttpURLConnection, so beans injecting RestTemplate share this instance with the factory's
 * default settings.
 */
package top.tqx.demo_1.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {

    /**
     * 配置 RestTemplate
     */
    @Bean
    public RestTemplate restTemplate() {
        // 创建请求工厂
        ClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();

        // 创建 RestTemplate 时传入请求工厂
        return new RestTemplate(factory);
    }
}
