/*
 * Assembles the Jetty server from injected parts. Each context listener, servlet and filter is
 * added to one servlet context handler. That handler then becomes the server's handler, and a
 * graceful shutdown timeout is set before the server is returned.
 */
package syneza.webstart.server;

import syneza.webstart.configuration.FilterConfiguration;
import syneza.webstart.configuration.ServletConfiguration;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class ConfiguredServerProvider implements Provider<Server> {
    private final ServletContextHandler servletContextHandler;
    private final Set<ServletContextListener> listeners;
    private final Set<ServletConfiguration> servlets;
    private final Set<FilterConfiguration> filters;
    private final Server server;
    private final Integer shutdownTimeoutMs;

    @Inject
    public ConfiguredServerProvider(ServletContextHandler servletContextHandler, Set<ServletContextListener> listeners,
                                    Set<ServletConfiguration> servlets, Set<FilterConfiguration> filters, Server server,
                                    @Named("jetty.graceful.shutdown.timeout.ms") Integer shutdownTimeoutMs) {
        this.servletContextHandler = servletContextHandler;
        this.listeners = listeners;
        this.servlets = servlets;
        this.filters = filters;
        this.server = server;
        this.shutdownTimeoutMs = shutdownTimeoutMs;
    }

    @Override
    public Server get() {
        for (ServletContextListener listener : listeners) {
            servletContextHandler.addEventListener(listener);
        }
        for (ServletConfiguration servlet : servlets) {
            servletContextHandler.addServlet(servlet.getServletHolder(), servlet.getPathSpec());
        }
        for (FilterConfiguration filter : filters) {
            servletContextHandler.addFilter(filter.getFilterHolder(), filter.getPathSpec(), filter.getDispatches());
        }

        // The handler is attached only after all listeners, servlets and filters are added, so the
        // server receives a fully populated context.
        server.setHandler(servletContextHandler);
        // The timeout is unboxed to an int here, so a null binding fails at this point with a
        // NullPointerException.
        server.setGracefulShutdown(shutdownTimeoutMs);

        return server;
    }
}
