/*
 * Builds a property source from a JSON secret in AWS Secrets Manager and exposes the merged
 * settings to other beans. The first call to loadSecretConfig reads a bootstrap or application
 * file plus its active-profile variant, fetches the secret when that is enabled there, and sorts
 * its entries into default, system and application maps. Later calls reuse that result. locate
 * wraps the non-empty maps in one composite source, and CustomNacosConfigProperties calls
 * loadSecretConfig directly, so both share the same cached state.
 */
package welnevan.config.secret;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

@Order(value = -1)
public class SecretPropertySourceLocator implements PropertySourceLocator {

    private final static Logger logger = LoggerFactory.getLogger(SecretPropertySourceLocator.class);

    public final static String SECRET_PROPERTY_SOURCE_NAME = "SECRET";
    public final static String CONFIG_KEY_PREFIX = "welnevan.config.secret";
    public final static String PROP_APP_NAME = "spring.application.name";
    public final static String PROP_ACTIVE_PROFILE = "spring.profiles.active";

    /**
     * Set once the first load finishes, even when it found nothing, so the files and AWS are read
     * at most once per instance.
     */
    private boolean initialized = false;
    private Properties bootProperties = new Properties();
    private final Map<String, Object> defaultConfig = new HashMap<>();
    private final Map<String, Object> sysConfig = new HashMap<>();
    private final Map<String, Object> appConfig = new HashMap<>();

    /**
     * locate properties, sort by appConfig sysConfig defaultConfig.
     */
    @Override
    public PropertySource<?> locate(Environment environment) {
        // load config
        loadSecretConfig();

        // The place where user properties is located in, BE CAREFUL: it will override system properties.
        CompositePropertySource composite = new CompositePropertySource(SECRET_PROPERTY_SOURCE_NAME);
        // A composite lets earlier members win, so app entries shadow system ones, which in turn
        // shadow defaults. When all maps are empty, null is returned and no source is added.
        boolean hasProp = false;
        if (!appConfig.isEmpty()) {
            composite.addPropertySource(new MapPropertySource(SECRET_PROPERTY_SOURCE_NAME + "-app", appConfig));
            hasProp = true;
        }
        if (!sysConfig.isEmpty()) {
            composite.addPropertySource(new MapPropertySource(SECRET_PROPERTY_SOURCE_NAME + "-sys", sysConfig));
            hasProp = true;
        }
        if (!defaultConfig.isEmpty()) {
            composite.addPropertySource(new MapPropertySource(SECRET_PROPERTY_SOURCE_NAME, defaultConfig));
            hasProp = true;
        }

        return hasProp ? composite : null;
    }
    /**
     * Load nacos from application properties and secret-manager,
     * and bootstrap.yml
     */
    public Properties loadSecretConfig() {
        if (!initialized) {
            // 1. load config from bootstrap files;
            bootProperties = loadBootstrapProperties("");
            // 2. merge properties on active profile.
            Object activeProfile = bootProperties.get(PROP_ACTIVE_PROFILE);
            // The profile value is used whole, so spring.profiles.active=dev loads bootstrap-dev.*
            // and its keys replace those from the base file.
            if (activeProfile != null) {
                bootProperties.putAll(loadBootstrapProperties(activeProfile.toString()));
            }

            // 3. load from aws secret-manager.
            String jsonSecret = loadSecretFromAws(bootProperties);

            // 4. parse secrets as properties, put to (defaultConfig, sysConfig, appConfig)
            parseSecretConfig(bootProperties, jsonSecret);

            initialized = true;
        }

        // Each call returns a new copy. Later putAll calls win, which gives the same precedence as
        // locate: app over system over default over file values.
        Properties allProps = new Properties();
        allProps.putAll(bootProperties);
        allProps.putAll(defaultConfig);
        allProps.putAll(sysConfig);
        allProps.putAll(appConfig);
        // Only the keys are logged, not the values.
        logger.info("allprops={}", allProps.keySet());
        return allProps;
    }

    private Properties loadBootstrapProperties(final String profile)  {
        String[] files = {"bootstrap", "application"};

        String[] ymlExts = {".yml", ".yaml"};
        String[] propExts = {".properties"};

        try {
            // Returns at the first file found: bootstrap before application, and .yml, .yaml, then
            // .properties. If bootstrap.yml exists, no application file is read, and nothing is
            // merged across files.
            for (var f : files) {
                var filename = profile == null || profile.isEmpty() ? f : f +"-"+profile;
                // first try yaml
                for (var ext : ymlExts) {
                    Resource resource = new ClassPathResource(filename + ext);
                    if (resource.exists()) {
                        YamlPropertiesFactoryBean yamlFactory = new YamlPropertiesFactoryBean();

                        yamlFactory.setResources(resource);
                        return yamlFactory.getObject();
                    }
                }

                // if yaml not found, try properties.
                for (var ext : propExts) {
                    Resource resource = new ClassPathResource(filename + ext);
                    if (resource.exists()) {
                        var propFactory = new PropertiesFactoryBean();
                        propFactory.setLocation(resource);
                        // afterPropertiesSet reads the file so that getObject can return it; the
                        // YAML factory above loads on getObject by itself.
                        propFactory.afterPropertiesSet();
                        return propFactory.getObject();
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Failed load bootstrap files {}. Error: ", files, ex);
            // swallow exception, and return empty properties.
        }
        // Reached when no file matched or reading failed. Either way an empty set is returned, so
        // callers see no settings and the secret stays disabled.
        logger.error("Not found bootstrap file.");
        return new Properties();
    }

    /**
     * Load from SecretManager, return json format String.
     */
    private String loadSecretFromAws(final Properties properties) {
        // Only the text true, in any case, enables the fetch; an absent or other value means no
        // call to AWS.
        final boolean secretEnable = "true".equalsIgnoreCase(properties.getProperty(CONFIG_KEY_PREFIX + ".enable"));
        if (!secretEnable)
            return null;

        final String region = properties.getProperty(CONFIG_KEY_PREFIX + ".region");
        final String secretName = properties.getProperty(CONFIG_KEY_PREFIX + ".secret-name");

        // Any exception from the lookup is logged and yields null, which parseSecretConfig treats
        // as no secrets.
        try {
            return AwsSecretsManagerUtil.loadSecretsFromAws(region, secretName);
        } catch (Exception ex) {
            logger.error("Failed load secrets from SecretManager. Error: ", ex);
            // swallow exception, and return null.
        }
        return null;
    }

    /**
     * Get properties from secrets(json).
     */
    private void parseSecretConfig(final Properties properties, final String jsonSecrets) {
        if (jsonSecrets == null || jsonSecrets.isEmpty())
            return;

        String systemName = properties.getProperty(CONFIG_KEY_PREFIX + ".system-name");
        String appName = properties.getProperty(PROP_APP_NAME);

        // "<systemName>."
        String prefixSysItem = systemName + ".";
        // "<systemName>.<appName>."
        String prefixAppItem = systemName + "." + appName + ".";
        // With system-name s and app name a, the secret {"s": {"a": {"k":1}, "x":2}, "s.a.y":3,
        // "s.z":4, "w":5} yields app k=1 and y=3, system x=2 and z=4, and default w=5.
        try {
            // parse secrets to json.
            Map<String, Object> mapRoot = new ObjectMapper().readValue(jsonSecrets, Map.class);

            // flat json object to key-value properties
            Map<String, Object> mapSysConfig = new HashMap<>();
            Map<String, Object> mapAppConfig = new HashMap<>();
            // The app prefix is tested before the system prefix because every app key also starts
            // with the system prefix.
            mapRoot.forEach((rootKey, rootVal) -> {
                // if SysConfig.systemName exists, merge it first.
                if (rootKey.equalsIgnoreCase(systemName) && rootVal instanceof Map) {
                    // The system object is matched by name ignoring case and held aside so that
                    // its nested app object can be picked out below. Dotted keys, by contrast, are
                    // matched case-sensitively.
                    mapSysConfig.putAll((Map<String, Object>) rootVal);
                } else if (rootKey.startsWith(prefixAppItem)) {
                    // application config.
                    final String key = rootKey.substring(prefixAppItem.length());
                    // if key already exists, do not overwrite.
                    appConfig.putIfAbsent(key, rootVal);
                } else if (rootKey.startsWith(prefixSysItem)) {
                    // system config.
                    final String key = rootKey.substring(prefixSysItem.length());
                    // if key already exists, do not overwrite.
                    sysConfig.putIfAbsent(key, rootVal);
                } else {
                    // default config.
                    defaultConfig.put(rootKey, rootVal);
                }
            });

            // if AppConfig with appName exists, merge it to AppConfig.
            mapSysConfig.forEach((sysKey, sysVal) -> {
                // Nested entries use put after the flat keys were added with putIfAbsent, so a
                // nested value replaces a flat one with the same key.
                if (sysKey.equalsIgnoreCase(appName) && sysVal instanceof Map) {
                    mapAppConfig.putAll((Map<String, Object>) sysVal);
                } else {
                    // Values are stored as parsed, so a nested object other than the app one stays
                    // a Map rather than being flattened into dotted keys.
                    sysConfig.put(sysKey,sysVal);
                }
            });

            // add nested app config to appConfig
            appConfig.putAll(mapAppConfig);
        } catch (Exception ex) {
            // Unparseable JSON is logged and skipped, so the secret contributes no properties.
            logger.error("Failed parse secrets config from SecretManager. ERROR: ", ex);
        }
    }
}
