package welnevan.config.secret;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.cloud.nacos.NacosConfigProperties;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class CustomNacosConfigPropertiesTest {
    static final String BOOTSTRAP = """
            spring.application.name: api
            spring.cloud.nacos.config:
              enabled: true
              server-addr: 127.0.0.1:2
              username: bound
              password: bound
            welnevan.config.secret:
              enable: true
              region: us-east-1
              secret-name: demo
              system-name: pay
              decryptor: welnevan.config.secret.CustomNacosConfigPropertiesTest$Reverse
            """;

    /** Turns back "enc:" values written in reverse; any other value gives null. */
    public static class Reverse implements SecretPropertyDecryptor {
        @Override
        public String decrypt(String secretValue, Properties properties) {
            return secretValue.startsWith("enc:") ? new StringBuilder(secretValue.substring(4)).reverse().toString() : null;
        }
    }

    @TempDir
    Path folder;

    @Test
    void nacosConnectionComesFromSecretThroughDecryptor() throws Exception {
        String secret = """
                {"pay.spring.cloud.nacos.config.server-addr": "enc:1:1.0.0.721",
                 "pay.api.spring.cloud.nacos.config.username": "enc:resu",
                 "spring.cloud.nacos.config.password": "enc:terces"}""";
        try (var app = SecretApplication.run(folder, Map.of("bootstrap.yml", BOOTSTRAP, "demo.json", secret))) {
            var properties = app.context().getBean(NacosConfigProperties.class);
            assertThat(properties).isInstanceOf(CustomNacosConfigProperties.class);
            assertThat(properties.getServerAddr()).isEqualTo("127.0.0.1:1");
            assertThat(properties.getUsername()).isEqualTo("user");
            assertThat(properties.getPassword()).isEqualTo("secret");
        }
    }

    @Test
    void configKeyWinsOverSharedKeyAndEmptyOrUndecryptedValuesAreKept() throws Exception {
        String secret = """
                {"spring.cloud.nacos.config.server-addr": "127.0.0.1:1", "spring.cloud.nacos.server-addr": "127.0.0.1:3",
                 "spring.cloud.nacos.config.username": "", "spring.cloud.nacos.username": "",
                 "spring.cloud.nacos.config.password": "", "spring.cloud.nacos.password": "shared"}""";
        try (var app = SecretApplication.run(folder, Map.of("bootstrap.yml", BOOTSTRAP, "demo.json", secret))) {
            var properties = app.context().getBean(NacosConfigProperties.class);
            assertThat(properties.getServerAddr()).isEqualTo("127.0.0.1:1");
            assertThat(properties.getUsername()).isEqualTo("bound");
            assertThat(properties.getPassword()).isEqualTo("shared");
        }
    }

    @Test
    void decryptorThatCannotBeLoadedIsLoggedAndValuesAreUsedAsWritten(CapturedOutput output) throws Exception {
        String bootstrap = BOOTSTRAP.replace("CustomNacosConfigPropertiesTest$Reverse", "Missing");
        String secret = "{\"spring.cloud.nacos.config.username\": \"enc:resu\"}";
        try (var app = SecretApplication.run(folder, Map.of("bootstrap.yml", bootstrap, "demo.json", secret))) {
            assertThat(app.context().getBean(NacosConfigProperties.class).getUsername()).isEqualTo("enc:resu");
        }
        assertThat(output).contains("Failed create SecretPropertyDecryptor");
    }

    @Test
    void secretsOffKeepTheBoundValues() throws Exception {
        String bootstrap = BOOTSTRAP.replace("enable: true", "enable: false");
        try (var app = SecretApplication.run(folder, Map.of("bootstrap.yml", bootstrap))) {
            var properties = app.context().getBean(NacosConfigProperties.class);
            assertThat(properties.getServerAddr()).isEqualTo("127.0.0.1:2");
            assertThat(properties.getUsername()).isEqualTo("bound");
        }
    }
}
