/*
 * Creates a ServerShutdownThread for the given server, which fills its @Assisted parameter.
 */
package syneza.webstart.server;

import org.eclipse.jetty.server.Server;

public interface ServerShutdownThreadFactory {
    ServerShutdownThread create(Server server);
}
