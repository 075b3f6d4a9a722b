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
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array();
    }

    /** The .crc file of an EDF: CRC32 of the first 256 bytes, then of the rest. */
    public static byte[] edfCrc(byte[] edf) {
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
        String header = field("0", 8) + field("X", 80) + field("STR", 80) + field(startDate, 8) + field("00.00.00", 8)
                + field("512", 8) + field("", 44) + field(String.valueOf(days), 8) + field("86400", 8) + field("1", 4)
                + field("Duration", 16) + field("", 80) + field("min", 8) + field("0", 8) + field("1440", 8)
                + field("0", 8) + field("1440", 8) + field("", 80) + field("1", 8) + field("", 32);
        out.write(ascii(header), 0, 512);
        for (int d = 0; d < days; d++) {
            out.write(420 & 0xFF);
            out.write(420 >> 8);
        }
        return out.toByteArray();
    }

    public static String field(String value, int width) {
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** An S9 card without night-profile data: Identification.tgt/.crc and STR.edf/.crc. */
    public static File s9Card(File dir, String serial) throws IOException {
        byte[] tgt = ascii("#SRN " + serial + "\n#VID 0027\n#MID 1A\n");
        write(dir, "Identification.tgt", tgt);
        write(dir, "Identification.crc", crc32(tgt));
        byte[] summary = summaryEdf("01.11.26", 33);
        write(dir, "STR.edf", summary);
        write(dir, "STR.crc", edfCrc(summary));
        return dir;
    }
}
