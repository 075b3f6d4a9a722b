/*
 * A thread that stops the given Jetty server when run. If stopping throws, it logs the error and
 * ends the JVM with status 1 through WebstartUtil. The server comes from the factory call and the
 * other parts from the injector.
 */
package syneza.webstart.server;

import com.google.inject.assistedinject.Assisted;

import syneza.webstart.util.WebstartUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

import org.eclipse.jetty.server.Server;

public class ServerShutdownThread extends Thread {
    private final Server server;
    private final WebstartUtil util;
    private final Logger logger;

    @Inject
    public ServerShutdownThread(@Assisted Server server, WebstartUtil util, Logger logger) {
        this.server = server;
        this.util = util;
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            util.stopServer(server);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception shutting down server.", e);
            util.systemExit(1);
        }
    }
}
