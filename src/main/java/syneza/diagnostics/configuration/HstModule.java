/*
 * Wires the diagnostics server together in Guice. The applet cache and the HTTP resource are made
 * singletons, and the ObjectMapper marked @Configured is built once by
 * ConfiguredObjectMapperProvider. The command-line arguments are bound under a name,
 * WebstartServerModule is installed, and a servlet context handler rooted at /hst is supplied.
 */
package syneza.diagnostics.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Names;

import syneza.diagnostics.jaxrs.HstServerResource;
import syneza.diagnostics.service.EcoAppletCache;
import syneza.webstart.annotations.Configured;
import syneza.webstart.configuration.WebstartServerModule;

import javax.inject.Singleton;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Guice module to configure the diagnostics code
 */
public class HstModule extends AbstractModule {
	private final String[] args;

	public HstModule(String[] args) {
		this.args = args;
	}

	@Override
	protected void configure() {
		bind(EcoAppletCache.class).in(Singleton.class);
		bind(HstServerResource.class).in(Singleton.class);
		// Singleton scope matters here: each call to the provider's get registers another module
		// on the same injected mapper, so one call means one registration.
		bind(ObjectMapper.class).annotatedWith(Configured.class)
				.toProvider(ConfiguredObjectMapperProvider.class)
				.in(Singleton.class);

		bind(JacksonConfig.class);
		bind(HstDeviceInformationJsonProvider.class);

		bind(String[].class).annotatedWith(Names.named("command-line-args")).toInstance(args);

		install(new WebstartServerModule(true));
	}

	@Provides
	ServletContextHandler servletContextHandler() {
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath("/hst");
		return handler;
	}
}
