// Stand-in for the AI (RAG/LLM) backend, written from its callers in the main program - not the real service.
package stub.ai;

import java.util.concurrent.locks.ReentrantLock;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.tomcat.util.buf.EncodedSolidusHandling;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.context.annotation.Bean;

/**
 * Stand-in for the AI (RAG/LLM) backend, written from its callers in the main program - not the
 * real service. Keeps everything in memory; every answer is computed from what it was sent.
 */
@SpringBootApplication
public class StubAiApplication {

    public static void main(String[] args) {
        SpringApplication.run(StubAiApplication.class, args);
    }

    /** Encoded slashes (%2F) in file names are passed through to the controllers. */
    @Bean
    TomcatConnectorCustomizer encodedSlashes() {
        return connector -> connector.setEncodedSolidusHandling(EncodedSolidusHandling.PASS_THROUGH.getValue());
    }

    /** Null values are left out, also inside maps (callers would read a JSON null as the text "null"). */
    @Bean
    Jackson2ObjectMapperBuilderCustomizer omitNulls() {
        return b -> b.postConfigurer(om -> om.setDefaultPropertyInclusion(
                JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL)));
    }

    /** One request at a time: the in-memory store is plain collections. */
    @Bean
    Filter oneAtATime() {
        ReentrantLock lock = new ReentrantLock();
        return (ServletRequest req, ServletResponse res, FilterChain chain) -> {
            lock.lock();
            try {
                chain.doFilter(req, res);
            } finally {
                lock.unlock();
            }
        };
    }
}
