/*
 * Immutable value that pairs a Jetty servlet holder with the path pattern it is mapped to.
 */
package syneza.webstart.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Servlet configuration.
 */
@Getter
@AllArgsConstructor
public class ServletConfiguration {

    private final ServletHolder servletHolder;
    private final String pathSpec;
}
