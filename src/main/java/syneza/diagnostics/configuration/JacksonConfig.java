/*
 * Hands the JAX-RS runtime one shared ObjectMapper: the @Configured one that the Guice provider
 * built.
 */
package syneza.diagnostics.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import syneza.webstart.annotations.Configured;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Supplies the configured ObjectMapper to the JAX-RS runtime.
 */
@Singleton
@Provider
public class JacksonConfig implements ContextResolver<ObjectMapper> {

	@Configured
	private final ObjectMapper objectMapper;

	@Inject
	public JacksonConfig(@Configured ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	@Override
	public ObjectMapper getContext(Class<?> objectType) {
		return objectMapper;
	}
}
