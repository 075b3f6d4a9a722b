/*
 * Tests the card-to-cloud jobs end to end. Before each test a temporary "media" folder is made the
 * volume root, CardService's static cardVolumeLocator is pointed at it by reflection, and a
 * TestServer is started from MainModule on a free port. It is stopped after each test. Each test
 * writes card folders with TestCards, calls a /c2c endpoint over HTTP and compares the JSON with
 * the bytes on disk. One test drives CardSettingsApplet through AppletCallbackContext instead of
 * HTTP.
 */
package syneza.cardtocloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;

import syneza.cardtocloud.cardsettings.CardSettingsApplet;
import syneza.cardtocloud.configuration.MainModule;
import syneza.cardtocloud.service.CardService;
import syneza.diagnostics.service.callback.AppletCallbackContext;
import syneza.diagnostics.service.callback.CallbackFunction;
import syneza.diagnostics.service.dto.SimpleJSObjectFactory;
import syneza.webstart.TestServer;
import syneza.webstart.error.CallbackErrorFactory;
import syneza.webstart.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.iharder.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The card-to-cloud jobs through C2CApp's own module, over HTTP, on card folders the tests write.
 */
public class CardJobsTest {

    /**
     * These values match what /cardInformation reports for the S9 night-profile card in
     * cardInformationOfEachCardKind, so the jobs accept this card.
     */
    private static final String S9_QUERY = "?serialNumber=22161234567&metaDataId=26&versionId=39&startDate=2026-11-01&nightProfileEnabled=true";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File media;
    private TestServer server;

    @Before
    public void start() throws Exception {
        media = tmp.newFolder("media");
        TestCards.useVolumeRoot(media);
        Field locator = CardService.class.getDeclaredField("cardVolumeLocator");
        locator.setAccessible(true);
        // The field is static, so it is set with a null target. The server's card service then
        // finds cards only under the media folder.
        locator.set(null, TestCards.locatorFor(media));
        server = new TestServer(new MainModule(TestServer.freePortArgs()));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private TestServer.Response get(String path) throws Exception {
        return TestServer.get(server.url("/c2c" + path));
    }

    private static JSONObject json(TestServer.Response response) {
        // The body is the assertion message, so a failed status shows what the server answered.
        assertEquals(response.body, 200, response.status);
        return new JSONObject(response.body);
    }

    private static void assertError(int status, String errorCode, TestServer.Response response) {
        assertEquals(response.body, status, response.status);
        assertEquals(errorCode, new JSONObject(response.body).getString("errorCode"));
    }

    @Test
    public void cardInformationOfEachCardKind() throws Exception {
        File card = TestCards.s9NightProfileCard(new File(media, "CARD"), "22161234567");
        // The whole body is compared as a string, which also fixes the order of the fields.
        assertEquals("{\"metaDataId\":26,\"versionId\":39,\"serialNumber\":\"22161234567\",\"availableData\":33,"
                + "\"nightProfileEnabled\":true,\"startDate\":\"2026-11-01\"}", get("/cardInformation").body);

        // delete empties the folder but keeps it, so the next card is written at the same path.
        delete(card);
        TestCards.s10Card(card, "23232323232");
        JSONObject s10 = json(get("/cardInformation"));
        assertEquals("23232323232", s10.get("serialNumber"));
        assertEquals(36, s10.get("metaDataId"));
        assertEquals("2026-10-15", s10.get("startDate"));
        assertEquals(true, s10.get("nightProfileEnabled"));

        delete(card);
        TestCards.pacificCard(card, "24242424242");
        JSONObject pacific = json(get("/cardInformation"));
        assertEquals(46, pacific.get("metaDataId"));
        assertEquals(14, pacific.get("availableData"));
        assertEquals(false, pacific.get("nightProfileEnabled"));
    }

    @Test
    public void settingsOfPacificCardOnly() throws Exception {
        File card = TestCards.pacificCard(new File(media, "CARD"), "24242424242");
        JSONObject settings = json(get("/settingsInformation?serialNumber=24242424242&metaDataId=46&versionId=1"
                + "&startDate=2026-11-20&nightProfileEnabled=false"));
        // The settings and their CRC come back as Base64 of the card's CurrentSettings files, byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(new File(card, "SETTINGS/CurrentSettings.json").toPath()),
                Base64.decode(settings.getString("encodedSettingsData")));
        assertArrayEquals(Files.readAllBytes(new File(card, "SETTINGS/CurrentSettings.crc").toPath()),
                Base64.decode(settings.getString("encodedSettingsDataCrc")));

        delete(card);
        TestCards.s9Card(card, "22161234567");
        // A card that is not a Pacific card gets both settings fields as null rather than an
        // error.
        assertEquals("{\"encodedSettingsData\":null,\"encodedSettingsDataCrc\":null}", get("/settingsInformation" + S9_QUERY).body);
    }

    @Test
    public void summaryOfS9Card() throws Exception {
        File card = TestCards.s9Card(new File(media, "CARD"), "22161234567");
        JSONObject summary = json(get("/summaryInformation" + S9_QUERY));
        // DONT_GUNZIP stops the Base64 library from decompressing gzip data on its own, so the
        // test gets the raw gzip bytes and gunzips them itself.
        byte[] gzip = Base64.decode(summary.getString("encodedCompressedSummaryData"), Base64.DONT_GUNZIP);
        assertArrayEquals(read(card, "STR.edf"), gunzip(gzip));
        assertArrayEquals(read(card, "STR.crc"), Base64.decode(summary.getString("encodedSummaryDataCrc")));
        assertArrayEquals(read(card, "Identification.tgt"), Base64.decode(summary.getString("encodedIdentificationData")));
        assertArrayEquals(read(card, "Identification.crc"), Base64.decode(summary.getString("encodedIdentificationDataCrc")));
    }

    @Test
    public void nightProfileOfS9Card() throws Exception {
        TestCards.s9NightProfileCard(new File(media, "CARD"), "22161234567");
        JSONObject data = json(get("/nightprofileInformation" + S9_QUERY));
        assertEquals("22161234567", data.get("serialNumber"));
        assertEquals(0, data.get("numNightProfileSessionsWithBadCrc"));
        JSONArray sessions = new JSONArray(data.getString("nightProfileData"));
        // The night-profile data is a JSON array held in a string field, one entry per session
        // date.
        assertEquals(2, sessions.length());

        JSONObject first = sessions.getJSONObject(0);
        assertEquals("20261201", first.get("Date"));
        assertEquals("[{\"StartTime\":630,\"Values\":[12,12]}]", first.get("Val.Leak.1m").toString());
        assertEquals("[{\"StartTime\":630,\"Values\":[10,10]}]", first.get("Val.TgtIPAP.1m").toString());
        assertEquals("[{\"StartTime\":630,\"Values\":[6,6]}]", first.get("Val.TgtEPAP.1m").toString());
        assertEquals("[{\"StartTime\":630,\"Values\":[95,95]}]", first.get("Val.SpO2.1m").toString());
        assertEquals("[[37920,12,\"Obstructive apnea\"],[38100,15,\"Hypopnea\"]]", first.get("Val.RespiratoryEvent").toString());

        JSONObject second = sessions.getJSONObject(1);
        assertEquals("20261202", second.get("Date"));
        assertEquals("[{\"StartTime\":785,\"Values\":[24,24]}]", second.get("Val.Leak.1m").toString());
        assertEquals("[[47160,10,\"Central apnea\"]]", second.get("Val.RespiratoryEvent").toString());
    }

    @Test
    public void nightProfileCountsSessionWithBadCrc() throws Exception {
        File card = TestCards.s9NightProfileCard(new File(media, "CARD"), "22161234567");
        // A byte near the end of the first session's PLD file is changed, so its check fails. That
        // session is dropped from the data and counted in numNightProfileSessionsWithBadCrc.
        RandomAccessFile pld = new RandomAccessFile(new File(card, "DATALOG/20261201_223000_PLD.edf"), "rw");
        pld.seek(pld.length() - 10);
        pld.write(7);
        pld.close();
        JSONObject data = json(get("/nightprofileInformation" + S9_QUERY));
        assertEquals(1, data.get("numNightProfileSessionsWithBadCrc"));
        JSONArray sessions = new JSONArray(data.getString("nightProfileData"));
        assertEquals(1, sessions.length());
        assertEquals("20261202", sessions.getJSONObject(0).get("Date"));
    }

    @Test
    public void nightProfileOfWriteProtectedLaterCard() throws Exception {
        File card = TestCards.s10Card(new File(media, "CARD"), "23232323232");
        writeProtect(card, true);
        JSONObject data;
        try {
            data = json(get("/nightprofileInformation?serialNumber=23232323232&metaDataId=36&versionId=2"
                    + "&startDate=2026-10-15&nightProfileEnabled=true"));
        } finally {
            // Protection is lifted in finally so the temporary folder can still be deleted even if
            // the request fails.
            writeProtect(card, false);
        }
        JSONArray sessions = new JSONArray(data.getString("nightProfileData"));
        assertEquals(1, sessions.length());
        assertEquals("[{\"StartTime\":615,\"Values\":[36,36]}]", sessions.getJSONObject(0).get("Val.Leak.1m").toString());
    }

    @Test
    public void volumesUnderTheVolumeRoot() throws Exception {
        TestCards.s9Card(new File(media, "CARD"), "22161234567");
        new File(media, "EMPTY").mkdir();
        // The card folder and the empty folder are both listed, making two volumes.
        JSONArray volumes = json(get("/cardSettings/volumes")).getJSONArray("volumes");
        assertEquals(2, volumes.length());
        for (int i = 0; i < volumes.length(); i++) {
            JSONObject volume = volumes.getJSONObject(i);
            if (volume.getString("drive").endsWith("CARD")) {
                assertEquals("FlowGen.26.39", volume.get("label"));
                assertEquals("22161234567", volume.get("serialNo"));
                assertEquals(true, volume.get("hasData"));
            } else {
                // An empty folder is reported by its path, with hasData false.
                assertEquals(new File(media, "EMPTY").getPath(), volume.get("drive"));
                assertEquals(false, volume.get("hasData"));
            }
        }
    }

    @Test
    public void writeSettingsToCard() throws Exception {
        File volume = TestCards.s9Card(new File(media, "CARD"), "22161234567");
        String body = "{\"volume\":\"" + volume.getPath() + "\",\"crcFile\":\"" + Base64.encodeBytes(new byte[] {1, 2, 3, 4})
                + "\",\"ecpFile\":\"" + Base64.encodeBytes(TestCards.ascii("ecp")) + "\",\"isPacific\":false}";
        assertEquals(200, TestServer.put(server.url("/c2c/cardSettings"), body).status);
        // After a non-Pacific write the volume holds a single entry, so the card's other files are
        // no longer there.
        assertEquals(1, volume.list().length);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, read(volume, "SETTINGS/Settings.crc"));
        assertArrayEquals(TestCards.ascii("ecp"), read(volume, "SETTINGS/Settings.ecp"));

        // The quotes are escaped once for Java and once for the JSON body, so the value the server
        // receives is {"Mode":"APAP"}.
        String settings = "{\\\"Mode\\\":\\\"APAP\\\"}";
        body = "{\"volume\":\"" + volume.getPath() + "\",\"settingsJson\":\"" + settings + "\",\"isPacific\":true}";
        assertEquals(200, TestServer.put(server.url("/c2c/cardSettings"), body).status);
        // The Pacific write leaves exactly the two SettingsChange files, so the earlier
        // Settings.crc and Settings.ecp are no longer in SETTINGS.
        assertEquals(2, new File(volume, "SETTINGS").list().length);
        assertArrayEquals(TestCards.ascii("{\"Mode\":\"APAP\"}"), read(volume, "SETTINGS/SettingsChange.json"));
        // The .crc file holds the CRC-32 of the JSON bytes, as TestCards.crc32 computes it.
        assertArrayEquals(TestCards.crc32(TestCards.ascii("{\"Mode\":\"APAP\"}")), read(volume, "SETTINGS/SettingsChange.crc"));
    }

    @Test
    public void errors() throws Exception {
        // With no card folder the answer is 403 cardNotFound. Once an empty folder exists it is
        // 403 blankCardFound instead.
        assertError(403, "cardNotFound", get("/cardInformation"));
        File stick = new File(media, "STICK");
        stick.mkdir();
        assertError(403, "blankCardFound", get("/cardInformation"));

        TestCards.s9Card(stick, "22161234567");
        // A query that lacks the version, start date and night-profile values gets 400
        // unexpectedError.
        assertError(400, "unexpectedError", get("/summaryInformation?serialNumber=22161234567&metaDataId=26"));
        // A card whose serial number differs from the query gives newCardDetected.
        assertError(400, "newCardDetected", get("/summaryInformation" + S9_QUERY.replace("22161234567", "22169999999")));
        assertTrue(new File(stick, "STR.edf").delete());
        TestServer.Response missing = get("/cardInformation");
        assertError(500, "unexpectedError", missing);
        // errorStackTrace is the printed stack trace, whose first line begins with the exception's
        // class name.
        assertTrue(new JSONObject(missing.body).getString("errorStackTrace").startsWith(
                CardMissingAnyOfTheRequiredFilesException.class.getName()));

        TestCards.s9Card(stick, "22161234567");
        // An identification file whose MID is not numeric makes /cardInformation fail with
        // InvalidMidVidException.
        TestCards.write(stick, "Identification.tgt", TestCards.ascii("#SRN 22161234567\n#VID 0027\n#MID ZZ\n"));
        TestServer.Response invalid = get("/cardInformation");
        assertError(500, "unexpectedError", invalid);
        assertTrue(invalid.body, new JSONObject(invalid.body).getString("errorStackTrace").startsWith(
                InvalidMidVidException.class.getName()));
    }

    @Test
    public void settingsAppletWritesTheVolumeOfEachCall() throws Exception {
        File first = TestCards.s9Card(new File(media, "CARD1"), "22161234567");
        File second = TestCards.s9Card(new File(media, "CARD2"), "22169999999");
        // The applet has its own static locator, separate from CardService's, so it is pointed at
        // the media folder here as well.
        Field locator = CardSettingsApplet.class.getDeclaredField("cardVolumeLocator");
        locator.setAccessible(true);
        locator.set(null, TestCards.locatorFor(media));
        AppletCallbackContext context = new AppletCallbackContext(new CardSettingsApplet(), new CallbackErrorFactory(new LogUtil()));
        final List<String> calls = new ArrayList<String>();
        for (final String name : new String[] {"success", "failure"}) {
            context.addCallbackFunction(name, new CallbackFunction() {
                @Override
                public void invoke(AppletCallbackContext context, Object... params) {
                    calls.add(name);
                }
            });
        }
        // Both calls share one context, and each call must write to the volume it names rather
        // than the first one used.
        for (File volume : new File[] {first, second}) {
            Map<String, Object> settings = new HashMap<String, Object>();
            settings.put("volume", volume.getPath());
            settings.put("isPacific", Boolean.TRUE);
            settings.put("settingsJson", "{\"Mode\":\"APAP\"}");
            context.invokeAppletMethod("writeSettingsToCard", new SimpleJSObjectFactory(new ObjectMapper()).createJSObject(settings),
                    "success", "failure");
            assertArrayEquals(TestCards.ascii("{\"Mode\":\"APAP\"}"), read(volume, "SETTINGS/SettingsChange.json"));
        }
        assertEquals(Arrays.asList("success", "success"), calls);

        try {
            // Called with no arguments, no applet method matches, so the context throws
            // IllegalArgumentException naming the method.
            context.invokeAppletMethod("writeSettingsToCard");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not have any method with the name of [writeSettingsToCard]"));
        }
    }

    /** Read-only files; root ignores the permission bits, so the files are made immutable too where chattr can. */
    private static void writeProtect(File card, boolean on) throws Exception {
        for (File file : EcoUtils.listFilesRecursively(card)) {
            if ("root".equals(System.getProperty("user.name"))) {
                // waitFor makes sure the immutable flag has been changed before the permission
                // bits are.
                new ProcessBuilder("chattr", on ? "+i" : "-i", file.getPath()).start().waitFor();
            }
            // ownerOnly is false, so write permission is set or cleared for all users.
            file.setWritable(!on, false);
        }
    }

    private static byte[] read(File dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    private static byte[] gunzip(byte[] gzip) throws Exception {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads until read returns -1 at the end of the stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Deletes the contents depth-first but keeps dir itself.
     */
    private static void delete(File dir) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                delete(file);
            }
            file.delete();
        }
    }
}
