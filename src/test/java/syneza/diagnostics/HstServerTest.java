/*
 * Runs the HST endpoints end to end: HstModule starts a real server on free ports, and each test
 * sends HTTP requests under /hst. Nox volumes are folders under a temporary media folder, and HID
 * devices are played by FakeCedarHIDAPI. An overriding EcoAppletCache binding swaps the download
 * applet for one that reads a plain folder as the device's drive, so a download picks up whatever
 * a test writes there. Long-running jobs are followed by polling their status endpoints, where 202
 * means still running.
 */
package syneza.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.util.Modules;

import syneza.application.EmbeddedMainModule;
import syneza.cardtocloud.TestCards;
import syneza.cardtocloud.common.EcoAppletBase;
import syneza.cardtocloud.hst.common.HSTDevice;
import syneza.cardtocloud.hst.common.HSTDeviceInformation;
import syneza.cardtocloud.hst.common.HstTestDevices;
import syneza.cardtocloud.hst.common.HstTestDevices.FakeCedarHIDAPI;
import syneza.diagnostics.configuration.HstModule;
import syneza.diagnostics.service.EcoAppletCache;
import syneza.diagnostics.service.callback.AppletCallbackContext;
import syneza.diagnostics.service.callback.CallbackFunction;
import syneza.diagnostics.service.ext.HstDownloadManagerApplet;
import syneza.webstart.TestServer;
import syneza.webstart.error.CallbackErrorFactory;
import syneza.webstart.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.iharder.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HST jobs through HstApp's own module, over HTTP.
 */
public class HstServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ObjectMapper json = new ObjectMapper();
    /**
     * Folder the Nox volume locator is pointed at; tests add devices by creating volume folders
     * under it.
     */
    private File media;
    /**
     * Stands in for the device's drive: the download applet reads the files to download from here.
     */
    private File driveRoot;
    private FolderDownloadApplet downloadApplet;
    private TestServer server;

    /** The download applet, with the device's drive root handed in as a folder. */
    public static class FolderDownloadApplet extends HstDownloadManagerApplet {
        private static final long serialVersionUID = 1L;
        File root;

        @Override
        protected File getDriveRoot(HSTDevice device) {
            return root;
        }
    }

    @Before
    public void start() throws Exception {
        media = tmp.newFolder("media");
        driveRoot = tmp.newFolder("drive");
        HstTestDevices.useVolumeRoot(media);
        downloadApplet = new FolderDownloadApplet();
        downloadApplet.root = driveRoot;
        server = new TestServer(Modules.override(new HstModule(TestServer.freePortArgs())).with(new AbstractModule() {
            @Override
            protected void configure() {
                bind(EcoAppletCache.class).toInstance(new EcoAppletCache() {
                    @Override
                    public <T extends EcoAppletBase> T getApplet(Class<T> appletClass) throws Exception {
                        // Only the download applet class is replaced; every other class still
                        // comes from the real cache.
                        return appletClass == HstDownloadManagerApplet.class ? appletClass.cast(downloadApplet) : super.getApplet(appletClass);
                    }
                });
            }
        }));
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // Puts the real HID library back, so a fake installed by one test does not leak into the
        // next.
        FakeCedarHIDAPI.install(null);
    }

    private TestServer.Response get(String path) throws Exception {
        return TestServer.get(server.url("/hst" + path));
    }

    private TestServer.Response put(String path, String body) throws Exception {
        return TestServer.put(server.url("/hst" + path), body);
    }

    private Map<String, Object> map(String body) throws Exception {
        return json.readValue(body, new TypeReference<Map<String, Object>>() { });
    }

    private static void assertError(int status, String errorCode, TestServer.Response response) {
        assertEquals(response.body, status, response.status);
        // Error bodies are checked by prefix only, since errorStackTrace carries a full stack
        // trace.
        assertTrue(response.body, response.body.startsWith("{\"errorCode\":\"" + errorCode + "\",\"errorStackTrace\":\""));
    }

    @Test
    public void noxDeviceInformation() throws Exception {
        HstTestDevices.noxVolume(new File(media, "NOX"), "901234567");
        TestServer.Response response = get("/deviceInformation");
        assertEquals(response.body, 200, response.status);
        // Only the serial number comes from DEVICE.INI; the other fields are what the server
        // reports for this product, fixed values or empty strings.
        String expected = "{\"serialNumber\":\"901234567\", \"productName\":\"Nox-T3\", \"productCode\":\"\", "
                + "\"softwareId\":\"\", \"mid\":\"3\", \"vid\":\"1\", \"gsi\":\"\", \"gst\":\"\"}";
        assertEquals(expected, response.body);

        // The tray application's module must give exactly the same body for the same path.
        TestServer trayApplication = new TestServer(new EmbeddedMainModule());
        try {
            assertEquals(expected, TestServer.get(trayApplication.url("/hst/deviceInformation")).body);
        } finally {
            trayApplication.stop();
        }
    }

    @Test
    public void noDeviceAndTwoNoxDevicesAreRefused() throws Exception {
        // A folder without DEVICE.INI is not taken as a device, so this still counts as no device.
        new File(media, "STICK").mkdir();
        assertError(404, "deviceNotFoundError", get("/deviceInformation"));
        HstTestDevices.noxVolume(new File(media, "NOX1"), "1");
        HstTestDevices.noxVolume(new File(media, "NOX2"), "2");
        assertError(404, "multipleDeviceError", get("/deviceInformation"));
    }

    @Test
    public void noxInitializationInputRules() throws Exception {
        String good = "\"recordingDate\":\"12/01/2026\",\"recordingTime\":\"07:30 PM\",\"languageCode\":\"en\",\"oximeterPIN\":\"1234\"";
        // Each row holds the query, the JSON body and the exact message the input rules must
        // raise, all before any device lookup.
        String[][] cases = {
            {"?serialNumber=1", "{" + good + ",\"thermistor\":true,\"batteryType\":\"\"}", "Please provide correct productName"},
            {"?productName=Nox-T3", "{\"recordingDate\":\"12/01/2026\",\"thermistor\":true}", "Incorrect nox set up json"},
            {"?productName=Nox-T3", "{" + good + ",\"thermistor\":\"yes\",\"batteryType\":\"\"}", "Incorrect nox value for json thermistor"},
            {"?productName=Nox-T3", "{" + good + ",\"thermistor\":false,\"batteryType\":\"alkaline\"}", "Incorrect nox value for json batteryType"},
            {"?productName=Nox-T3", "{" + good.replace("07:30 PM", "19h30") + ",\"thermistor\":true,\"batteryType\":\"\"}", "Incorrect nox value for json dateFormat"},
        };
        for (String[] c : cases) {
            TestServer.Response response = put("/nox/initialization" + c[0], c[1]);
            assertError(400, "unexpectedError", response);
            // The Java string's backslash-n matches the escaped newline that ends the message
            // inside the JSON stack trace, so the message must match to its last character.
            assertTrue(response.body, response.body.contains("java.lang.IllegalArgumentException: " + c[2] + "\\n"));
        }
        // batteryType may be left out: the setup passes the rules and goes on to look for the device
        assertError(404, "deviceNotFoundError", put("/nox/initialization?productName=Nox-T3", "{" + good + ",\"thermistor\":true}"));
    }

    @Test
    public void hidDeviceInitialization() throws Exception {
        // These identity values make a supported HID device, unlike the ones in
        // unsupportedHidDeviceIsRefused.
        FakeCedarHIDAPI device = new FakeCedarHIDAPI("ALC77", "ApneaLink Air", "1F", "1");
        FakeCedarHIDAPI.install(device);
        String query = "?serialNumber=ALC77&productName=ApneaLink%20Air";

        // A PUT with no body; the 202 means initialization was started and goes on after the
        // response.
        TestServer.Response started = put("/initialization" + query, null);
        assertEquals(202, started.status);
        assertEquals("{\"allOk\":true}", started.body);
        // The first two commands are not checked. From the third, the server reads the identity
        // nodes, reads MID and VID again along with the status nodes, then writes PRT 4 and SDI 1.
        assertEquals(Arrays.asList("G S #MID", "G S #VID", "G S #SRN", "G S #PNA", "G S #PCD", "G S #SID", "G S #MID",
                "G S #VID", "G S #GSI", "G S #GST", "G S #SDI", "P S #PRT 4", "P S #SDI 1"), device.commands.subList(2, 15));

        // SDI is what the status endpoint watches: 4 keeps it at 202, and while that holds a
        // second start is refused.
        device.nodes.put("SDI", "4");
        assertEquals(202, get("/initialization/status" + query).status);
        assertError(500, "doubleInitializationError", put("/initialization" + query, null));

        device.commands.clear();
        // SDI 2 lets the status call finish the job with 204; the commands it sends after reading
        // SDI are checked next.
        device.nodes.put("SDI", "2");
        assertEquals(204, get("/initialization/status" + query).status);
        // indexOf finds the first SDI read after the clear, so post holds only the writes the
        // finishing step sends.
        String[] post = device.commands.subList(device.commands.indexOf("G S #SDI") + 1, device.commands.size()).toArray(new String[0]);
        assertEquals(11, post.length);
        assertEquals("P S #TIC 150000", post[0]);
        // The DAC write and the TIC write after it carry values that change from run to run, so
        // only their shape is checked.
        assertTrue(post[1].matches("P S #DAC \\S+") && post[2].matches("P S #TIC \\S+"));
        // ASCII PTF is recorded by the fake's sendASCIIFile, which places the file upload between
        // the PTN write and the final node writes.
        assertEquals(Arrays.asList("P S #PTN 7ADC081BC2EFD73F24F7C5F2C0C9C9D6", "ASCII PTF", "P S #GSS 1", "P S #GST F0",
                "P S #SDI 0", "P S #PRT 2", "P S #CHC 2", "P S #OCS 1"), Arrays.asList(post).subList(3, 11));

        assertError(404, "deviceChanged", get("/initialization/status?serialNumber=OTHER&productName=ApneaLink%20Air"));
    }

    @Test
    public void unsupportedHidDeviceIsRefused() throws Exception {
        FakeCedarHIDAPI.install(new FakeCedarHIDAPI("ALC77", "ApneaLink", "20", "1"));
        assertError(404, "deviceUnsupported", get("/deviceInformation"));
    }

    @Test
    public void noxDownloadInChunks() throws Exception {
        HstTestDevices.noxVolume(new File(media, "NOX"), "NX9");
        // Random bytes barely compress, so the zip is large enough to need more than one chunk;
        // the fixed seed keeps the data the same on every run.
        byte[] settings = new byte[200000];
        new Random(1).nextBytes(settings);
        TestCards.write(driveRoot, "SETTINGS.NSF", settings);
        TestCards.write(driveRoot, "PATIENTINFO.NPF", TestCards.ascii("patient"));
        // Not among the names the Nox download collects, so the zip must hold three entries, not
        // four.
        TestCards.write(driveRoot, "OTHER.DAT", TestCards.ascii("not downloaded"));
        File eventLog = new File(driveRoot, "EVENTLOG.TXT");
        // a pipe holds the download until the test writes the event log
        assertEquals(0, new ProcessBuilder("mkfifo", eventLog.getPath()).start().waitFor());

        String query = "?serialNumber=NX9&productName=Nox-T3";
        // Asking for device information with startDownload=true starts the download, which then
        // blocks on the pipe, so the status stays at 202.
        assertEquals(200, get("/deviceInformation?startDownload=true").status);
        assertEquals(202, get("/nox/download/status" + query).status);
        AppletCallbackContext page = new AppletCallbackContext(downloadApplet, new CallbackErrorFactory(new LogUtil()));
        final List<Object> started = new ArrayList<Object>();
        page.addCallbackFunction("started", new CallbackFunction() {
            @Override
            public void invoke(AppletCallbackContext context, Object... params) {
                started.addAll(Arrays.asList(params));
            }
        });
        // Calls ensureDownloadStarted through the callback context. The next line reads started at
        // once, so the started callback must have run, with the device information first, by the
        // time this returns.
        page.invokeAppletMethod("ensureDownloadStarted", "started", "failure");
        assertEquals("NX9", ((HSTDeviceInformation) started.get(0)).getSerialNumber());
        // Opening the pipe for writing waits until the download opens it for reading; closing it
        // gives the download the end of the file.
        FileOutputStream pipe = new FileOutputStream(eventLog);
        pipe.write(TestCards.ascii("events"));
        pipe.close();

        TestServer.Response done = awaitDownload("/nox/download/status" + query);
        Map<String, Object> status = map(done.body);
        assertEquals("NX9.zip", status.get("dataFileName"));
        assertEquals("NX9", ((Map<?, ?>) status.get("deviceInfo")).get("serialNumber"));
        int chunks = ((Number) status.get("totalChunks")).intValue();
        assertTrue(chunks > 1);

        StringBuilder data = new StringBuilder();
        for (int i = 0; i < chunks; i++) {
            // Chunks are requested by sequence number from 0. Each carries one piece of a base64
            // string, and the pieces joined in order decode to the zip.
            Map<String, Object> chunk = map(get("/nox/datafile" + query + "&dataFileName=NX9.zip&sequenceNumber=" + i).body);
            assertEquals(i, ((Number) chunk.get("sequenceNumber")).intValue());
            data.append(chunk.get("chunkedData"));
        }
        Map<String, byte[]> files = unzip(data.toString());
        assertEquals(3, files.size());
        assertArrayEquals(settings, files.get("SETTINGS.NSF"));
        assertEquals("events", new String(files.get("EVENTLOG.TXT"), "US-ASCII"));
        assertEquals("patient", new String(files.get("PATIENTINFO.NPF"), "US-ASCII"));

        // A sequence number equal to totalChunks is one past the last chunk and is refused, as is
        // a data file name other than the one the status gave.
        assertError(500, "downloadError", get("/nox/datafile" + query + "&dataFileName=NX9.zip&sequenceNumber=" + chunks));
        assertError(500, "downloadError", get("/nox/datafile" + query + "&dataFileName=OTHER.zip&sequenceNumber=0"));
        assertError(404, "deviceChanged", get("/nox/download/status?serialNumber=NX8&productName=Nox-T3"));
    }

    @Test
    public void hidDeviceDownload() throws Exception {
        FakeCedarHIDAPI.install(new FakeCedarHIDAPI("ALC77", "ApneaLink Air", "1F", "1"));
        TestCards.write(driveRoot, "ALC.DAT", TestCards.ascii("recording"));
        TestCards.write(driveRoot, "LOG/ALC.LOG", TestCards.ascii("log"));

        Map<String, Object> status = map(awaitDownload("/download/status?serialNumber=ALC77&productName=ApneaLink%20Air").body);
        assertEquals("ALC77", ((Map<?, ?>) status.get("deviceInfo")).get("serialNumber"));
        // The HID download returns its whole zip as base64 in deviceData instead of in chunks.
        Map<String, byte[]> files = unzip((String) status.get("deviceData"));
        assertEquals(2, files.size());
        assertEquals("recording", new String(files.get("ALC.DAT"), "US-ASCII"));
        assertEquals("log", new String(files.get("LOG/ALC.LOG"), "US-ASCII"));
    }

    @Test
    public void failedDownloadIsReportedAndStartedAgain() throws Exception {
        HstTestDevices.noxVolume(new File(media, "NOX"), "NX9");
        String query = "?serialNumber=NX9&productName=Nox-T3";
        // With nothing on the drive the download fails, and polling reports downloadError instead
        // of staying at 202.
        assertError(500, "downloadError", awaitDownload("/nox/download/status" + query));

        TestCards.write(driveRoot, "TEMPLATE.XML", TestCards.ascii("<template/>"));
        // After the failure, polling again with a file on the drive ends in a finished download of
        // a single chunk.
        Map<String, Object> status = map(awaitDownload("/nox/download/status" + query).body);
        assertEquals(1, ((Number) status.get("totalChunks")).intValue());
    }

    private TestServer.Response awaitDownload(String path) throws Exception {
        // Polls up to 100 times, 100 ms apart, so a job gets about ten seconds; the first answer
        // other than 202 is returned, error or not.
        for (int i = 0; i < 100; i++) {
            TestServer.Response response = get(path);
            if (response.status != 202) {
                return response;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("download still running");
    }

    private static Map<String, byte[]> unzip(String base64) throws Exception {
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        // Each entry is read to its end into its own byte array, keyed by the entry's name.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.decode(base64)));
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = zip.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            files.put(entry.getName(), out.toByteArray());
        }
        return files;
    }
}
