/*
 * Checks server behaviour shared by the program's modules, each started through TestServer on real
 * ports. It covers status and shutdown on both the plain and SSL connectors, and the tray module
 * serving every root without idle shutdown. It also covers port fallback when a start port is
 * taken or unreadable, idle shutdown, and how CORS, bad JSON and unexpected exceptions are
 * answered. Shutdown is confirmed by awaitDown, which waits for the plain port to refuse
 * connections.
 */
package syneza.webstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;

import syneza.application.EmbeddedMainModule;
import syneza.cardtocloud.configuration.MainModule;
import syneza.diagnostics.configuration.HstModule;
import syneza.webstart.filter.AutoShutdownFilter;
import syneza.webstart.server.StartupPolicy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String UP = "{\"status\":\"UP\",\"appVersion\":\"1.0.0\"}";

    @Test
    public void c2cAnswersStatusOnBothConnectorsAndShutsDown() throws Exception {
        assertStatusThenShutdown(new TestServer(new MainModule(TestServer.freePortArgs())), "/c2c");
    }

    @Test
    public void hstAnswersStatusOnBothConnectorsAndShutsDown() throws Exception {
        assertStatusThenShutdown(new TestServer(new HstModule(TestServer.freePortArgs())), "/hst");
    }

    @Test
    public void trayApplicationServesAllThreeRootsWithoutIdleShutdown() throws Exception {
        TestServer server = new TestServer(new EmbeddedMainModule());
        try {
            // The tray module serves /c2c and /hst at once; with no card, card information answers
            // with the cardNotFound error body.
            assertTrue(TestServer.get(server.url("/c2c/cardInformation")).body.startsWith("{\"errorCode\":\"cardNotFound\""));
            // A status request without serial number or product name is refused with 400, which
            // shows the /hst root is served.
            assertEquals(400, TestServer.get(server.url("/hst/initialization/status")).status);
            // No AutoShutdownFilter binding means the tray server does not stop when idle.
            assertNull(server.injector.getExistingBinding(Key.get(AutoShutdownFilter.class)));
        } finally {
            server.stop();
        }
        assertStatusThenShutdown(new TestServer(new EmbeddedMainModule()), "");
    }

    @Test
    public void javaUtilLoggingRecordsReachTheLog() throws Exception {
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        root.addAppender(log);
        TestServer server = new TestServer(new MainModule(TestServer.freePortArgs()));
        try {
            // Only serialNumber is given, so the request is refused with 400, and the assertion
            // below looks for the log event from the mapper that answered it.
            assertEquals(400, TestServer.get(server.url("/c2c/summaryInformation?serialNumber=1")).status);
            assertTrue(log.list.stream().anyMatch(e -> e.getLoggerName().endsWith("IllegalArgumentExceptionMapper")
                    && e.getFormattedMessage().startsWith("Invalid Input")));
        } finally {
            // Detached even on failure, so the root logger does not keep collecting events for
            // later tests.
            root.detachAppender(log);
            server.stop();
        }
    }

    private void assertStatusThenShutdown(TestServer server, String root) throws Exception {
        assertEquals(UP, TestServer.get(server.url(root + "/server/status")).body);
        assertEquals(UP, TestServer.get(server.sslUrl(root + "/server/status")).body);
        TestServer.Response shutdown = TestServer.put(server.url(root + "/server/shutdown"), null);
        assertEquals("{\"status\":\"SHUTTING_DOWN\",\"appVersion\":\"1.0.0\"}", shutdown.body);
        // After the shutdown answer the server may still be stopping, so the test waits up to ten
        // seconds for the port to close.
        awaitDown(server.serverManager.getPort(), 10000);
    }

    /** Waits until the port refuses connections; a bare connect sends no request to delay an idle shutdown. */
    private static void awaitDown(int port, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            try {
                new Socket("127.0.0.1", port).close();
            } catch (IOException e) {
                return;
            }
            Thread.sleep(100);
        }
        fail("server still listens on " + port);
    }

    @Test
    public void takenStartPortMovesUpByTheIncrement() throws Exception {
        int plain = TestServer.freePort();
        // Holding the plain start port forces the server to look further: with 50000 taken, it
        // must end on 50002.
        ServerSocket taken = new ServerSocket(plain);
        TestServer server = new TestServer(new MainModule(new String[] {"plainStartPort=" + plain,
                "startPort=" + TestServer.freePort()}));
        try {
            assertEquals(plain + 2, server.serverManager.getPort());
            assertEquals(UP, TestServer.get(server.url("/c2c/server/status")).body);
        } finally {
            server.stop();
            taken.close();
        }
    }

    @Test
    public void badPortArgumentFallsBackToTheDefault() {
        StartupPolicy policy = Guice.createInjector(new MainModule(new String[] {"plainStartPort=abc", "startPort=9"}))
                .getInstance(StartupPolicy.class);
        // abc is not a number, so the plain start port falls back to 8035, while the valid
        // startPort 9 is kept as the SSL start port; no server is started.
        assertEquals(8035, policy.getStartPort());
        assertEquals(9, policy.getSslStartPort());
    }

    @Test
    public void idleServerStopsByItselfAndRequestsDelayIt() throws Exception {
        final long thresholdMs = 2000;
        TestServer server = new TestServer(Modules.override(new MainModule(TestServer.freePortArgs())).with(new AbstractModule() {
            @Override
            protected void configure() {
                // Overrides the idle threshold with 2 seconds so the test finishes in a few
                // seconds.
                bind(String.class).annotatedWith(Names.named("jetty.auto.shutdown.idle.threshold.ms")).toInstance(String.valueOf(thresholdMs));
            }
        }));
        String status = server.url("/c2c/server/status");
        long started = System.currentTimeMillis();
        // Four requests one second apart keep the server busy for about four seconds, twice the
        // threshold.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(thresholdMs / 2);
            assertEquals(UP, TestServer.get(status).body);
        }
        // Proves the requests spanned more than 3000 ms, longer than one idle threshold, yet every
        // one was answered.
        assertTrue(System.currentTimeMillis() - started > thresholdMs * 3 / 2);
        // With no further requests the server must stop within three thresholds, six seconds.
        awaitDown(server.serverManager.getPort(), thresholdMs * 3);
    }

    @Test
    public void corsBadJsonAndUnexpectedErrors() throws Exception {
        TestServer server = new TestServer(new MainModule(TestServer.freePortArgs()));
        try {
            // Sending Origin works only because TestServer sets
            // sun.net.http.allowRestrictedHeaders; the server echoes the origin back.
            TestServer.Response cors = TestServer.send("GET", server.url("/c2c/server/status"), null,
                    Collections.singletonMap("Origin", "https://cloud.example"));
            assertEquals("https://cloud.example", cors.header("Access-Control-Allow-Origin"));

            TestServer.Response badJson = TestServer.put(server.url("/c2c/cardSettings"), "not json");
            assertEquals(400, badJson.status);
            // The stack trace is a JSON string that may hold escaped quotes; the pattern allows
            // backslash-quote pairs inside it and requires the body to end right after it.
            assertTrue(badJson.body, badJson.body.matches("\\{\"errorCode\":\"unexpectedError\",\"errorStackTrace\":\"org.codehaus.jackson.JsonParseException[^\"]*(\\\\\"[^\"]*)*\"\\}"));

            String volume = tmp.newFolder("volume").getAbsolutePath();
            // Well-formed settings for an existing folder that still make the card settings code
            // throw a NullPointerException are answered with 500 and the unexpectedError body.
            TestServer.Response unexpected = TestServer.put(server.url("/c2c/cardSettings"),
                    "{\"volume\":\"" + volume + "\",\"isPacific\":true}");
            assertEquals(500, unexpected.status);
            assertTrue(unexpected.body, unexpected.body.startsWith("{\"errorCode\":\"unexpectedError\",\"errorStackTrace\":\"java.lang.NullPointerException"));
        } finally {
            server.stop();
        }
    }
}
