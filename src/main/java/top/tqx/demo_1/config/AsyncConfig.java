/*
 * Builds the executors behind @Async tasks: two small pools and one unqueued pool for chat
 * streaming. The two small pools are wrapped so that a task submitted inside a transaction waits
 * for the commit. A task submitted outside a transaction runs at once.
 */
package top.tqx.demo_1.config;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 异步任务线程池：@Async("vectorizeTaskExecutor") 与 @Async("examTaskExecutor") 使用。
 * 在事务中提交的任务等事务提交后才执行，这样任务读到的是已提交的文件记录（如审核通过后移动过的路径）。
 * chatTaskExecutor 供流式问答读取 RAG 流使用，不占用公共 ForkJoin 池。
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

    /** 每个进行中的问答占一个线程（不排队），Bean 销毁时关闭。 */
    @Bean
    public ThreadPoolTaskExecutor chatTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Zero capacity gives a hand-off queue, so a task never waits; with the default core size
        // of one and an unbounded maximum, each concurrent chat gets its own thread.
        executor.setQueueCapacity(0);
        executor.setThreadNamePrefix("chat-");
        // Returned without initialize(): as a bean, Spring starts it after construction.
        return executor;
    }

    private Executor executor(String threadNamePrefix) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // A ThreadPoolExecutor grows past its core size only when the queue is full, so threads 3
        // and 4 start only after 100 tasks are waiting; a task arriving with 4 busy threads and a
        // full queue is rejected.
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(4);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix(threadNamePrefix);
        // The pool itself is not a bean, only the lambda below is, so Spring never initializes it
        // and it must be started here.
        executor.initialize();
        return task -> {
            // Inside a transaction the task is held and handed to the pool only after commit, so
            // it reads committed rows; if the transaction rolls back, the task never runs.
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCommit() {
                        executor.execute(task);
                    }
                });
            } else {
                // With no transaction synchronization active the task goes straight to the pool.
                executor.execute(task);
            }
        };
    }
}
