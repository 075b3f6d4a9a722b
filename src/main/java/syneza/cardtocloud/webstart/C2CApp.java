/*
 * Command-line entry point: builds a Guice injector from MainModule with the program arguments,
 * takes an injected C2CApp and starts its server.
 */
package syneza.cardtocloud.webstart;

import com.google.inject.Guice;
import com.google.inject.Injector;

import syneza.cardtocloud.configuration.MainModule;
import syneza.webstart.server.ServerManager;
import syneza.webstart.util.WebstartUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

/**
 * The main CLI application class for the syneza.cardtocloud app.
 */
@AllArgsConstructor(onConstructor=@__(@Inject))
public class C2CApp {
	//	fields

	private final ServerManager serverManager;
	private final WebstartUtil util;
	private final Logger logger;


	//	methods

	/** Kick off program with injected objects. */
	public static void main (String[] args) {
		Injector injector = Guice.createInjector(new MainModule(args));
		injector.getInstance(C2CApp.class).run();
	}

	public void run() {
		try {
			serverManager.startServer();
		}
		catch (Exception e) {
			// Any failure to start is logged, then the process exits with status 1.
			logger.log(Level.SEVERE, "Exception starting server.", e);
			util.systemExit(1);
		}
	}
}
