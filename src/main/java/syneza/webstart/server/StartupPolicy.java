/*
 * Holds the port search settings read by ServerManagerImpl. The round count and increment come
 * straight from configuration. The plain and SSL start ports may be overridden by name=value
 * command-line arguments and otherwise fall back to the configured defaults.
 */
package syneza.webstart.server;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import syneza.webstart.util.WebstartUtil;

import java.util.Map;
import java.util.logging.Logger;

import lombok.Getter;

@Getter
public class StartupPolicy {
    /**
     * The plain start port is read from plainStartPort, while the SSL start port is read from
     * startPort; for example, the argument startPort=9443 changes only sslStartPort.
     */
    private static final String START_PORT_PARAMETER_NAME = "plainStartPort";
    private static final String SSL_START_PORT_PARAMETER_NAME = "startPort";

    private final int totalRounds;
    private final int portIncrement;
    private final int startPort;
    private final int sslStartPort;

    @Inject
    public StartupPolicy(@Named("command-line-args") String[] args,
                         @Named("jetty.default.start.port") int defaultStartPort,
                         @Named("jetty.default.ssl.start.port") int defaultSslStartPort,
                         @Named("jetty.port.increment") int portIncrement,
                         @Named("jetty.max.port.retries") int totalRounds,
                         Logger logger,
                         WebstartUtil util) {
        this.portIncrement = portIncrement;
        this.totalRounds = totalRounds;

        // Missing or non-numeric values keep the default, and WebstartUtil logs which of these
        // cases applied.
        Map<String, String> arguments = util.getArguments(args);
        startPort = util.getIntegerParameter(arguments, START_PORT_PARAMETER_NAME, defaultStartPort);
        sslStartPort = util.getIntegerParameter(arguments, SSL_START_PORT_PARAMETER_NAME, defaultSslStartPort);
    }
}
