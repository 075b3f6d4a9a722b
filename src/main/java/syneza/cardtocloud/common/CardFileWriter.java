package syneza.cardtocloud.common;

import syneza.cardtocloud.RuntimeIOException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Utility class for writing files to a card.
 */
public final class CardFileWriter {

	// Private constructor to avoid instantiation
	private CardFileWriter() {}

	/**
	 * Write byte array to the specified target.
	 *
	 * @param file
	 *            Target file
	 * @param bytes
	 *            Bytes to write
	 * @throws PrivilegedActionException
	 *             if the privileged write fails.
	 */
	public static boolean write(final File file, final byte[] bytes)
			throws PrivilegedActionException {
		return AccessController
				.doPrivileged(
						new PrivilegedExceptionAction<Boolean>() {
							@Override
							public Boolean run() throws RuntimeIOException {
								return writeBytes(file, bytes);
							}
						}).booleanValue();
	}

	// Writes the byte array directly to the file, wrapping I/O failures.
	private static boolean writeBytes(final File file, final byte[] bytes)
			throws RuntimeIOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
			return true;
		} catch (IOException exception) {
			throw new RuntimeIOException(
					"Failed to write bytes to card", exception);
		}
	}
}
