/*
 * Builds EDF byte arrays for the card fixtures. edf appends a Crc16 signal to the caller's signals
 * and writes the header one column at a time across all signals. It then writes each record as
 * every caller signal's samples followed by the two-byte CRC16 of those bytes. numeric makes
 * constant signals, and annotations makes an EDF Annotations signal whose records carry TAL text
 * built by tal, zero-padded to the signal's size.
 */
package syneza.cardtocloud;

import syneza.cardtocloud.common.CRC16;

import java.io.ByteArrayOutputStream;

/**
 * Lays out small EDF and EDF+ files: a 256-byte header, 256 header bytes per signal, then the data
 * records (16-bit little-endian samples). A last "Crc16" signal holds the CRC16 of each record.
 */
public final class TestEdf {

    private TestEdf() {
    }

    /**
     * Holds one signal's header values plus either one constant digital sample or, for
     * annotations, one byte array per data record.
     */
    public static final class Signal {
        final String label;
        final String dim;
        final String physicalMin;
        final String physicalMax;
        final int digitalMin;
        final int digitalMax;
        final int samplesPerRecord;
        final int value;
        /**
         * Null for numeric signals; edf uses this null to choose between copying annotation bytes
         * and repeating value.
         */
        final byte[][] annotationRecords;

        private Signal(String label, String dim, String physicalMin, String physicalMax, int digitalMin, int digitalMax,
                int samplesPerRecord, int value, byte[][] annotationRecords) {
            this.label = label;
            this.dim = dim;
            this.physicalMin = physicalMin;
            this.physicalMax = physicalMax;
            this.digitalMin = digitalMin;
            this.digitalMax = digitalMax;
            this.samplesPerRecord = samplesPerRecord;
            this.value = value;
            this.annotationRecords = annotationRecords;
        }
    }

    /** A numeric signal whose every sample holds the digital value given. */
    public static Signal numeric(String label, String physicalMin, String physicalMax, int digitalMin, int digitalMax,
            int samplesPerRecord, int value) {
        return new Signal(label, "", physicalMin, physicalMax, digitalMin, digitalMax, samplesPerRecord, value, null);
    }

    /** An "EDF Annotations" signal; each record starts with the time-keeping TAL "+0". */
    public static Signal annotations(int samplesPerRecord, String... tals) {
        byte[][] records = new byte[tals.length][];
        for (int i = 0; i < tals.length; i++) {
            // Index i becomes data record i, so edf needs at least as many TALs as records.
            records[i] = TestCards.ascii("+0\u0014\u0014\0" + tals[i]);
        }
        return new Signal("EDF Annotations", "", "-1", "1", -32768, 32767, samplesPerRecord, 0, records);
    }

    /** A TAL: onset and duration in seconds, then the annotation text. */
    public static String tal(int onset, int duration, String text) {
        // For example, tal(60, 10, "Central apnea") gives "+60", 0x15, "10", 0x14, the text, 0x14
        // and a 0 byte.
        return "+" + onset + "\u0015" + duration + "\u0014" + text + "\u0014\0";
    }

    public static byte[] edf(String startDate, String startTime, int recordSeconds, int records, String reserved,
            Signal... signals) {
        // One more signal than given, for the trailing Crc16.
        int count = signals.length + 1;
        // startDate and startTime are appended unpadded, so each must be exactly eight characters.
        // The header size is 256 per signal plus 256: with 11 numeric signals, count is 12 and the
        // field reads 3328.
        StringBuilder header = new StringBuilder()
                .append(TestCards.field("0", 8)).append(TestCards.field("X", 80)).append(TestCards.field("X", 80))
                .append(startDate).append(startTime).append(TestCards.field(String.valueOf(256 * (count + 1)), 8))
                .append(TestCards.field(reserved, 44)).append(TestCards.field(String.valueOf(records), 8))
                .append(TestCards.field(String.valueOf(recordSeconds), 8)).append(TestCards.field(String.valueOf(count), 4));
        // Its one sample per record is not written by the sample loop; the CRC bytes at the end of
        // each record fill it.
        Signal crc = new Signal("Crc16", "", "-32768", "32767", -32768, 32767, 1, 0, null);
        Signal[] all = new Signal[count];
        System.arraycopy(signals, 0, all, 0, signals.length);
        all[signals.length] = crc;
        // EDF stores each header column for all signals before the next column, so each loop
        // writes one column, here the 16-byte labels.
        for (Signal s : all) {
            header.append(TestCards.field(s.label, 16));
        }
        for (Signal s : all) {
            header.append(TestCards.field("", 80));
        }
        for (Signal s : all) {
            header.append(TestCards.field(s.dim, 8));
        }
        for (Signal s : all) {
            header.append(TestCards.field(s.physicalMin, 8));
        }
        for (Signal s : all) {
            header.append(TestCards.field(s.physicalMax, 8));
        }
        for (Signal s : all) {
            header.append(TestCards.field(String.valueOf(s.digitalMin), 8));
        }
        for (Signal s : all) {
            header.append(TestCards.field(String.valueOf(s.digitalMax), 8));
        }
        for (Signal s : all) {
            header.append(TestCards.field("", 80));
        }
        for (Signal s : all) {
            header.append(TestCards.field(String.valueOf(s.samplesPerRecord), 8));
        }
        for (Signal s : all) {
            header.append(TestCards.field("", 32));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = TestCards.ascii(header.toString());
        out.write(head, 0, head.length);
        for (int r = 0; r < records; r++) {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            // Only the caller's signals are iterated here; the Crc16 slot is filled after the
            // loop.
            for (Signal s : signals) {
                if (s.annotationRecords != null) {
                    // Annotation bytes are zero-padded to 2 bytes per sample, and a TAL text
                    // longer than that makes arraycopy throw.
                    byte[] bytes = new byte[2 * s.samplesPerRecord];
                    System.arraycopy(s.annotationRecords[r], 0, bytes, 0, s.annotationRecords[r].length);
                    record.write(bytes, 0, bytes.length);
                } else {
                    for (int k = 0; k < s.samplesPerRecord; k++) {
                        // Low byte first, the same value in every sample; -300 is written as 0xD4
                        // then 0xFE.
                        record.write(s.value & 0xFF);
                        record.write((s.value >> 8) & 0xFF);
                    }
                }
            }
            // A fresh CRC16 per record covers only that record's sample bytes, and its low 16 bits
            // are appended low byte first.
            CRC16 crc16 = new CRC16();
            crc16.update(record.toByteArray());
            record.write((int) crc16.getValue() & 0xFF);
            record.write((int) (crc16.getValue() >> 8) & 0xFF);
            byte[] bytes = record.toByteArray();
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }
}
