/*
 * Finds removable volumes and decides which of them hold a card or a Nox device.
 * getVolumeRootsToInvestigate picks candidate roots by OS: the entries under the Mac or Linux
 * mount folder, or else the drives reported by a Windows command. locateCardVolume returns the
 * first candidate whose layout matches an S9 or Astral card. buildVolumeList describes every
 * candidate with labels and a data flag, and locateNoxVolume looks for the one device whose
 * identifier file has the expected two lines. Scanning runs inside AccessController.doPrivileged,
 * so checked failures from the scan reach callers wrapped in PrivilegedActionException.
 */
package syneza.cardtocloud;

import syneza.cardtocloud.cardsettings.CardContentManager;
import syneza.cardtocloud.cardsettings.WriteableVolume;
import syneza.cardtocloud.cardsettings.WriteableVolumeList;
import syneza.cardtocloud.hst.common.NoxDeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

public class CardVolumeLocator {
	public static final String MAC_VOLUME_ROOT = "//Volumes";
	public static final String LINUX_VOLUME_ROOT = "/media";
	public static final String WINDOWS_GET_USB_DRIVES_COMMAND = "wmic logicaldisk where drivetype=2 get deviceid";
	
	/**
	 * Package-level accessors let code in this package replace the OS detection, which decides the
	 * branch getVolumeRootsToInvestigate takes.
	 */
	@Setter(value = AccessLevel.PACKAGE)
	@Getter(value = AccessLevel.PACKAGE)
	private OsNameUtility osNameUtility = new OsNameUtility();
	/**
	 * Reassigned for each volume in buildVolumeList, so after the loop it holds the manager of the
	 * last volume examined.
	 */
	private CardContentManager cardContentManager;

	/**
	 * Locate removable disks: <br/>
	 * MACOS: entries under "//Volumes"<br/>
	 * Linux: entries under "/media"<br/>
	 * Windows: drives reported by "wmic logicaldisk where drivetype=2 get deviceid"<br/>
	 *
	 * @return all removable disks found
	 * @throws PrivilegedActionException if no removable disk was found
	 */
	private File[] locateRemovableDisks() throws PrivilegedActionException {
		String osName = osNameUtility.getOsName();
		AppletLog.log("Locating card on OS " + osName);
		// A null or empty candidate list becomes CardNotFoundException, which doPrivileged wraps
		// in PrivilegedActionException, so this method never returns an empty array.
		return AccessController.doPrivileged(new PrivilegedExceptionAction<File[]>() {
			@Override
			public File[] run() throws BlankCardFoundException, CardNotFoundException {
				File[] volumesToInvestigate = getVolumeRootsToInvestigate();
				if ((volumesToInvestigate == null) || (volumesToInvestigate.length == 0)) {
					throw new CardNotFoundException("Unable to find removable disk volume(s).");
				}
				return volumesToInvestigate;
			}
		});
	}
	
	/**
	 * Builds one WriteableVolume per removable disk, in the order the roots were listed. Each one
	 * is built from the volume's path, its display label, its serial label and whether
	 * CardContentManager found data on it. When no removable disk exists, the
	 * PrivilegedActionException from locateRemovableDisks propagates instead of an empty list
	 * being returned.
	 */
	public WriteableVolumeList buildVolumeList() throws PrivilegedActionException {
		List<WriteableVolume> volumes = new ArrayList<WriteableVolume>();
		File[] removableDisks = locateRemovableDisks();
		if (removableDisks != null) {
			for (int i = 0; i < removableDisks.length; i++) {
				File volume = removableDisks[i];
				cardContentManager = new CardContentManager(volume.getAbsolutePath());
				// labels[0] is the display label; labels[1] is the serial number, which stays
				// empty unless card info was read.
				String[] labels = getDeviceLabels(volume);
				volumes.add(
						new WriteableVolume(volume.toString(), labels[0], labels[1], cardContentManager.hasFoundDataOnCard()));
			}
		}

		return new WriteableVolumeList(volumes);
	}

	/**
	 * Produces a two-element label array. For a recognised card layout, the first entry becomes
	 * "FlowGen.<metaDataId>.<versionId>", for example FlowGen.3.1 for metaDataId 3 and versionId
	 * 1, and the second entry is the serial number.
	 */
	private String[] getDeviceLabels(File volume) {
		FileSystemView fsv = FileSystemView.getFileSystemView();
		String[] labels = new String[] { "", "" };
		if (isCardVolume(volume)) {
			FlowGenCard validCard = new FlowGenCard(volume);
			try {
				CardInformation cardInfo = validCard.getCardInformation();
				labels[0] = "FlowGen." + cardInfo.metaDataId + "." + cardInfo.versionId;
				labels[1] = cardInfo.serialNumber;
			} catch (Exception e) {
				AppletLog.log("Exception encountered while reading DorveDor card info! " + e.getMessage());
			}
		}

		// Also reached for non-card volumes, whose label becomes the file system type description.
		if (labels[0].isEmpty()) {
			labels[0] = fsv.getSystemTypeDescription(volume);
		}
		AppletLog.log("Generating diskLabel for card " + volume + " '" + labels[0] + "' '" + labels[1] + "'");
		return labels;
	}

	public File locateCardVolume() throws PrivilegedActionException {
		String osName = osNameUtility.getOsName();
		AppletLog.log("Locating card on OS " + osName);
		return AccessController.doPrivileged(new PrivilegedExceptionAction<File>() {
			@Override
			public File run() throws BlankCardFoundException, CardNotFoundException {
				File[] volumesToInvestigate = getVolumeRootsToInvestigate();
				// A root that cannot be listed holds no volume.
				if (volumesToInvestigate == null) {
					volumesToInvestigate = new File[0];
				}
				File foundCardVolume = findCardVolume(volumesToInvestigate);
				if (foundCardVolume == null) {
					// Candidates existed but none had a card layout, so this is reported as a card
					// without supported data rather than as no card at all.
					if (volumesToInvestigate.length > 0) {
						throw new BlankCardFoundException(
								"Card does not contain data supported by AirView, so no data could be uploaded.");
					} else {
						throw new CardNotFoundException("Unable to find card.");
					}
				}
				return foundCardVolume;
			}
		});
	}

	/**
	 * Checks each removable disk for the Nox identifier file. It returns null when none matches
	 * and throws on a second match, so at most one volume is returned. A volume whose identifier
	 * cannot be read is logged and skipped.
	 */
	public File locateNoxVolume() throws PrivilegedActionException, MultipleDevicesFoundException {
		File[] likelyVolumes = locateRemovableDisks();
		File foundNoxVolume = null;
		for (File volume : likelyVolumes) {
			try {
				if (CardVolumeLocator.isNoxVolume(volume)) {
					if (foundNoxVolume != null) {
						throw new MultipleDevicesFoundException("More than one Nox devices found!");
					} else {
						foundNoxVolume = volume;
					}
				}
				AppletLog.log(String.format("Volume %s is %s a Nox!", volume, foundNoxVolume == null ? "NOT" : ""));
			} catch (IOException e) {
				AppletLog.log("Unable to read mounted volume" + e.getMessage());
			}
		}

		return foundNoxVolume;
	}

	/**
	 * Mac is tested first. If the Mac root is missing, the Linux root is tried, and if neither
	 * applies or exists, the Windows command runs. listFiles returns null when a root cannot be
	 * listed, and each caller handles that case on its own.
	 */
	protected File[] getVolumeRootsToInvestigate() {
		if (osNameUtility.isMac()) {
			File volumesFile = createFileWithPath(MAC_VOLUME_ROOT);
			if (volumesFile.exists()) {
				return volumesFile.listFiles();
			}
		}
		if (osNameUtility.isLinux()) {
			File volumesFile = createFileWithPath(LINUX_VOLUME_ROOT);
			if (volumesFile.exists()) {
				return volumesFile.listFiles();
			}
		}
		return getWindowsUsbRoots();
	}

	/**
	 * Returns the first volume in array order whose layout matches, or null when none does or the
	 * array is empty.
	 */
	protected static File findCardVolume(File[] volumes) {
		for (File volume : volumes) {
			AppletLog.log("Investigating contents of volume '" + volume + "'");
			if (isCardVolume(volume)) {
				AppletLog.log("Volume '" + volume + "' is a card volume - returning");
				return volume;
			}
			AppletLog.log("Volume '" + volume + "' is NOT a card volume");
		}
		return null;
	}

	/**
	 * The S9 layout is checked before the Astral layout, and either one is enough.
	 */
	protected static boolean isCardVolume(File volume) {
		if (isS9CardVolume(volume)) {
			AppletLog.log("S9 Card layout found");
			return true;
		}
		if (isAstralCardVolume(volume)) {
			AppletLog.log("Astral Card layout found");
			return true;
		}
		return false;
	}
	
	/**
	 * True only for an existing non-directory entry; a folder with that name does not count.
	 */
	private static boolean fileExists(File volume,String fileName) {
		File idFile = new File(volume, fileName);
		return idFile.exists() && !idFile.isDirectory();
	}

	/**
	 * Protected so that subclasses can supply their own File for a root path.
	 */
	protected File createFileWithPath(String path) {
		return new File(path);
	}

	/**
	 * Runs the removable-drive query and turns each non-empty output line into a root by appending
	 * the separator, so E: becomes E:\. A root is kept only if it exists as a directory, which
	 * also drops any line that is not a drive. A command failure is logged and yields the drives
	 * collected so far, possibly none. The executor is closed in every case.
	 */
	protected File[] getWindowsUsbRoots() {
		File potentialUsbRoot;
		List<File> usbDrives = new ArrayList<>();
		String potentialUsbDrive;
		WindowsExecutor executor = new WindowsExecutor();
		try {
			executor.executeCommand(WINDOWS_GET_USB_DRIVES_COMMAND);
			while ((potentialUsbDrive = executor.readOutputLine()) != null) {
				if (potentialUsbDrive.isEmpty()) {
					continue;
				}
				potentialUsbRoot = new File(potentialUsbDrive + File.separatorChar);

				if (potentialUsbRoot.exists() && potentialUsbRoot.isDirectory()) {
					usbDrives.add(potentialUsbRoot);
					AppletLog.log("Found usb drive:" + potentialUsbRoot.getName());
				}
			}
		} catch (IOException e) {
			AppletLog.log("Error executing windows command: " + WINDOWS_GET_USB_DRIVES_COMMAND);
		} finally {
			try {
				executor.close();
			} catch (IOException e) {
				AppletLog.log("Error closing the executor.");
			}
		}
		return usbDrives.toArray(new File[usbDrives.size()]);
	}

	/**
	 * A volume counts as S9 when any one of the four identification or summary files sits at its
	 * root.
	 */
	private static boolean isS9CardVolume(File volume) {
		return fileExists(volume, FlowGenCard.IDENTIFICATION_TGT) ||
			fileExists(volume, FlowGenCard.ID_CRC_NAME) ||
			fileExists(volume, FlowGenCard.SUMMARY_DATA_FILE_NAME) ||
			fileExists(volume, FlowGenCard.SUMMARY_DATA_CRC_NAME);
	}
	
	/**
	 * Astral cards keep their files one level down, in a readable directory whose name ends with
	 * _DATA, and the first such folder that passes isAstralFolder is enough. A null or unlistable
	 * volume is not Astral.
	 */
	private static boolean isAstralCardVolume(File volume) {
		if (volume != null) {
			File[] testFolders = volume.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith("_DATA");
				}
			});
			
			if (testFolders != null && testFolders.length > 0) {
				for (File test : testFolders) {
					if (test.isDirectory() && test.canRead()) {
						AppletLog.log("Testing folder '" + test.getName() + "'");
						if (isAstralFolder(test)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Requires the identifier file and compares its first two lines with the expected values. A
	 * file with fewer lines makes readLine return null; the resulting NullPointerException is
	 * logged and treated as no match.
	 */
	private static boolean isNoxVolume(File volume) throws IOException {
		if (fileExists(volume, NoxDeviceUtils.NOX_IDENTIFIER)) {
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(new File(volume, NoxDeviceUtils.NOX_IDENTIFIER));
				BufferedReader br = new BufferedReader(new InputStreamReader(fs));
				return br.readLine().equals(NoxDeviceUtils.LINE1) &&
					   br.readLine().equals(NoxDeviceUtils.LINE2);
			} catch (NullPointerException e) {
				AppletLog.log("Failed to read the content of DEVICE.INI");
			} finally {
				if(fs != null) {
					fs.close();
				}
			}
		}
		return false;
	}

	/**
	 * Same four-file test as the S9 check, but using the Astral summary file names.
	 */
	private static boolean isAstralFolder(File folder) {
		return fileExists(folder, FlowGenCard.IDENTIFICATION_TGT) || 
			fileExists(folder, FlowGenCard.ID_CRC_NAME) || 
			fileExists(folder, FlowGenCard.SUMMARY_ASTRAL_DATA_FILE_NAME) || 
			fileExists(folder, FlowGenCard.SUMMARY_ASTRAL_DATA_CRC_NAME);
	}
}
