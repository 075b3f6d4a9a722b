/*
 * Exposes the server over REST under /server: a GET on /status reports UP with the application
 * version, and a PUT on /shutdown asks ServerManager to stop the server, which happens on its own
 * thread, so the call still returns SHUTTING_DOWN.
 */
package syneza.webstart.jaxrs;

import com.google.inject.name.Named;

import syneza.webstart.server.ServerManager;
import syneza.webstart.server.ServerStatus;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

@Path("/server")
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class ServerResource {
    /**
     * Not final, so the Lombok constructor leaves it out; the injector fills it by field injection
     * after construction.
     */
    @Inject
    @Named("cloud.connect.version")
    private String appVersion;

    private final ServerManager serverManager;

    @Path("/status")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ServerStatus status() {
        return new ServerStatus(ServerStatus.Status.UP, appVersion);
    }

    @Path("/shutdown")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public ServerStatus shutdown() {
        serverManager.stopServer();
        return new ServerStatus(ServerStatus.Status.SHUTTING_DOWN, appVersion);
    }
}
