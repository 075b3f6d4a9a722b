package syneza.cardtocloud;

import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.exceptions.EDFParseException;

import syneza.cardtocloud.common.EcoAppletBase;
import syneza.cardtocloud.nightprofile.NightProfileData;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.ParseException;
import java.util.List;

import netscape.javascript.JSObject;

import org.json.JSONArray;

/**
 * SD Card data read Java Applet entry point.
 *
 * This applet is responsible for locating the AirSense/AirCurve flow generator
 * card and reading its contents. Results are passed back to JavaScript through
 * named success and failure callbacks.
 *
 */
public class CardToCloudApplet extends EcoAppletBase {

    public static final String ERROR_READING_CARD = "errorReadingData";
    private static final String APPLET_STARTED_CALLBACK = "appletStartedCallback";

    /**
     * Lets every public entry point share withCard's card lookup and its error reporting.
     */
    private interface CardAction {
        void execute(FlowGenCard card) throws CardException, PrivilegedActionException,
                EDFComplianceException, ParseException, EDFParseException, IOException;
    }

    public CardToCloudApplet() {
        super(APPLET_STARTED_CALLBACK, ERROR_READING_CARD);
    }

    /**
     * Locates the flow generator card and passes its {@link CardInformation} to the
     * success callback.
     */
    public void getCardInformation(final String successCallback, String failureCallback) {

        withCard(failureCallback, new CardAction() {
            @Override
            public void execute(FlowGenCard card) throws InvalidMidVidException, PrivilegedActionException {
                javascriptInvoker.invokeCallback(successCallback, card.getCardInformation());
            }
        });
    }

    /**
     * Locates the flow generator card and verifies that it is the same card as the one
     * described by the CardInfo passed in from JavaScript. If so, the current settings
     * are passed to the success callback; otherwise "newCardDetected" is passed to the
     * failure callback.
     */
    public void findSettingsDataOnCardIfCardIsSame(final JSObject originalCardInfo, String successCallback, String failureCallback) {
        AppletLog.log("findSettingsDataOnCardIfCardIsSame()");

        withCard(failureCallback, new CardAction() {
            @Override
            public void execute(FlowGenCard card) throws InvalidMidVidException, PrivilegedActionException {
                // A JSObject is turned into a CardInfo here, inside the action. Any exception it
                // throws is therefore reported through withCard.
                CardInfo cardInfo = getCardInfo(originalCardInfo);

                // Only metaDataId, versionId, serialNumber and startDate decide whether it is the
                // same card.
                if (card.getCardInformation().isSameCard(cardInfo)) {
                    javascriptInvoker.invokeCallback(successCallback, card.getCurrentSettings());
                } else {
                    // A different card goes to the failure callback with "newCardDetected" and no
                    // stack trace, unlike the error path in withCard.
                    javascriptInvoker.invokeCallback(failureCallback, "newCardDetected");
                }
            }
        });
    }

    /**
     * Locates the flow generator card and verifies that it is the same card as the one
     * described by the CardInfo passed in from JavaScript. If so, the card contents
     * are passed to the success callback; otherwise "newCardDetected" is passed to the
     * failure callback.
     */
    public void findSummaryDataOnCardIfCardIsSame(final JSObject originalCardInfo, String successCallback, String failureCallback) {
        AppletLog.log("findSummaryDataOnCardIfCardIsSame()");

        withCard(failureCallback, new CardAction() {
            @Override
            public void execute(FlowGenCard card) throws InvalidMidVidException, PrivilegedActionException {
                CardInfo cardInfo = getCardInfo(originalCardInfo);

                if (card.getCardInformation().isSameCard(cardInfo)) {
                    javascriptInvoker.invokeCallback(successCallback, card.getCardContents());
                } else {
                    javascriptInvoker.invokeCallback(failureCallback, "newCardDetected");
                }
            }
        });
    }

    /**
     * Locates the flow generator card and verifies that it is the same card as the one
     * described by the CardInfo passed in from JavaScript. If so, the night profile data
     * is passed to the success callback as JSON, together with the number of sessions
     * with a bad CRC and the serial number; otherwise "newCardDetected" is passed to the
     * failure callback.
     */
    public void findNightProfileOnCardIfCardIsSame(final JSObject originalCardInfo, final String successCallback, final String failureCallback) {
        AppletLog.log("findNightProfileOnCardIfCardIsSame()");

        withCard(failureCallback, new CardAction() {
            @Override
            public void execute(FlowGenCard card) throws InvalidMidVidException, PrivilegedActionException,
                    NightProfileEdfException, EDFComplianceException, ParseException, EDFParseException, IOException {
                CardInfo cardInfo = getCardInfo(originalCardInfo);
                CardInformation cardInformation = card.getCardInformation();

                if (cardInformation.isSameCard(cardInfo)) {
                    // CRCs are checked before the EDFs are parsed. The bad-CRC session count is
                    // read only after both steps.
                    card.checkNightProfileEdfCrcs();
                    final List<NightProfileData> npDataAllSessions = card.parseNightProfileEdfs();
                    // Building the JSONArray reads the NightProfileData getters by reflection, so
                    // it runs privileged like the file reads.
                    JSONArray json = AccessController.doPrivileged(new PrivilegedExceptionAction<JSONArray>() {

                        @Override
                        public JSONArray run() throws Exception {
                            return new JSONArray(npDataAllSessions);
                        }

                    });

                    AppletLog.log("findNightProfileOnCardIfCardIsSame(): Returning the following JSON: " + json.toString());

                    int numBadCrc = card.getNumNightProfileSessionsWithBadCrc();
                    // serialNumber is read as a field directly, which works because the field is
                    // protected and this class is in the same package.
                    javascriptInvoker.invokeCallback(successCallback, json.toString(), numBadCrc, cardInformation.serialNumber);
                } else {
                    javascriptInvoker.invokeCallback(failureCallback, "newCardDetected");
                }
            }
        });
    }

    /**
     * Every entry point reports failure only through failureCallback, so no exception reaches
     * JavaScript from here.
     */
    private void withCard(String failureCallback, CardAction cardAction) {
        AppletLog.log("withCard()");
        
        try {
            FlowGenCard card = FlowGenCard.locateFlowGenCard();
            cardAction.execute(card);
        } catch (CardException e) {
            AppletLog.log("withCard(): Caught a CardException", e);
            javascriptInvoker.invokeCallback(failureCallback, e.getErrorCode(), Utils.getStackTrace(e));
        } catch(PrivilegedActionException e) {
            AppletLog.log("withCard(): Caught a PrivilegedActionException", e);
            handlePrivilegedActionException(failureCallback, e);
        } catch (Exception e) {
            AppletLog.log("withCard(): Caught an Exception", e);
            javascriptInvoker.invokeCallback(failureCallback, ERROR_READING_CARD, Utils.getStackTrace(e));
        }
    }
    
    /**
     * Each member is converted with toString, so numbers and booleans arrive as text.
     */
    private CardInfo getCardInfo(JSObject originalCardInfo) {
        return new CardInfo(
                originalCardInfo.getMember("serialNumber").toString(),
                originalCardInfo.getMember("metaDataId").toString(), 
                originalCardInfo.getMember("versionId").toString(),
                originalCardInfo.getMember("startDate").toString(),
                originalCardInfo.getMember("nightProfileEnabled").toString());
        
    }

}
