/*
 * Boots the Spring Boot application, registers the MyBatis mapper interfaces found under the
 * mapper package as beans, and turns on @Async so annotated methods run on task executors.
 */
package top.tqx.demo_1;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 启动类
 */
@SpringBootApplication
@MapperScan("top.tqx.demo_1.mapper")
@EnableAsync
public class Demo1Application {

    public static void main(String[] args) {
        SpringApplication.run(Demo1Application.class, args);
    }
}
