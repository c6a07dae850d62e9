package welnevan.config.secret;

import aws.SecretsManagerStub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * Starts the Secrets Manager stand-in over a folder and a bootstrap-enabled application whose
 * class path adds only that folder, so each test brings its own bootstrap file and secret.
 */
class SecretApplication implements AutoCloseable {
    @Configuration
    static class Host {
    }

    private HttpServer stub;
    private ConfigurableApplicationContext context;

    static SecretApplication run(Path folder, Map<String, String> files) throws IOException {
        for (var file : files.entrySet())
            Files.writeString(folder.resolve(file.getKey()), file.getValue());
        var app = new SecretApplication();
        app.stub = SecretsManagerStub.start(0, folder);
        System.setProperty("aws.endpointUrlSecretsManager", "http://127.0.0.1:" + app.stub.getAddress().getPort());
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretAccessKey", "test");
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader(new URL[] {folder.toUri().toURL()}, loader));
        try {
            app.context = new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE).run();
        } catch (RuntimeException ex) {
            app.stub.stop(0);
            throw ex;
        } finally {
            thread.setContextClassLoader(loader);
        }
        return app;
    }

    ConfigurableApplicationContext context() {
        return context;
    }

    @Override
    public void close() {
        context.close();
        stub.stop(0);
    }
}
