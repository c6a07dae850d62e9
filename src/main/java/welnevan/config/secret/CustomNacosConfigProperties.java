/*
 * Extends the Nacos config properties so that, after the standard init, the server address,
 * username and password can be overridden from the merged settings the secret locator returns.
 * When a locator bean is present, init pulls its properties and builds an optional decryptor from
 * a class name found there. For each of the three settings it then reads a value, decrypts it
 * where possible and applies it. Without a locator, the class behaves like its parent.
 */
package welnevan.config.secret;

import com.alibaba.cloud.nacos.NacosConfigProperties;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.nacos.config")
public class CustomNacosConfigProperties extends NacosConfigProperties {
    private static final Logger logger = LoggerFactory.getLogger(SecretPropertySourceLocator.class);

    public final static String CONFIG_DECRYPTOR_CLASS = "welnevan.config.secret.decryptor";
    public final static String NACOS_ADDRESS = "spring.cloud.nacos.config.server-addr";
    public final static String NACOS_USERNAME = "spring.cloud.nacos.config.username";
    public final static String NACOS_PASSWORD = "spring.cloud.nacos.config.password";

    public final static String NACOS_ADDRESS2 = "spring.cloud.nacos.server-addr";
    public final static String NACOS_USERNAME2 = "spring.cloud.nacos.username";
    public final static String NACOS_PASSWORD2 = "spring.cloud.nacos.password";

    /**
     * Optional: this stays null when no locator bean exists, which turns the override in init into
     * a no-op.
     */
    @Autowired(required = false)
    private SecretPropertySourceLocator secretPropertySourceLocator;

    @Override
    @PostConstruct
    public void init() {
        // The parent init runs first so the overrides below replace what it set; an empty or
        // missing value leaves the parent's setting as it was.
        super.init();
        // load secret after init
        if (secretPropertySourceLocator != null) {
            Properties properties = secretPropertySourceLocator.loadSecretConfig();

            SecretPropertyDecryptor decryptor = buildDecryptor(properties);

            String serverAddr = getConfigItem(properties, NACOS_ADDRESS, NACOS_ADDRESS2);
            if (serverAddr != null && !serverAddr.isEmpty())
                this.setServerAddr(decrypt(decryptor, properties, serverAddr));

            String username = getConfigItem(properties, NACOS_USERNAME, NACOS_USERNAME2);
            if (username != null && !username.isEmpty())
                this.setUsername(decrypt(decryptor, properties, username));

            String password = getConfigItem(properties, NACOS_PASSWORD, NACOS_PASSWORD2);
            if (password != null && !password.isEmpty())
                this.setPassword(decrypt(decryptor, properties, password));
        }
    }

    /**
     * Reads the primary key and falls back to the second key only when the first is missing or
     * empty. For example, with no config.username but nacos.username=u, the result is u. Values go
     * through toString, so non-string entries from the secret maps also work.
     */
    private String getConfigItem(Properties properties, String key, String failoverKey) {
        String value = properties.getOrDefault(key, "").toString();
        if (value.isEmpty())
            value = properties.getOrDefault(failoverKey, "").toString();

        return value;
    }

    private SecretPropertyDecryptor buildDecryptor(Properties properties) {
        String clazzName = properties.getProperty(CONFIG_DECRYPTOR_CLASS);
        if (clazzName == null || clazzName.isEmpty())
            return null;

        try {
            Class<?> aClass = Class.forName(clazzName);
            // Needs a no-argument constructor. Any reflective failure is logged and null is
            // returned, so the settings are then applied without decryption.
            return (SecretPropertyDecryptor)aClass.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | InstantiationException
                | IllegalAccessException ex) {
            // swallow error
            logger.error("Failed create SecretPropertyDecryptor, DO NOT DECRYPT nacos connect secret. ERROR: ", ex);
        }
        return null;
    }

    private String decrypt(SecretPropertyDecryptor decryptor, Properties properties, String cipherText) {
        String plainText = null;
        if (decryptor != null)
            plainText = decryptor.decrypt(cipherText, properties);

        // A missing decryptor or a null result keeps the original text.
        return plainText == null ? cipherText : plainText;
    }
}
