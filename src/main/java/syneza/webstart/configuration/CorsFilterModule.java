/*
 * Guice module that adds a Jetty CrossOriginFilter to the FilterConfiguration set, with the
 * allowed origins taken from the named jetty.cors.allowed.origins string.
 */
package syneza.webstart.configuration;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.util.EnumSet;

import javax.inject.Named;
import javax.servlet.DispatcherType;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;

/**
 * Registers cors filter to allow servers from other domains to send requests.
 */
public class CorsFilterModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder<FilterConfiguration> filters = Multibinder.newSetBinder(binder(), FilterConfiguration.class);
        filters.addBinding().to(Key.get(FilterConfiguration.class, Names.named("cors-filter")));
    }

    @Provides
    @Named("cors-filter")
    FilterConfiguration corsFilter(@Named("jetty.cors.allowed.origins") String allowedOrigins) {
        FilterHolder cors = new FilterHolder(CrossOriginFilter.class);
        // The same origins value is set under two init-parameter names: the filter's
        // allowedOrigins key and a header-style key.
        cors.setInitParameter("allowedOrigins", allowedOrigins);
        cors.setInitParameter("Access-Control-Allow-Origin", allowedOrigins);
        cors.setInitParameter("allowedMethods", "GET,PUT,OPTIONS,POST");
        // x-csrf-token is on the allowed list, so cross-origin callers may send that request
        // header.
        cors.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin,x-csrf-token");
        cors.setInitParameter("Access-Control-Allow-Credentials", "true");
        // With chainPreflight false, CrossOriginFilter answers preflight OPTIONS requests itself
        // instead of passing them on to the servlet.
        cors.setInitParameter("chainPreflight", "false");
        // Applied on every path, but only for request and error dispatches, so forwards and
        // includes are not filtered again.
        return new FilterConfiguration(cors, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.ERROR));
    }
}
