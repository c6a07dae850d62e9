package welnevan.config.secret;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.env.ConfigurableEnvironment;

@ExtendWith(OutputCaptureExtension.class)
class SecretPropertySourceLocatorTest {
    static final String BOOTSTRAP = """
            spring.application.name: api
            spring.cloud.nacos.config.enabled: false
            welnevan.config.secret:
              enable: true
              region: us-east-1
              secret-name: demo
              system-name: pay
            """;

    @TempDir
    Path folder;

    @Test
    void secretEntriesBecomePropertiesApplicationOverSystemOverDefault() throws Exception {
        String secret = """
                {"color": "default", "size": "default", "shape": "default",
                 "pay.color": "system", "pay.size": "system", "pay.api.color": "application"}""";
        try (var app = SecretApplication.run(folder, Map.of("bootstrap.yml", BOOTSTRAP, "demo.json", secret))) {
            var environment = app.context().getEnvironment();
            assertThat(environment.getProperty("color")).isEqualTo("application");
            assertThat(environment.getProperty("size")).isEqualTo("system");
            assertThat(environment.getProperty("shape")).isEqualTo("default");
        }
    }

    @Test
    void nestedSystemAndApplicationObjectsWinOverFlatKeys() throws Exception {
        String secret = """
                {"pay.api.color": "flat", "pay.size": "flat",
                 "pay": {"size": "nested", "api": {"color": "nested"}}}""";
        try (var app = SecretApplication.run(folder, Map.of("bootstrap.yml", BOOTSTRAP, "demo.json", secret))) {
            assertThat(app.context().getEnvironment().getProperty("color")).isEqualTo("nested");
            assertThat(app.context().getEnvironment().getProperty("size")).isEqualTo("nested");
        }
    }

    @Test
    void secretThatCannotBeReadGivesNoPropertySource(CapturedOutput output) throws Exception {
        try (var app = SecretApplication.run(folder, Map.of("bootstrap.yml", BOOTSTRAP.replace("demo", "unknown")))) {
            assertThat(hasSecretSource(app.context().getEnvironment())).isFalse();
        }
        assertThat(output).contains("Failed load secrets from SecretManager");
        try (var app = SecretApplication.run(folder, Map.of("bootstrap.yml", BOOTSTRAP, "demo.json", "color=red"))) {
            assertThat(hasSecretSource(app.context().getEnvironment())).isFalse();
        }
        assertThat(output).contains("Failed parse secrets config from SecretManager");
    }

    @Test
    void propertiesBootstrapFileIsRead() throws Exception {
        String bootstrap = """
                spring.application.name=api
                welnevan.config.secret.enable=true
                welnevan.config.secret.region=us-east-1
                welnevan.config.secret.secret-name=demo
                welnevan.config.secret.system-name=pay
                """;
        try (var app = SecretApplication.run(folder, Map.of("bootstrap.properties", bootstrap, "demo.json", "{\"color\": \"red\"}"))) {
            assertThat(app.context().getEnvironment().getProperty("color")).isEqualTo("red");
        }
    }

    private static boolean hasSecretSource(ConfigurableEnvironment environment) {
        return environment.getPropertySources().stream().anyMatch(source -> source.getName().contains("SECRET"));
    }
}
