/*
 * Guice module that defines the embedded Jetty server and what it needs. It supplies an SSL
 * connector on the loopback host, a JKS key store loaded from the classpath, and the sets that
 * other modules add filters, servlets and listeners to. It also binds the exception mappers and
 * the shutdown thread factory. The jetty.cert.password binding feeds both the key store loader and
 * the SSL factory, so the two must agree.
 */
package syneza.webstart.configuration;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import syneza.webstart.annotations.Configured;
import syneza.webstart.error.CallbackErrorMapper;
import syneza.webstart.error.DefaultJettyFailureMapper;
import syneza.webstart.error.IllegalArgumentExceptionMapper;
import syneza.webstart.error.JsonParseExceptionMapper;
import syneza.webstart.error.UnhandledExceptionMapper;
import syneza.webstart.server.ConfiguredServerProvider;
import syneza.webstart.server.ServerManager;
import syneza.webstart.server.ServerManagerImpl;
import syneza.webstart.server.ServerShutdownThreadFactory;
import syneza.webstart.server.StartupPolicy;
import syneza.webstart.util.WebstartUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Creates properties that are relevant for a jetty server, like the exception mappings and the key store.
 */
public class JettyServerModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(String.class).annotatedWith(Names.named("jetty.server.host")).toInstance("127.0.0.1");
        // Declaring the three sets here makes them resolve to empty sets when no other module adds
        // to them, instead of failing injection.
        Multibinder.newSetBinder(binder(), FilterConfiguration.class);
        Multibinder.newSetBinder(binder(), ServletConfiguration.class);
        Multibinder.newSetBinder(binder(), ServletContextListener.class);
        bind(ServerManager.class).to(ServerManagerImpl.class);
        // The @Configured Server comes from ConfiguredServerProvider as a singleton, separate from
        // the plain Server that the server method below provides.
        bind(Server.class).annotatedWith(Configured.class).toProvider(ConfiguredServerProvider.class).in(Singleton.class);
        bind(WebstartUtil.class);
        bind(StartupPolicy.class);
        bind(UnhandledExceptionMapper.class);
        bind(JsonParseExceptionMapper.class);
        bind(IllegalArgumentExceptionMapper.class);
        bind(DefaultJettyFailureMapper.class);
        bind(CallbackErrorMapper.class);
        // Guice generates the ServerShutdownThreadFactory implementation from its interface
        // through assisted injection.
        install(new FactoryModuleBuilder().build(ServerShutdownThreadFactory.class));
    }

    /**
     * The port is chosen at startup, so it is known only once the server is running.
     */
    @Provides
    @Singleton
    private Server server(@Named("jetty.server.host") String host, @Named("jetty.cert.password") String password, KeyStore keyStore) {
        // port 0 lets the system choose a free port
        Server server = new Server(new InetSocketAddress(host, 0));
        SslContextFactory sslContextFactory = new SslContextFactory();
        sslContextFactory.setKeyStore(keyStore);
        sslContextFactory.setKeyStorePassword(password);
        SslSelectChannelConnector sslSelectChannelConnector = new SslSelectChannelConnector(sslContextFactory);
        // Removes the listed suites from those the connector may negotiate: single and triple DES,
        // 40-bit export ciphers, and several DHE key-exchange suites.
        sslContextFactory.setExcludeCipherSuites(
                "SSL_RSA_WITH_DES_CBC_SHA",
                "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
                "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA"
        );
        // Only SSLv3 is excluded by protocol; other protocol versions are left as the runtime
        // enables them.
        sslContextFactory.setExcludeProtocols("SSLv3");
        // The connector binds to the same loopback host as the server address.
        sslSelectChannelConnector.setHost(host);
        server.addConnector(sslSelectChannelConnector);
        return server;
    }

    @Provides
    @Singleton
    private KeyStore keyStore(@Named("jetty.cert.password") String password) {
        try {
            // JKS is the Java key store format; the store is read from /cert/keystore on the
            // classpath.
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // If the resource is absent, the stream is null and load creates an empty key store
            // instead of failing.
            keyStore.load(getClass().getResourceAsStream("/cert/keystore"), password.toCharArray());
            return keyStore;
        } catch (KeyStoreException e) {
            // Each checked failure is wrapped unchecked, so a wrong password or an unreadable
            // store surfaces through Guice when the KeyStore is first provided, which happens
            // while the Server singleton is built.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
    }
}
