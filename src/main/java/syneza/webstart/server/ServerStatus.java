/*
 * Immutable status returned as JSON, holding whether the server is up or shutting down, plus the
 * application version.
 */
package syneza.webstart.server;

import java.beans.ConstructorProperties;

import lombok.Getter;

@Getter
public class ServerStatus {
    public static enum Status {
        UP, SHUTTING_DOWN
    }

    private final Status status;
    private final String appVersion;

    /**
     * Names the constructor parameters so bean-aware JSON mappers can rebuild instances from these
     * two properties.
     */
    @ConstructorProperties({"status", "appVersion"})
    public ServerStatus(Status status, String appVersion) {
        this.status = status;
        this.appVersion = appVersion;
    }
}
