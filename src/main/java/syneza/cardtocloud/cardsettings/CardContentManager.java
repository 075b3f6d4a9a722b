/*
 * Manages the files on one card volume given as a path: it reports whether the volume holds
 * anything, erases its contents recursively, and writes settings into a SETTINGS folder it creates
 * on demand. Settings come in two forms: Base64 CRC and ECP payloads decoded into Settings.crc and
 * Settings.ecp, or a JSON string written as UTF-8 with a four-byte CRC32 of those bytes beside it.
 * Listing, deletion, folder creation and file writes run inside privileged actions.
 */
package syneza.cardtocloud.cardsettings;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.RuntimeIOException;
import syneza.cardtocloud.common.CardFileWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.zip.CRC32;

import net.iharder.Base64;

public class CardContentManager  {

	private final String volumePath;

	private final String SETTING_DIR_NAME = "/SETTINGS";
	private final String CRC_FILE_NAME = "/Settings.crc";
	private final String ECP_FILE_NAME = "/Settings.ecp";
	
	private final String CRC_FILE_NAME_PACIFIC = "/SettingsChange.crc";
	private final String JSON_FILE_NAME_PACIFIC = "/SettingsChange.json";

	public CardContentManager(String volume) {
		this.volumePath = volume;
		AppletLog.log("Selected Volume to Write to was: " + volume);
	}

	public String getVolumePath() {
		return volumePath;
	}
	
	/**
	 * Any entry at the top of the volume counts as data. If listing fails, including when list()
	 * yields null for a path that is not a readable directory, the exception is caught and true is
	 * returned.
	 */
	public boolean hasFoundDataOnCard() {
		AppletLog.log("Inside dataFoundOnDataOnCard...");
		File volume = new File(volumePath);
		boolean hasFoundData = false;
		try {
			String[] children = volume.list();
			if (children.length > 0) {
				hasFoundData = true;
			}
		} catch (Exception e) {
			AppletLog.log("Exception encountered while looking for data on card! "
					+ e.getMessage());
			hasFoundData = true; //Defensively this has to be true because we can't read the volume
		}
		return hasFoundData;
	}
	
	/**
	 * Recursive with deleteFromDisk: stops and returns false at the first child that cannot be
	 * removed, leaving later children in place; otherwise deletes the directory itself and reports
	 * true.
	 */
	private boolean deleteDir(File dirToDelete) {
	    File[] children = dirToDelete.listFiles();
	    if (children.length > 0) {
	        for (File child : children) {
	            boolean deleted = deleteFromDisk(child);
	            if (!deleted) {
	                return false;
	            }
	        }
	    }
	    dirToDelete.delete();
	    return true;
	}
	
	private boolean deleteFromDisk(File itemToDelete) {
		if (itemToDelete.isFile()) {
		    return itemToDelete.delete();
		} else {
		    return deleteDir(itemToDelete);
		}
	}
	
	/**
	 * Inside a privileged action, deletes every top-level entry and its subtree, returning true
	 * for a null or empty listing, false at the first entry that fails to delete, and false if
	 * anything throws.
	 */
	public boolean eraseVolume() {
		AppletLog.log("Inside eraseVolume...");
		boolean erased = true;
		try {			
			final File dir = new File(volumePath);
			erased = AccessController
					.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
						public Boolean run() throws RuntimeIOException {
							File[] children = dir.listFiles();
							if (children != null && children.length != 0) {
								for (File child : children) {
									if (child != null) {
										AppletLog.log("Erasing: " + child.getAbsolutePath());
										boolean success = deleteFromDisk(child);
										if (!success) {
											return false;
										}
									}
								}
								return true;
							}
							return true;
						}
					}).booleanValue();
		} catch (Exception e) {
			AppletLog.log("Exception encountered while erasing data on card! "
					+ e.getMessage());
			erased = false;
		}
		return erased;
	}
	
	/**
	 * Creates only the last path segment if it is absent, and returns true in every case.
	 */
	private boolean createDirectory(File settingsDir) {
		if (!settingsDir.exists()) {
			settingsDir.mkdir();
			AppletLog.log("Created dir: " + settingsDir.getAbsolutePath());
		}
		return true;
	}

	/**
	 * Decodes each Base64 argument and writes the CRC file before the ECP file; decode or write
	 * failures propagate as exceptions, so the method only ever returns true.
	 */
	public boolean writeSettingsData(String crcFileString, String ecpFileString) throws PrivilegedActionException, IOException {
		File settingsDir = createSettingsFileDirectory();
		File crcFile = new File(settingsDir.getAbsolutePath() + CRC_FILE_NAME);
		CardFileWriter.write(crcFile, Base64.decode(crcFileString));
		File ecpFile = new File(settingsDir.getAbsolutePath() + ECP_FILE_NAME);
		CardFileWriter.write(ecpFile, Base64.decode(ecpFileString));
		AppletLog.log("Wrote Settings to " + settingsDir.getAbsolutePath());
		return true;
	}
	
	/**
	 * The checksum is computed over the same UTF-8 bytes written to the JSON file, so the file can
	 * be checked by recomputing CRC32 over its contents.
	 */
	public boolean writeSettingsDataPacific(String json) throws PrivilegedActionException, IOException {
		File settingsDir = createSettingsFileDirectory();
		File jsonFile = new File(settingsDir.getAbsolutePath() + JSON_FILE_NAME_PACIFIC);
		CardFileWriter.write(jsonFile, json.getBytes(Charset.forName("UTF-8")));
		File crcFile = new File(settingsDir.getAbsolutePath() + CRC_FILE_NAME_PACIFIC);
		CardFileWriter.write(crcFile, generateCRC(json));
		AppletLog.log("Wrote Settings to " + settingsDir.getAbsolutePath());
		return true;
	}

	/**
	 * Resolves SETTINGS under the absolute volume path and makes sure it exists, in a privileged
	 * action, before returning it.
	 */
	private File createSettingsFileDirectory() throws PrivilegedActionException {
		File volume = new File(volumePath);
		final File settingsDir = new File(volume.getAbsolutePath() + SETTING_DIR_NAME);
		AccessController
				.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
					public Boolean run() throws RuntimeIOException {
						return createDirectory(settingsDir);
					}
				});
		return settingsDir;
	}
	
	private byte[] generateCRC(String ecpData) {
		CRC32 crc32 = new CRC32();
		crc32.update(ecpData.getBytes(Charset.forName("UTF-8")));
		return convertLongToBytes(crc32.getValue());
	}
	
	// Low four bytes of the value, least significant first
	private byte[] convertLongToBytes(long l) {
	    // Example: a CRC of 0x12345678 fills the eight-byte big-endian buffer as 00 00 00 00 12 34
	    // 56 78, and indexes 7 down to 4 give 78 56 34 12.
	    ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE/8);
	    buffer.putLong(l);
	    byte[] b = buffer.array();
	    return new byte[] { b[7], b[6], b[5], b[4] };
	}
}
