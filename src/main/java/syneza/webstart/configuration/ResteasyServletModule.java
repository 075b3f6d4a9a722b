/*
 * Guice module that connects RESTEasy to the embedded server. It adds a servlet context listener
 * and a dispatcher servlet entry to the shared multibinder sets and binds ServerResource.
 */
package syneza.webstart.configuration;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import syneza.webstart.jaxrs.ServerResource;
import syneza.webstart.servlet.ResteasyGuiceServletContextListener;

import javax.inject.Named;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.servlet.ServletHolder;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

/**
 * Creates the REST configuration.
 */
public class ResteasyServletModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder<ServletContextListener> listeners = Multibinder.newSetBinder(binder(), ServletContextListener.class);
        // The listener joins the same set of ServletContextListener bindings that
        // JettyServerModule declares, since Guice merges multibinder contributions from all
        // modules.
        listeners.addBinding().to(ResteasyGuiceServletContextListener.class);
        Multibinder<ServletConfiguration> servlets = Multibinder.newSetBinder(binder(), ServletConfiguration.class);
        servlets.addBinding().to(Key.get(ServletConfiguration.class, Names.named("resteasy-servlet")));
        bind(ServerResource.class);
    }

    @Provides
    @Named("resteasy-servlet")
    ServletConfiguration jaxRsServlet() {
        // The dispatcher is mapped to the root pattern, so every request path that reaches the
        // servlet layer is handled by RESTEasy.
        return new ServletConfiguration(new ServletHolder(HttpServletDispatcher.class), "/*");
    }
}
