/*
 * Registers CustomNacosConfigProperties as the NacosConfigProperties bean, so its secret-aware
 * init replaces the standard one. This happens only when spring.cloud.nacos.config.enabled is
 * present with a value other than false and no other NacosConfigProperties bean exists.
 */
package welnevan.config.secret;

import com.alibaba.cloud.nacos.NacosConfigProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
@ConditionalOnProperty(name = "spring.cloud.nacos.config.enabled", matchIfMissing = false)
@Order(Ordered.HIGHEST_PRECEDENCE)
public class CustomNacosBootstrapAutoConfig {

    @Bean
    @ConditionalOnMissingBean
    public NacosConfigProperties nacosConfigProperties() {
        return new CustomNacosConfigProperties();
    }
}
