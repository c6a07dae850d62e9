package welnevan.example;

import com.alibaba.cloud.nacos.NacosConfigProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

/**
 * Plays the host application: prints the properties that came from the secret and the Nacos
 * connection that the library set from it, then exits.
 */
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        Environment environment = context.getEnvironment();
        for (String key : new String[] {"greeting", "currency", "support-mail", "db.url"})
            System.out.println(key + " = " + environment.getProperty(key));
        NacosConfigProperties nacos = context.getBean(NacosConfigProperties.class);
        System.out.println("nacos server-addr = " + nacos.getServerAddr() + ", username = " + nacos.getUsername());
        System.exit(SpringApplication.exit(context));
    }
}
