/*
 * Guice module for the embedded application, and the module that main passes to
 * Guice.createInjector. It binds the card and server JAX-RS resource wrappers, the exception
 * mappers, the JSON providers and a cache. It then installs the tray module and the server module.
 */
package syneza.application;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.name.Names;

import syneza.application.jaxrs.CardResourceWrapper;
import syneza.application.jaxrs.HstServerResourceWrapper;
import syneza.cardtocloud.exception.NewCardDetectedExceptionMapper;
import syneza.cardtocloud.exception.PrivilegedActionExceptionMapper;
import syneza.cardtocloud.util.FlowGenCardUtil;
import syneza.diagnostics.configuration.ConfiguredObjectMapperProvider;
import syneza.diagnostics.configuration.HstDeviceInformationJsonProvider;
import syneza.diagnostics.configuration.JacksonConfig;
import syneza.diagnostics.service.EcoAppletCache;
import syneza.webstart.annotations.Configured;
import syneza.webstart.configuration.WebstartServerModule;

import javax.inject.Singleton;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class EmbeddedMainModule extends AbstractModule {

    @Override
    protected void configure() {
        //cardtocloud
        bind(CardResourceWrapper.class).in(Singleton.class);
        bind(PrivilegedActionExceptionMapper.class);
        bind(NewCardDetectedExceptionMapper.class);
        bind(FlowGenCardUtil.class);
        //diagnostics
        bind(EcoAppletCache.class).in(Singleton.class);
        //webstart
        bind(HstServerResourceWrapper.class).in(Singleton.class);
        // An ObjectMapper injected with @Configured comes from ConfiguredObjectMapperProvider,
        // which is called once because of the singleton scope; an unannotated ObjectMapper is not
        // bound here.
        bind(ObjectMapper.class).annotatedWith(Configured.class).toProvider(ConfiguredObjectMapperProvider.class).in(Singleton.class);
        bind(JacksonConfig.class);
        bind(HstDeviceInformationJsonProvider.class);
        bind(JacksonJaxbJsonProvider.class).in(Scopes.SINGLETON);
        // Command-line arguments are bound to an empty array; main's own args are not passed
        // through.
        bind(String[].class).annotatedWith(Names.named("command-line-args")).toInstance(new String[0]);
        //tray
        install(new ApplicationTrayModule());
        install(new WebstartServerModule(false));
    }

    @Provides
    ServletContextHandler servletContextHandler() {
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        return handler;
    }
}
