/*
 * Gives the browser page two entry points whose results go to JavaScript callbacks named by the
 * caller. getVolumes builds the list of card volumes in a privileged action and hands it to the
 * success callback; writeSettingsToCard takes a settings object, checks that its volume is in that
 * list, erases the volume and writes the settings in one of two formats. A CardContentManager is
 * kept for the last volume and reused while the path stays the same. Callbacks go through the
 * invoker the base class creates in start, so both entry points rely on the applet having started.
 */
package syneza.cardtocloud.cardsettings;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.CardException;
import syneza.cardtocloud.CardVolumeLocator;
import syneza.cardtocloud.common.EcoAppletBase;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import netscape.javascript.JSObject;

/**
 * Applet interface for listing card volumes and writing settings onto them.
 */
@SuppressWarnings("serial")
public class CardSettingsApplet extends EcoAppletBase {
	/**
	 * Passed to the base class as the error code used when a privileged action fails with
	 * something other than a CardException.
	 */
	static private final String ERROR_READING_CARD = "errorReadingData";
	/**
	 * Name of the applet parameter whose value, if set, is the callback the base class invokes on
	 * start.
	 */
	static private final String APPLET_STARTED_CALLBACK = "appletStartedCallback";
	static private final String USED_CARD_DETECTED = "usedCardDetected";

	protected CardContentManager cardContentManager;
	/**
	 * Shared by every instance and created once in the static block.
	 */
	protected static CardVolumeLocator cardVolumeLocator;
	
	private interface VolumeAction {
		/**
		 * Implemented by a class to perform some action on a volume.
		 * @param volume
		 * 		The volume to perform the action on.
		 * @throws CardException
		 * 		If there was an error accessing the card.
		 * @throws PrivilegedActionException
		 * 		If there was a problem attempting the action on the volume.
		 * @throws IOException
		 * 		If there was a problem attempting the action on the volume.
		 */
		void execute(File volume) throws CardException, PrivilegedActionException, IOException ;
	}
	
	static {
		cardVolumeLocator= new CardVolumeLocator();
	}

	public CardSettingsApplet() {
		super(APPLET_STARTED_CALLBACK, ERROR_READING_CARD);
		AppletLog.log("CardSettingsApplet has started!");
	}

	@Override
	protected void postStartUp() {
		super.postStartUp();
	}
	
	@Override
	public void stop() {
		super.stop();
		AppletLog.log("CardSettingsApplet has stopped!");
	}
	
	/**
	 * Write settings onto the card.
	 */
	public void writeSettingsToCard(final JSObject cardSettings,
			String successCallback, String failureCallback) {
		AppletLog.log("Inside writeSettingsToCard...");
		try {
			String volumePath = (String) cardSettings
					.getMember("volume");

			// A new manager is built only after the path is found in a freshly built volume list;
			// an unlisted path reports NEW_CARD_DETECTED without touching any files.
			if (cardContentManager == null || !cardContentManager.getVolumePath().equals(volumePath)) {
				if (!isListedVolume(volumePath)) {
					AppletLog.log("Requested volume is not a listed card volume: " + volumePath);
					javascriptInvoker.invokeCallback(failureCallback,
							NEW_CARD_DETECTED);
					return;
				}
				cardContentManager = new CardContentManager(volumePath);
			}
			
			// The volume is emptied before writing, so a failed erase stops the write and reports
			// USED_CARD_DETECTED.
			if(cardContentManager.eraseVolume()){
				// The isPacific flag chooses between a JSON payload and a pair of Base64 CRC and
				// ECP payloads.
				if((Boolean) cardSettings.getMember("isPacific")) {
					if (cardContentManager.writeSettingsDataPacific((String) cardSettings.getMember("settingsJson"))) {
						javascriptInvoker.invokeCallback(successCallback);
					}
				} else {
					if (cardContentManager.writeSettingsData((String) cardSettings.getMember("crcFile"), (String) cardSettings.getMember("ecpFile"))) {
						javascriptInvoker.invokeCallback(successCallback);
					}
				} 
			}else{
				javascriptInvoker.invokeCallback(failureCallback,
						USED_CARD_DETECTED);
			}
		} catch (Exception e) {
			AppletLog.log("Exception encountered while writing data to card! "
					+ e.getMessage());
			javascriptInvoker.invokeCallback(failureCallback,
					NEW_CARD_DETECTED);
		}
	}
	
	/**
	 * Matching uses File.equals on abstract pathnames, so the requested path must have the same
	 * form as a listed drive; a null path, list or drive never matches.
	 */
	private boolean isListedVolume(String volumePath) throws PrivilegedActionException {
		if (volumePath == null) {
			return false;
		}
		WriteableVolumeList volumes = AccessController.doPrivileged(
				new PrivilegedExceptionAction<WriteableVolumeList>() {
					@Override
					public WriteableVolumeList run() throws PrivilegedActionException {
						return cardVolumeLocator.buildVolumeList();
					}});
		if (volumes == null || volumes.getVolumes() == null) {
			return false;
		}
		File requested = new File(volumePath);
		for (WriteableVolume volume : volumes.getVolumes()) {
			if (volume != null && volume.getDrive() != null
					&& requested.equals(new File(volume.getDrive()))) {
				return true;
			}
		}
		return false;
	}

	public void getVolumes(String successCallback, String failureCallback) {
		WriteableVolumeList volumes = null;
		try {
			volumes = AccessController.doPrivileged(
					new PrivilegedExceptionAction<WriteableVolumeList>() {
						@Override
						public WriteableVolumeList run() throws PrivilegedActionException {
							return cardVolumeLocator.buildVolumeList();
						}});
		} catch (PrivilegedActionException e) {
			javascriptInvoker.invokeCallback(failureCallback, "noCardsDetected");
			return;
		}

		// An empty list and a failed build both report noCardsDetected.
		if(volumes.size() > 0){
			javascriptInvoker.invokeCallback(successCallback,volumes);
		}else{
			javascriptInvoker.invokeCallback(failureCallback, "noCardsDetected");
		}
	}
	
}
