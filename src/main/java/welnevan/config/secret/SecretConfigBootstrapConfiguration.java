package welnevan.config.secret;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * This registers the secret locator only when welnevan.config.secret.enable is true. Otherwise
 * CustomNacosConfigProperties gets no locator.
 */
@Configuration
@ConditionalOnProperty(name = "welnevan.config.secret.enable", matchIfMissing = false)
public class SecretConfigBootstrapConfiguration {

    @Bean
    public SecretPropertySourceLocator secretPropertySourceLocator() {
        return new SecretPropertySourceLocator();
    }
}
