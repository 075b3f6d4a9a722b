/*
 * Writes fake card folders on disk and makes FlowGenCard search a chosen folder. useVolumeRoot
 * replaces FlowGenCard's static cardVolumeLocator, so it must run before locateFlowGenCard and
 * stays in effect for later code in the same JVM. s9Card writes Identification.tgt and STR.edf
 * with CRC files. s9NightProfileCard adds DATALOG sessions built by session through TestEdf, while
 * s10Card and pacificCard write Identification.json through identificationJson. field pads values
 * to the fixed widths that EDF headers use, and crc32 and edfCrc produce the checksum files.
 */
package syneza.cardtocloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * Writes small card folders for the tests and points the card code at them through
 * FlowGenCard's own locator seam.
 */
public final class TestCards {

    private TestCards() {
    }

    /** A locator whose removable-volume root (/media on Linux) is the given folder. */
    public static CardVolumeLocator locatorFor(final File volumeRoot) {
        // The override ignores the requested path, so every path the locator asks for resolves to
        // volumeRoot.
        return new CardVolumeLocator() {
            @Override
            protected File createFileWithPath(String path) {
                return volumeRoot;
            }
        };
    }

    public static void useVolumeRoot(File volumeRoot) {
        FlowGenCard.cardVolumeLocator = locatorFor(volumeRoot);
    }

    public static byte[] crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // The CRC32 is stored as four little-endian bytes; the int cast keeps the low 32 bits of
        // the long value.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array();
    }

    /** The .crc file of an EDF: CRC32 of the first 256 bytes, then of the rest. */
    public static byte[] edfCrc(byte[] edf) {
        // An edf shorter than 256 bytes makes the second copyOfRange throw; the result is 8 bytes,
        // the header CRC and then the body CRC.
        byte[] header = crc32(java.util.Arrays.copyOfRange(edf, 0, 256));
        byte[] body = crc32(java.util.Arrays.copyOfRange(edf, 256, edf.length));
        return concat(header, body);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        // Creating missing parents lets names such as SETTINGS/CurrentSettings.json or a DATALOG
        // day folder be written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    public static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** A one-signal summary EDF (STR.edf) that starts on dd.MM.yy and holds the given days. */
    public static byte[] summaryEdf(String startDate, int days) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The main header fields add up to 256 bytes and the one signal header to another 256, so
        // 512 is the header size. The record count carries days, and each record spans 86400
        // seconds, one day.
        String header = field("0", 8) + field("X", 80) + field("STR", 80) + field(startDate, 8) + field("00.00.00", 8)
                + field("512", 8) + field("", 44) + field(String.valueOf(days), 8) + field("86400", 8) + field("1", 4)
                + field("Duration", 16) + field("", 80) + field("min", 8) + field("0", 8) + field("1440", 8)
                + field("0", 8) + field("1440", 8) + field("", 80) + field("1", 8) + field("", 32);
        out.write(ascii(header), 0, 512);
        // Each day is one record with one 16-bit sample, 420 written low byte first as 164 and
        // then 1.
        for (int d = 0; d < days; d++) {
            out.write(420 & 0xFF);
            out.write(420 >> 8);
        }
        return out.toByteArray();
    }

    public static String field(String value, int width) {
        StringBuilder sb = new StringBuilder(value);
        // Pads with spaces but never truncates, so a longer value widens its field and shifts
        // every later field.
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** An S9 card without night-profile data: Identification.tgt/.crc and STR.edf/.crc. */
    public static File s9Card(File dir, String serial) throws IOException {
        byte[] tgt = ascii("#SRN " + serial + "\n#VID 0027\n#MID 1A\n");
        write(dir, "Identification.tgt", tgt);
        // The .tgt CRC covers the whole file, unlike the two-part CRC that edfCrc makes for EDF
        // files.
        write(dir, "Identification.crc", crc32(tgt));
        byte[] summary = summaryEdf("01.11.26", 33);
        write(dir, "STR.edf", summary);
        write(dir, "STR.crc", edfCrc(summary));
        return dir;
    }

    /** An S9 card with two night-profile sessions in DATALOG, each with PLD, EVE and SAD files and CRCs. */
    public static File s9NightProfileCard(File dir, String serial) throws IOException {
        s9Card(dir, serial);
        File datalog = new File(dir, "DATALOG");
        // Two sessions on different days; the second argument's TALs are joined into one
        // annotation record.
        session(datalog, "20261201_223000", "01.12.26", "22.30.00", 500, 10, 950, true,
                TestEdf.tal(120, 12, "Obstructive apnea") + TestEdf.tal(300, 15, "Hypopnea"));
        session(datalog, "20261203_010500", "03.12.26", "01.05.00", 600, 20, 900, true,
                TestEdf.tal(60, 10, "Central apnea"));
        return dir;
    }

    /**
     * One two-minute session: every IPAP sample is press/50 cmH2O, EPAP 6 cmH2O, leak 60*leak/50
     * L/min, SpO2 spo2/10 %.
     */
    public static void session(File dir, String stamp, String date, String time, int press, int leak, int spo2,
            boolean crcFiles, String events) throws IOException {
        // Two 60-second records make the two-minute session, and 30 samples per record puts one
        // sample every 2 seconds.
        byte[] pld = TestEdf.edf(date, time, 60, 2, "",
                TestEdf.numeric("MaskPress.2s", "0", "50", 0, 2500, 30, press),
                TestEdf.numeric("Press.2s", "0", "50", 0, 2500, 30, press),
                TestEdf.numeric("EprPress.2s", "0", "50", 0, 2500, 30, 300),
                TestEdf.numeric("Leak.2s", "0", "2", 0, 100, 30, leak),
                TestEdf.numeric("RespRate.2s", "0", "50", 0, 250, 30, 75),
                TestEdf.numeric("TidVol.2s", "0", "4", 0, 200, 30, 25),
                TestEdf.numeric("MinVent.2s", "0", "30", 0, 240, 30, 60),
                TestEdf.numeric("Snore.2s", "0", "5", 0, 250, 30, 3),
                TestEdf.numeric("FlowLim.2s", "0", "1", 0, 100, 30, 10),
                TestEdf.numeric("AbsAdm.2s", "0", "10", 0, 1000, 30, 200),
                TestEdf.numeric("ArgAdm.2s", "-180", "180", -1800, 1800, 30, -300));
        // The annotation record is 60 samples, so 120 bytes, and the 5-byte time-keeping prefix
        // plus the event TALs must fit in it or the copy in TestEdf.edf throws.
        byte[] eve = TestEdf.edf(date, time, 0, 1, "EDF+C", TestEdf.annotations(60, events));
        byte[] sad = TestEdf.edf(date, time, 60, 2, "",
                TestEdf.numeric("Pulse.1s", "0", "300", 0, 300, 60, 62),
                TestEdf.numeric("SpO2.1s", "0", "100", 0, 1000, 60, spo2));
        write(dir, stamp + "_PLD.edf", pld);
        write(dir, stamp + "_EVE.edf", eve);
        write(dir, stamp + "_SAD.edf", sad);
        // Only PLD and EVE get CRC files and SAD never does; s10Card passes false, so its session
        // has none.
        if (crcFiles) {
            write(dir, stamp + "_PLD.crc", edfCrc(pld));
            write(dir, stamp + "_EVE.crc", edfCrc(eve));
        }
    }

    /** A later card: Identification.json with its CRC, STR.edf, and DATALOG in per-day folders. */
    public static File s10Card(File dir, String serial) throws IOException {
        identificationJson(dir, serial, 36, 2, "15.10.26", 50);
        // The session goes into a per-day folder under DATALOG, which write creates.
        session(new File(dir, "DATALOG/20261201"), "20261201_221500", "01.12.26", "22.15.00", 400, 30, 960, false,
                TestEdf.tal(90, 14, "Central apnea"));
        return dir;
    }

    /** A MID 46 card with SETTINGS/CurrentSettings.json and .crc. */
    public static File pacificCard(File dir, String serial) throws IOException {
        identificationJson(dir, serial, 46, 1, "20.11.26", 14);
        byte[] settings = ascii("{\"Settings\":{\"Mode\":\"CPAP\"}}");
        write(dir, "SETTINGS/CurrentSettings.json", settings);
        write(dir, "SETTINGS/CurrentSettings.crc", crc32(settings));
        return dir;
    }

    private static void identificationJson(File dir, String serial, int platform, int variant, String startDate, int days)
            throws IOException {
        // The JSON is built by concatenation with the serial inserted unescaped, so a serial must
        // not contain quotes or backslashes.
        byte[] json = ascii("{\"FlowGenerator\":{\"IdentificationProfiles\":{\"Product\":{\"SerialNumber\":\"" + serial
                + "\"},\"Software\":{\"PlatformIdentifier\":" + platform + ",\"VariantIdentifier\":" + variant + "}}}}");
        write(dir, "Identification.json", json);
        write(dir, "Identification.crc", crc32(json));
        // Unlike s9Card, no STR.crc is written here.
        write(dir, "STR.edf", summaryEdf(startDate, days));
    }
}
