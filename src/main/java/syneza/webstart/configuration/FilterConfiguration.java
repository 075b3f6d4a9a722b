/*
 * Immutable value that pairs a Jetty filter holder with the path pattern and dispatcher types it
 * is registered for; modules collect these in a Guice set.
 */
package syneza.webstart.configuration;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.eclipse.jetty.servlet.FilterHolder;

/**
 * Filter configuration for servlet.
 */
@Getter
@AllArgsConstructor
public class FilterConfiguration {

    private final FilterHolder filterHolder;
    private final String pathSpec;
    private final EnumSet<DispatcherType> dispatches;
}
