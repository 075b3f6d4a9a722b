/*
 * Serves card requests by calling FlowGenCardUtil. Each read first looks up the card now inserted
 * and compares it with the CardInfo the caller supplies, throwing NewCardDetectedException on a
 * mismatch, so data is read only from the card the caller expects. Writing settings erases the
 * chosen volume first and writes only if the erase succeeds. Volume listing and JSON building run
 * inside AccessController.doPrivileged.
 */
package syneza.cardtocloud.service;

import syneza.cardtocloud.CardInfo;
import syneza.cardtocloud.CardInformation;
import syneza.cardtocloud.CardVolumeLocator;
import syneza.cardtocloud.FlowGenCardFilesContent;
import syneza.cardtocloud.FlowGenCardSettings;
import syneza.cardtocloud.cardsettings.CardContentManager;
import syneza.cardtocloud.cardsettings.WriteableVolumeList;
import syneza.cardtocloud.exception.NewCardDetectedException;
import syneza.cardtocloud.model.CardSettings;
import syneza.cardtocloud.model.NightProfileCardData;
import syneza.cardtocloud.nightprofile.NightProfileData;
import syneza.cardtocloud.util.FlowGenCardUtil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

import org.json.JSONArray;

/**
 * Business logic class that connects the resources with the card utility.
 */
@AllArgsConstructor(onConstructor=@__(@Inject))
public class CardService {
	//	fields

	private final FlowGenCardUtil flowGenCardUtil;
	private final Logger logger;
	/**
	 * Messages placed in NewCardDetectedException: one for a different card on read, one for a
	 * volume that could not be erased.
	 */
	private static final String NEW_CARD_DETECTED = "newCardDetected";
	private static final String USED_CARD_DETECTED = "usedCardDetected";
	/**
	 * Static, so every CardService instance shares this locator.
	 */
	private static CardVolumeLocator cardVolumeLocator = new CardVolumeLocator();


	public CardInformation getCardInformation() throws Exception {
		return flowGenCardUtil.getCardInformation();
	}

	public FlowGenCardSettings findSettingsDataOnCardIfCardIsSame(CardInfo originalCardInfo) throws Exception {
		isCardTheSame(originalCardInfo);

		return flowGenCardUtil.getCardSettings();
	}

	public FlowGenCardFilesContent findSummaryDataOnCardIfCardIsSame(CardInfo originalCardInfo)
		throws Exception {
		
		isCardTheSame(originalCardInfo);
		return flowGenCardUtil.getCardContents();
	}

	
	/**
	 * The serial number in the result comes from this first lookup. isCardTheSame then looks the
	 * card up again, and the CRC check, parsing and bad-CRC count that follow all use the card
	 * found by that second lookup. The CRC check runs before parsing, so the bad-CRC count is
	 * known when the result is built.
	 */
	public NightProfileCardData findNightProfileOnCardIfCardIsSame(CardInfo originalCardInfo)
		throws Exception {
		CardInformation cardInformation = flowGenCardUtil.getCardInformation();
		isCardTheSame(originalCardInfo);

		flowGenCardUtil.checkNightProfileEdfCrcs();

		final List<NightProfileData> npDataAllSessions = flowGenCardUtil.parseNightProfileEdfs();			

		JSONArray json = AccessController.doPrivileged(new PrivilegedExceptionAction<JSONArray>() {
			@Override
			public JSONArray run() throws Exception {
				return new JSONArray(npDataAllSessions);
			}
		});
 

		logger.log(Level.INFO, "getNightProfileData() Returning JSON {0}", json.toString());
		return new NightProfileCardData(json.toString(), flowGenCardUtil.getNumNightProfileSessionsWithBadCrc(), cardInformation.getSerialNumber());
	}

	/**
	 * Looks the card up again through getCardInformation, so the card it checks is the one that
	 * later reads use.
	 */
	private void isCardTheSame(CardInfo originalCardInfo) throws Exception {
		CardInformation card = flowGenCardUtil.getCardInformation();

		if (!card.isSameCard(originalCardInfo)) {
			throw new NewCardDetectedException(NEW_CARD_DETECTED);
		}
	}

	/**
	 * The volume is erased before anything is written, so a failed write leaves it empty. Pacific
	 * settings are written as JSON; other settings are written as a CRC file and an ECP file.
	 */
	public void writeSettingsToCard(CardSettings cardSettings) throws Exception {
		logger.log(Level.INFO, "Inside writeSettingsToCard...");
		String volumePath = cardSettings.getVolume();

		CardContentManager cardContentManager = flowGenCardUtil.getCardContentManager(volumePath);

		if (! cardContentManager.eraseVolume()) {
			throw new NewCardDetectedException(USED_CARD_DETECTED);
		}

		if (cardSettings.isPacific()) {
			cardContentManager.writeSettingsDataPacific(cardSettings.getSettingsJson());	
		} else {
			cardContentManager.writeSettingsData(cardSettings.getCrcFile(), cardSettings.getEcpFile());
		}
	}

	/**
	 * A checked exception from buildVolumeList reaches the caller wrapped in a
	 * PrivilegedActionException.
	 */
	public WriteableVolumeList getVolumes() throws Exception {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<WriteableVolumeList>() {
			@Override
			public WriteableVolumeList run() throws PrivilegedActionException {
				return cardVolumeLocator.buildVolumeList();
			}
		});
	}

}
