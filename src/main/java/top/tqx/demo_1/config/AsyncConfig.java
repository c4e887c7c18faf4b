package top.tqx.demo_1.config;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 异步任务线程池：@Async("vectorizeTaskExecutor") 与 @Async("examTaskExecutor") 使用
 */
@Configuration
public class AsyncConfig {

    @Bean
    public Executor vectorizeTaskExecutor() {
        return executor("vectorize-");
    }

    @Bean
    public Executor examTaskExecutor() {
        return executor("exam-");
    }

    private ThreadPoolTaskExecutor executor(String threadNamePrefix) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(4);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix(threadNamePrefix);
        executor.initialize();
        return executor;
    }
}
