/*
 * Chooses free ports for the Jetty connectors, starts the server, and hands out threads that stop
 * it. For each connector, startServer walks the StartupPolicy rounds, computes a candidate port
 * and probes it. The first free port is recorded in port or sslPort and set on the connector along
 * with the configured host. Those two fields are shared state: later probes treat them as taken,
 * and the server starts only if at least one of them was set.
 */
package syneza.webstart.server;

import syneza.webstart.annotations.Configured;
import syneza.webstart.util.WebstartUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import lombok.Getter;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;

@Singleton
public class ServerManagerImpl implements ServerManager {
    private final Server server;
    private final String host;
    private final ServerShutdownThreadFactory shutdownThreadFactory;
    private final WebstartUtil util;
    private final StartupPolicy startupPolicy;
    private final Logger logger;

    @Getter
    private int port;
    @Getter
    private int sslPort;

    @Inject
    public ServerManagerImpl(@Configured Server server, @Named("jetty.server.host") String host,
                             ServerShutdownThreadFactory shutdownThreadFactory, WebstartUtil util,
                             StartupPolicy startupPolicy, Logger logger) {
        this.server = server;
        this.host = host;
        this.shutdownThreadFactory = shutdownThreadFactory;
        this.util = util;
        this.startupPolicy = startupPolicy;
        this.logger = logger;
    }

    @Override
    public void startServer() throws Exception {
        for (Connector connector : server.getConnectors()) {
            // The connector type decides both which start port is used and which field records the
            // chosen port.
            boolean ssl = connector instanceof SslSelectChannelConnector;

            // With a start port of 8080, an increment of 10 and 3 rounds this tries 8080, 8090 and
            // 8100; if none is free, setPort is never called for that connector and the loop moves
            // to the next one.
            for (int round = 0; round < startupPolicy.getTotalRounds(); round++) {
                int nextPort = nextPort(startupPolicy, round, ssl);
                if (setPortIfNotTaken(nextPort, ssl)) {
                    connector.setHost(host);
                    connector.setPort(nextPort);
                    break;
                }
            }
        }

        // Zero means no port was picked; with totalRounds of zero or every candidate busy, nothing
        // is started.
        if (port != 0 || sslPort != 0) {
            util.startServer(server);
        } else {
            throw new IllegalStateException("No free port to start the server on.");
        }
    }

    @Override
    public void stopServer() {
        // Runs the stop on its own thread, so this returns at once without waiting for Jetty to
        // finish stopping.
        stopServerTask().start();
    }

    @Override
    public Thread stopServerTask() {
        return shutdownThreadFactory.create(server);
    }

    private boolean setPortIfNotTaken(int nextPort, boolean ssl) {
        if (!isLocalPortInUse(nextPort)) {
            if (ssl) {
                sslPort = nextPort;
            } else {
                port = nextPort;
            }

            return true;
        }

        return false;
    }

    private int nextPort(StartupPolicy policy, int round, boolean ssl) {
        int nextPort = ssl ? policy.getSslStartPort() : policy.getStartPort();
        nextPort += policy.getPortIncrement() * round;

        return nextPort;
    }

    private boolean isLocalPortInUse(int localPort) {
        // The probe below releases the port straight away, and connectors bind only at server
        // start, so ports already picked in this run must be rejected here or two connectors could
        // get the same port.
        if (port != 0 && localPort == port) {
            logger.log(Level.WARNING, String.format("[%d] is already reserved for plain connector", localPort));
            return true;
        }

        if (sslPort != 0 && localPort == sslPort) {
            logger.log(Level.WARNING, String.format("[%d] is already reserved for ssl connector", localPort));
            return true;
        }

        try {
            // Probe the port by binding it and releasing it right away
            new ServerSocket(localPort).close();
        } catch (IOException e) {
            logger.log(Level.WARNING, String.format("Could not start server on port [%d]", localPort));
            return true;
        }

        return false;
    }
}
