/*
 * Checks an EDF byte image against a stored checksum record. The first 256 bytes (the header) and
 * the remaining bytes (the body) each get their own CRC32, and these are compared with two
 * unsigned 32-bit little-endian values read from the record at offsets 0 and 4. The header is
 * checked before the body, and a mismatch throws CrcDoesNotMatchException with both values as
 * upper-case hex. The other helpers compute checksums or encode them in the same four-byte
 * little-endian layout.
 */
package syneza.cardtocloud.edf;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Checks if the EDF file matches the pre-calculated CRC checksum.
 */
public final class EdfCrc {
  // Constants
  private static final int HEADER_SIZE = 256;
  private static final int DATA_CRC_OFFSET = 4;

  private EdfCrc() {
  }

  /**
   * crcBytes needs at least 8 bytes. When edfBytes is shorter than 256 bytes, the body range
   * starts after the end of the array and copyOfRange throws.
   */
  public static void checkCrc(byte[] edfBytes, byte[] crcBytes) {
    long actualHeaderCrc = getCheckSum(edfBytes, 0, HEADER_SIZE);
    // With exactly 256 bytes the body range is empty, and CRC32 of no bytes is 0.
    long actualDataCrc = getCheckSum(edfBytes, HEADER_SIZE, edfBytes.length);

    long expectedHeaderCrc = getExpectedCrcByteArrayAsLong(crcBytes, 0);
    long expectedDataCrc = getExpectedCrcByteArrayAsLong(crcBytes, DATA_CRC_OFFSET);

    if (actualHeaderCrc != expectedHeaderCrc) {
      throwCrcMismatch(expectedHeaderCrc, actualHeaderCrc, "header");
    }

    if (actualDataCrc != expectedDataCrc) {
      throwCrcMismatch(expectedDataCrc, actualDataCrc, "body");
    }
  }

  private static void throwCrcMismatch(long expectedCrc, long actualCrc, String type) {
    throw new CrcDoesNotMatchException("EDF file CRC32 does not match for " + type,
        convertLongToHex(expectedCrc),
        convertLongToHex(actualCrc));
  }

  /**
   * end is exclusive. The range is copied into a new array before hashing.
   */
  private static long getCheckSum(byte[] data, int start, int end) {
    CRC32 crc32 = new CRC32();
    byte[] bytes = Arrays.copyOfRange(data, start, end);
    crc32.update(bytes);
    return crc32.getValue();
  }

  /**
   * Calculates the CRC32 checksum of the whole array.
   */
  public static long getCheckSum(byte[] data) {
    return getCheckSum(data, 0, data.length);
  }

  private static String getHexCheckSum(byte[] data, int start, int end) {
    return convertLongToHex(getCheckSum(data, start, end));
  }

  private static String getHexCheckSum(byte[] data) {
    return getHexCheckSum(data, 0, data.length);
  }

  private static byte[] getCheckSumForBytes(byte[] data) {
    return convertLongToBytes(getCheckSum(data, 0, data.length));
  }

  /**
   * Generates CRC checksum for EDF bytes: header checksum followed by data checksum.
   */
  private static byte[] getCheckSumForEDFBytes(byte[] data) {
    // Gives 8 bytes: the header CRC at offset 0 and the body CRC at offset 4, which is the layout
    // checkCrc reads.
    return EdfCrc.concat(convertLongToBytes(getCheckSum(data, 0, HEADER_SIZE)),
        convertLongToBytes(getCheckSum(data, HEADER_SIZE, data.length)));
  }

  /**
   * Reads four bytes at the offset as a little-endian unsigned 32-bit value.
   */
  public static long getExpectedCrcByteArrayAsLong(byte[] data, int offset) {
    int integerMask = 0xFF;
    long longMask = 0xFFFFFFFFL;

    int bytesInInteger = 4;
    int bitsInByte = 8;

    int value = 0;
    // Byte j of the record is shifted by 8*j, so bytes 78 56 34 12 at the offset give 0x12345678.
    // The shifted bytes never overlap, so += works the same as OR.
    for (int i = 0 ; i < bytesInInteger ; i++ ) {
      int j = bytesInInteger - 1 - i;
      int shift = j * bitsInByte;
      value += ((data[j + offset] & integerMask) << shift) ;
    }
    // A top byte of 0x80 or more makes the int negative. Widening and then masking restores the
    // unsigned value, e.g. FF FF FF FF gives -1, which becomes 0xFFFFFFFF.
    return value & longMask;
  }

  private static String getExpectedCrcByteArrayAsHex(byte [] data, int offset) {
    return convertLongToHex(getExpectedCrcByteArrayAsLong(data, offset));
  }

  private static String convertLongToHex(long l) {
    return Long.toHexString(l).toUpperCase();
  }

  /**
   * Converts long to byte array.
   */
  private static byte[] convertLongToBytes(long l) {
    int bytesInLong = 8;
    int b1 = 7;
    int b2 = 6;
    int b3 = 5;
    int b4 = 4;
    // putLong writes big-endian, so picking indices 7, 6, 5, 4 returns the low 32 bits least
    // significant byte first, e.g. 0x12345678 becomes 78 56 34 12.
    ByteBuffer buffer = ByteBuffer.allocate(bytesInLong);
    buffer.putLong(l);
    byte[] b = buffer.array();
    return new byte[] {b[b1], b[b2], b[b3], b[b4]};
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] c = new byte[a.length + b.length];
    System.arraycopy(a, 0, c, 0, a.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }
}
