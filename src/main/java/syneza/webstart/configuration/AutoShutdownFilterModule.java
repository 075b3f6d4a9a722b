/*
 * Guice module that adds an auto-shutdown servlet filter to the shared set of FilterConfiguration
 * bindings and supplies the task and scheduler the filter depends on.
 */
package syneza.webstart.configuration;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import syneza.webstart.filter.AutoShutdownFilter;
import syneza.webstart.filter.AutoShutdownTask;
import syneza.webstart.filter.AutoShutdownTaskImpl;

import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.DispatcherType;

import org.eclipse.jetty.servlet.FilterHolder;

/**
 * Registers auto shutdown filter.
 */
public class AutoShutdownFilterModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder<FilterConfiguration> filters = Multibinder.newSetBinder(binder(), FilterConfiguration.class);
        // The set entry points to the named provider below, so the holder is built by
        // autoShutdownFilter.
        filters.addBinding().to(Key.get(FilterConfiguration.class, Names.named("auto-shutdown-filter")));
        // One filter instance is shared, so the holder and every other injection site get the same
        // object.
        bind(AutoShutdownFilter.class).in(Singleton.class);
        bind(AutoShutdownTask.class).to(AutoShutdownTaskImpl.class);
    }

    @Provides
    @Named("auto-shutdown-filter")
    FilterConfiguration autoShutdownFilter(AutoShutdownFilter autoShutdownFilter) {
        FilterHolder shutdown = new FilterHolder(autoShutdownFilter);
        // Mapped to every path and every dispatcher type, so requests, forwards, includes, errors
        // and async dispatches all pass through it.
        return new FilterConfiguration(shutdown, "/*", EnumSet.allOf(DispatcherType.class));
    }

    @Provides
    ScheduledExecutorService scheduler() {
        // Not scoped, so each injection point that asks for a scheduler gets its own new
        // single-thread pool.
        return Executors.newScheduledThreadPool(1);
    }
}
