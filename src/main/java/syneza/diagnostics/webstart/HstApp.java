/*
 * Entry point that builds the dependency graph from the command-line arguments and starts the
 * embedded server. main creates the injector from HstModule, which supplies this class's server
 * manager, utility and logger, and then calls run.
 */
package syneza.diagnostics.webstart;

import com.google.inject.Guice;
import com.google.inject.Injector;

import syneza.diagnostics.configuration.HstModule;
import syneza.webstart.server.ServerManager;
import syneza.webstart.util.WebstartUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

/**
 * Main application starting the server to serve the HST-code and REST calls. This is the executable
 * for the webstart.
 */
@AllArgsConstructor(onConstructor = @__({@Inject}))
public class HstApp {

    private final ServerManager serverManager;
    private final WebstartUtil util;
    private final Logger logger;

    public static void main(String[] args) {
        Injector injector = Guice.createInjector(new HstModule(args));
        injector.getInstance(HstApp.class).run();
    }

    public void run() {
        try {
            serverManager.startServer();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception starting server.", e);
            // A failure to start is logged first, and then the utility is asked to end the process
            // with status 1.
            util.systemExit(1);
        }
    }
}
