/*
 * Guice module that wires the card service: it binds the JAX-RS resource, both exception mappers
 * and the card utility, and exposes the startup arguments as a String[] named "command-line-args".
 * It also installs the webstart server module and provides a servlet handler whose context path
 * puts every served path under "/c2c".
 */
package syneza.cardtocloud.configuration;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Names;

import syneza.cardtocloud.exception.NewCardDetectedExceptionMapper;
import syneza.cardtocloud.exception.PrivilegedActionExceptionMapper;
import syneza.cardtocloud.jaxrs.CardResource;
import syneza.cardtocloud.util.FlowGenCardUtil;
import syneza.webstart.configuration.WebstartServerModule;

import org.eclipse.jetty.servlet.ServletContextHandler;

public class MainModule extends AbstractModule {
  private final String[] args;

  public MainModule(String[] args) {
    this.args = args;
  }

  @Override
  /** {@inheritDoc} */
  protected void configure() {
    bind(CardResource.class);
    bind(PrivilegedActionExceptionMapper.class);
    bind(NewCardDetectedExceptionMapper.class);
    bind(FlowGenCardUtil.class);

    // toInstance hands out this same array to every injectee rather than a copy, so a change made
    // through one reference is seen by all.
    bind(String[].class).annotatedWith(Names.named("command-line-args")).toInstance(args);

    install(new WebstartServerModule(true));
  }

  @Provides
  ServletContextHandler servletContextHandler() {
    ServletContextHandler handler = new ServletContextHandler();
    handler.setContextPath("/c2c");
    return handler;
  }
}
