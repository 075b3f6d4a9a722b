package syneza.cardtocloud.util;

import syneza.cardtocloud.CardInformation;
import syneza.cardtocloud.FlowGenCard;
import syneza.cardtocloud.FlowGenCardFilesContent;
import syneza.cardtocloud.FlowGenCardSettings;
import syneza.cardtocloud.cardsettings.CardContentManager;
import syneza.cardtocloud.nightprofile.NightProfileData;

import java.util.List;

import javax.inject.Inject;

/**
 * A non-static flowgen card provider wrapping the syneza.cardtocloud
 * card functionality into a utility.
 */
public class FlowGenCardUtil {
	private FlowGenCard card;

	/**
	 * No-argument constructor so the injector can create it.
	 */
	@Inject public FlowGenCardUtil() {
	}

	public CardInformation getCardInformation() throws Exception {
		card = FlowGenCard.locateFlowGenCard();
		return card.getCardInformation();
	}

	public FlowGenCardSettings getCardSettings() throws Exception {
		return getCardData().getCurrentSettings();
	}

	public FlowGenCardFilesContent getCardContents() throws Exception {
		return getCardData().getCardContents();
	}

	public List<NightProfileData> parseNightProfileEdfs() throws Exception {
		return getCardData().parseNightProfileEdfs();
	}

	public void checkNightProfileEdfCrcs() throws Exception {
		getCardData().checkNightProfileEdfCrcs();

	}

	public int getNumNightProfileSessionsWithBadCrc() throws Exception {
		return getCardData().getNumNightProfileSessionsWithBadCrc();		
	}
	
	/**
	 * The card that getCardInformation located last, so that a same-card check and the reads,
	 * checks and counts after it work on one card. The card is located when none is held yet.
	 */
	private FlowGenCard getCardData() throws Exception {
		if (card == null) {
			card = FlowGenCard.locateFlowGenCard();
		}
		return card;
	}
	
	/**
	 * A new manager is built for the given volume path on each call.
	 */
	public CardContentManager getCardContentManager(String volumePath) {
		return new CardContentManager(volumePath);
	}
}
