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
	/**
	 * No-argument constructor so the injector can create it.
	 */
	@Inject public FlowGenCardUtil() {
	}

	public CardInformation getCardInformation() throws Exception {
		return getCardData().getCardInformation();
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
	 * Every public call goes through locateFlowGenCard, and no card is held between calls.
	 */
	private FlowGenCard getCardData() throws Exception {
		return FlowGenCard.locateFlowGenCard();
	}
	
	/**
	 * A new manager is built for the given volume path on each call.
	 */
	public CardContentManager getCardContentManager(String volumePath) {
		return new CardContentManager(volumePath);
	}
}
