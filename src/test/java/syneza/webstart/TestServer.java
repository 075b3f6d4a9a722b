/*
 * Starts a program's Guice module as a real server and sends it HTTP or HTTPS requests, returning
 * status, body and headers. The constructor builds the injector and starts the ServerManager, so a
 * TestServer is serving once constructed. url and sslUrl then build addresses from the ports the
 * manager reports, and stop runs the manager's stop task. The static send trusts any server
 * certificate on HTTPS connections.
 */
package syneza.webstart;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import syneza.webstart.server.ServerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Starts a program's own module on free ports and sends it real HTTP requests on 127.0.0.1.
 */
public class TestServer {

    static {
        // lets the tests send an Origin header
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    /**
     * Exposed so tests can look up bindings, as ServerTest does for AutoShutdownFilter.
     */
    public final Injector injector;
    public final ServerManager serverManager;

    public TestServer(Module module) throws Exception {
        injector = Guice.createInjector(module);
        serverManager = injector.getInstance(ServerManager.class);
        serverManager.startServer();
    }

    /** plainStartPort= and startPort= arguments naming two free ports. */
    public static String[] freePortArgs() throws IOException {
        return new String[] {"plainStartPort=" + freePort(), "startPort=" + freePort()};
    }

    public static int freePort() throws IOException {
        // Port 0 lets the operating system pick a free port; the socket is closed before
        // returning, so the number names a port that was free at that moment.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    public String url(String path) {
        // Uses the port the manager actually bound, which can lie above the start port when that
        // one was taken.
        return "http://127.0.0.1:" + serverManager.getPort() + path;
    }

    public String sslUrl(String path) {
        return "https://127.0.0.1:" + serverManager.getSslPort() + path;
    }

    public void stop() throws Exception {
        // Runs the manager's stop task on the calling thread instead of starting it elsewhere.
        serverManager.stopServerTask().run();
    }

    public static Response get(String url) throws IOException {
        return send("GET", url, null, null);
    }

    public static Response put(String url, String json) throws IOException {
        return send("PUT", url, json, null);
    }

    public static Response send(String method, String url, String json, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            trustAll((HttpsURLConnection) connection);
        }
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        // A one-minute read timeout leaves room for slow jobs while keeping a hung server from
        // blocking a test forever.
        connection.setReadTimeout(60000);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.close();
        } else if ("PUT".equals(method)) {
            connection.setDoOutput(true);
            connection.getOutputStream().close();
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and up are read from the error stream, which can be null; the body is
        // then left empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        // The connection is kept so header() can read response headers later.
        return new Response(status, new String(body.toByteArray(), StandardCharsets.UTF_8), connection);
    }

    private static void trustAll(HttpsURLConnection connection) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Every check accepts any chain, so the test server's certificate is not validated.
            context.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            // Wraps the TLS setup's checked exceptions so send declares only IOException.
            throw new IOException(e);
        }
    }

    public static class Response {
        public final int status;
        public final String body;
        public final HttpURLConnection connection;

        Response(int status, String body, HttpURLConnection connection) {
            this.status = status;
            this.body = body;
            this.connection = connection;
        }

        public String header(String name) {
            return connection.getHeaderField(name);
        }
    }
}
