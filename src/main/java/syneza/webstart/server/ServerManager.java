package syneza.webstart.server;

/**
 * Manages embedded Jetty Server.
 */
public interface ServerManager {
    void startServer() throws Exception;

    void stopServer();

    /**
     * Returns a ready to use server stop thread.
     * @return a thread instance that stops the server when executed
     */
    Thread stopServerTask();

    int getPort();

    int getSslPort();
}
