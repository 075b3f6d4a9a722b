/*
 * Lists the EDF header fields in file order with their byte widths, and reads, skips or writes a
 * single field as space-padded bytes. Constants before LABEL occur once per header, while LABEL
 * and every later constant occur once per signal. EDFHeader depends on that order through
 * ordinal().
 */
package com.dorvedor.java.edf.header;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public enum EDFHeaderProperties {
	VERSION(8),
	PATIENT_ID(80),
	RECORD_ID(80),
	START_DATE(8),
	START_TIME(8),
	HEADER_BYTES(8),
	FIRST_RESERVED(44),
	NB_DATA_RECORD(8),
	DURATION_DATA_RECORD(8),
	NB_SIGNAL(4),
	LABEL(16),
	TRANS_TYPE(80),
	PHYSICAL_DIM(8),
	PHYSICAL_MIN(8),
	PHYSICAL_MAX(8),
	DIGITAL_MIN(8),
	DIGITAL_MAX(8),
	PREFILTERING(80),
	NB_SAMPLE_DATA(8),
	SECOND_RESERVED(32);

	private final int mByteSize;
	/**
	 * Space byte under the platform default charset, used for padding in write and for trimming in
	 * read.
	 */
	public static final byte K_SPACE_BYTE = " ".getBytes()[0];

	private EDFHeaderProperties(int byteSize) {
		mByteSize = byteSize;
	}

	public int getByteSize() {
		return mByteSize;
	}

	/**
	 * Writes the byte and then mByteSize - 1 spaces, so the buffer always advances by the full
	 * field width.
	 */
	public void write(ByteBuffer buffer, byte value) throws IOException {
		if (buffer == null) {
			throw new IllegalArgumentException("One of the parameters is null.");
		}
		buffer.put(value);
		int length = mByteSize - 1;
		for (int counter = 0; counter < length; counter++) {
			buffer.put(K_SPACE_BYTE);
		}
	}

	/**
	 * Copies the values and pads with spaces up to mByteSize; for VERSION, "0" becomes "0"
	 * followed by 7 spaces. A value longer than the field throws IllegalArgumentException before
	 * anything is written.
	 */
	public void write(ByteBuffer buffer, byte[] values) throws IOException {
		if (buffer == null || values == null) {
			throw new NullPointerException("One of the parameters is null.");
		}

		if (values.length > mByteSize) {
			throw new IllegalArgumentException("Can't write more than " + mByteSize + " for " + this.name());
		}

		if (values != null) {
			buffer.put(values);
		}

		int length = mByteSize - values.length;
		for (int counter = 0; counter < length; counter++) {
			buffer.put(K_SPACE_BYTE);
		}
	}

	/**
	 * Reads exactly mByteSize bytes, failing on a short read, then drops trailing spaces. "0"
	 * followed by 7 spaces gives "0", and a field of only spaces gives a zero-length string.
	 */
	public String read(RandomAccessFile fileAccess) throws IOException {
		if (fileAccess == null) {
			throw new IllegalArgumentException("One of the parameters is null.");
		}

		int realLength;
		byte[] buff = new byte[mByteSize];
		int nbReadByte = fileAccess.read(buff, 0, mByteSize);
		if (nbReadByte != mByteSize) {
			throw new IOException("Unexpexted number of read bytes.");
		}
		for (realLength = mByteSize - 1; realLength >= 0 && buff[realLength] == K_SPACE_BYTE; realLength--) {
			// Nothing to do
		}
		return new String(buff, 0, realLength + 1);
	}

	/**
	 * Advances past the field without decoding it; a short skip means the file ended early.
	 */
	public void skip(RandomAccessFile fileAccess) throws IOException {
		if (fileAccess == null) {
			throw new IllegalArgumentException("One of the parameters is null.");
		}

		int nbSkippedBytes = fileAccess.skipBytes(mByteSize);
		if (nbSkippedBytes != mByteSize) {
			throw new IOException("Unexpected EOF.");
		}
	}

	/**
	 * Concatenates Strings, Bytes and byte arrays in two passes: the first sums the lengths and
	 * the second copies. Other types are ignored in both passes so the sizes match. A null element
	 * throws NullPointerException at getClass.
	 */
	public static byte[] buildByteBuffer(Object... objects) {
		int counter = 0;
		for (Object object : objects) {
			if (object.getClass() == String.class) {
				counter += ((String) object).getBytes().length;
			} else if (object.getClass() == Byte.class) {
				counter++;
			} else if (object.getClass() == byte[].class) {
				counter += ((byte[]) object).length;
			}
		}

		byte[] result = new byte[counter];
		counter = 0;
		for (Object object : objects) {
			if (object.getClass() == String.class) {
				byte[] tmpBytes = ((String) object).getBytes();
				for (byte tmpByte : tmpBytes) {
					result[counter] = tmpByte;
					counter++;
				}
			} else if (object.getClass() == Byte.class) {
				result[counter] = ((Byte) object).byteValue();
				counter++;
			} else if (object.getClass() == byte[].class) {
				for (byte tmpByte : (byte[]) object) {
					result[counter] = tmpByte;
					counter++;
				}
			}
		}
		return result;
	}
}
