package syneza.webstart.servlet;

import com.google.inject.Injector;

import javax.inject.Inject;
import javax.servlet.ServletContextEvent;

import org.jboss.resteasy.plugins.guice.ModuleProcessor;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;

/**
 * Starts RESTEasy for the servlet context and registers with it the resources (@Path) and
 * providers (@Provider) bound in the program's own injector.
 */
public class ResteasyGuiceServletContextListener extends ResteasyBootstrap {

    private final Injector injector;

    @Inject
    public ResteasyGuiceServletContextListener(Injector injector) {
        this.injector = injector;
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        super.contextInitialized(event);
        new ModuleProcessor(deployment.getRegistry(), deployment.getProviderFactory()).processInjector(injector);
    }
}
