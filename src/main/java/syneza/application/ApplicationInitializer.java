/*
 * Entry point that builds the injector from EmbeddedMainModule, puts the icon in the system tray,
 * starts the server and registers a shutdown hook that stops it. Any exception from these steps is
 * logged and the process exits with status 1.
 */
package syneza.application;

import com.google.inject.Guice;
import com.google.inject.Injector;

import syneza.webstart.server.ServerManager;
import syneza.webstart.util.WebstartUtil;

import javax.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor(onConstructor = @__(@Inject))
public class ApplicationInitializer {
    private final ServerManager serverManager;
    private final ApplicationTrayUtil tray;
    private final WebstartUtil util;

    public static void main(String[] args) {
        Injector injector = Guice.createInjector(new EmbeddedMainModule());
        injector.getInstance(ApplicationInitializer.class).run();
    }

    public void run() {
        try {
            tray.placeTrayIconToSystemTray();
            serverManager.startServer();
            // Reached only after startServer returns, so no stop hook is installed for a server
            // that failed to start.
            Runtime.getRuntime().addShutdownHook(serverManager.stopServerTask());
        } catch (Exception e) {
            log.error("action=applicationStart, message=\"Exception starting server.\"", e);
            util.systemExit(1);
        }
    }
}
