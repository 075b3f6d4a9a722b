package syneza.cardtocloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * A utility class for reading files on SD cards as a byte array.
 * 
 */
public class CardFileReader {
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Read file contents of a given file on the SD card as a byte array.
	 * 
	 * @param file
	 *            The file to read on the SD card.
	 * @return the contents of the file as a byte array
	 * @throws PrivilegedActionException
	 */
	public byte[] read(final File file) throws PrivilegedActionException {
		// Runs under doPrivileged so the read is checked against this class's permissions and not
		// those of the calling JavaScript frames.
		return AccessController.doPrivileged(new PrivilegedExceptionAction<byte[]>() {

            @Override
            public byte[] run() throws RuntimeIOException {
                return readBytes(file);
            }
		    
		});
	}

    public File[] listFilesInDir(final File dir) throws PrivilegedActionException {
        return AccessController.doPrivileged(new PrivilegedExceptionAction<File[]>() {

            @Override
            public File[] run() throws RuntimeIOException {
                // listFiles returns null when dir is not a directory or cannot be read.
                return dir.listFiles();
            }
        });
    }
    
    public File[] listFilesRecursively(final File dir) throws PrivilegedActionException {
        // The recursive walk happens inside the privileged block, so every nested listing has the
        // same permissions.
        return AccessController.doPrivileged(new PrivilegedExceptionAction<File[]>() {

            @Override
            public File[] run() throws RuntimeIOException {
                return EcoUtils.listFilesRecursively(dir);
            }
        });
    }
    
	private byte[] readBytes(File file) throws RuntimeIOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		try (FileInputStream in = new FileInputStream(file)) {

			int bytes = in.read(buffer, 0, BUFFER_SIZE);
			// read returns -1 at end of file, which ends the loop. A full 10000-byte file is read
			// as 4096 + 4096 + 1808 bytes.
			while (bytes > 0) {
				out.write(buffer, 0, bytes);
				bytes = in.read(buffer, 0, BUFFER_SIZE);
			}
		} catch (IOException e) {
			throw new RuntimeIOException("Failed to read bytes from card", e);
		}

		return out.toByteArray();
	}

}
