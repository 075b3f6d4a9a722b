package syneza.cardtocloud.common;

import java.util.zip.Checksum;

// CHECKSTYLE:OFF - Method size

/**
 * The CRC16 Class calculates the 16 bit Cyclic Redundancy Check of a set of
 * bytes. It is optimized to compute the CRC16 from a byte at a time using a
 * lookup table. The Checksum Interface is implemented to allow the CRC16 class
 * to be passed to
 * {@link java.util.zip.CheckedInputStream CheckedInputStream}s and
 * {@link java.util.zip.CheckedOutputStream CheckedOutputStream}s when
 * appropriate.
 */
public class CRC16 implements Checksum {
	private static final int SHORT_MASK = 0xFFFF;
	private static final int BYTE_MASK = 0xFF;
	private static final int INIT_CRC = 0xFFFF;
	private static final int SHORT_MAX = 0x8000;
	private static final int GEN_POLY = 0x1021;
	private static final int LOOKUP_SIZE = 256;
	private static final int INT_EIGHT = 8;
	private static final int[] LOOKUP = new int[LOOKUP_SIZE];
	private int crc16;
	private int initialCRC16;

	static {
		for (int i = 0; i < LOOKUP_SIZE; i++) {
			LOOKUP[i] = i << INT_EIGHT;
			for (int j = 0; j < INT_EIGHT; j++) {
				if ((LOOKUP[i] & SHORT_MAX) == SHORT_MAX) {
					LOOKUP[i] = (LOOKUP[i] << 1 ^ GEN_POLY);
				} else {
					LOOKUP[i] = LOOKUP[i] << 1;
				}
			}
			LOOKUP[i] &= SHORT_MASK;
		}
	}

	/**
	 * Constructs a CRC16 object with the default initial CRC16 value, equal to
	 * 0xFFFF.
	 */
	public CRC16() { this(INIT_CRC); }

	/**
	 * Constructs a CRC16 object with an initial CRC16 value.
	 *
	 * @param init
	 *            Initial CRC16 value
	 */
	public CRC16(final int init) {
		initialCRC16 = init & SHORT_MASK;
		crc16 = initialCRC16;
	}

	/**
	 * Returns the current checksum value.
	 */
	@Override
	public long getValue() { return crc16; }

	/**
	 * Resets the checksum to the initial value.
	 */
	@Override
	public void reset() { crc16 = initialCRC16; }

	/**
	 * Updates the CRC16 with a single byte using the lookup table.
	 */
	private void update(final byte b) {
		crc16 = LOOKUP[((crc16 >> INT_EIGHT) & BYTE_MASK) ^ (b & BYTE_MASK)]
				^ (crc16 << INT_EIGHT);
		crc16 &= SHORT_MASK;
	}

	/**
	 * Not supported; always throws.
	 *
	 * @param val
	 *            Ignored
	 * @throws UnsupportedOperationException
	 *             always
	 */
    @Override
	public void update(final int val) {
		throw new UnsupportedOperationException(
				"CRC16.update(int) unsupported");
	}

	/**
	 * Updates the checksum with the byte array specified, using the offset and
	 * length fields.
	 *
	 * @param b
	 *            The array of bytes calculate checksum update
	 * @param off
	 *            The start of the offset
	 * @param len
	 *            The number of bytes to use
	 */
	@Override
	public void update(final byte[] b, final int off, final int len) {
		for (int i = 0; i < len; i++) {
			update(b[off + i]);
		}
	}

	/**
	 * Updates the CRC16 checksum value with the byte array value.
	 *
	 * @param b
	 *            Byte array containing a array of bytes
	 */
	public void update(final byte[] b) { update(b, 0, b.length); }
}
