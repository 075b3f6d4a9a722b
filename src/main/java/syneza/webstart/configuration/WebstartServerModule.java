/*
 * Builds the Guice setup for the embedded web server: it binds every entry of the classpath
 * properties file as a named constant, then installs the Jetty, RESTEasy and CORS modules. The
 * auto-shutdown filter module is added only when the constructor flag is true. The constructor
 * routes java.util.logging records into SLF4J before any module is configured.
 */
package syneza.webstart.configuration;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;
import org.slf4j.bridge.SLF4JBridgeHandler;

@Slf4j
public class WebstartServerModule extends AbstractModule {

    private final boolean enableAutoShutdown;

    public WebstartServerModule(boolean enableAutoShutdown) {
        this.enableAutoShutdown = enableAutoShutdown;
        // Removing the root handlers before installing the bridge keeps each java.util.logging
        // record from being printed twice, once by the default console handler and once through
        // SLF4J.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }

    @Override
    protected void configure() {
        Names.bindProperties(binder(), fromClasspath("/webstart-server.properties"));
        install(new JettyServerModule());
        install(new ResteasyServletModule());
        install(new CorsFilterModule());

        if(enableAutoShutdown) {
            install(new AutoShutdownFilterModule());
        }

        log.info("SERVER.AUTO.SHUTDOWN.ENABLED = {}", enableAutoShutdown);
    }

    private Properties fromClasspath(String filename) {
        Properties properties = new Properties();
        // A missing resource gives a null stream, which Properties.load rejects with a
        // NullPointerException rather than the wrapped RuntimeException.
        try (InputStream stream = getClass().getResourceAsStream(filename)) {
            properties.load(stream);
        } catch (IOException e) {
            throw new RuntimeException(String.format("Cannot load classpath properties. filename=%s", filename), e);
        }
        return properties;
    }
}
