/*
 * Exposes card reads and writes as JAX-RS endpoints at the root path. Each method hands its work
 * to the injected CardService and wraps the result in a 200 JSON response. The settings, summary
 * and night profile reads share one path: they take the same five query parameters, reject the
 * request if any is null or empty, pack the values into a CardInfo and pass it to the matching
 * service method. Exceptions thrown by the service are not caught here and propagate out of every
 * endpoint.
 */
package syneza.cardtocloud.jaxrs;

import com.google.common.base.Strings;

import syneza.cardtocloud.CardInfo;
import syneza.cardtocloud.CardInformation;
import syneza.cardtocloud.FlowGenCardFilesContent;
import syneza.cardtocloud.FlowGenCardSettings;
import syneza.cardtocloud.cardsettings.WriteableVolumeList;
import syneza.cardtocloud.model.CardSettings;
import syneza.cardtocloud.model.NightProfileCardData;
import syneza.cardtocloud.service.CardService;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.AllArgsConstructor;

@Path("/")
@AllArgsConstructor(onConstructor = @__(@Inject))
public class CardResource {
    private final CardService cardService;
    private static final String INVALID_PARAMS = "Invalid Params";

    @GET
    @Path("/cardInformation")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCardInformation() throws Exception {
        // Takes no parameters and does no validation; whatever the service returns becomes the
        // JSON body.
        CardInformation cardInformation = cardService.getCardInformation();
        return Response.ok(cardInformation).build();
    }

    @GET
    @Path("/settingsInformation")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSettingsDataOnCard(
            @QueryParam("serialNumber") String serialNo,
            @QueryParam("metaDataId") String metaDataId,
            @QueryParam("versionId") String versionId,
            @QueryParam("startDate") String startDate,
            @QueryParam("nightProfileEnabled") String nightProfileEnabled)
            throws Exception {

        // Validation runs before any service call, so a request missing a parameter fails without
        // the card being read.
        CardInfo cardInfo = validateAndGetCardInfo(serialNo, metaDataId, versionId, startDate, nightProfileEnabled);
        FlowGenCardSettings settingsData = cardService.findSettingsDataOnCardIfCardIsSame(cardInfo);
        return Response.ok(settingsData).build();
    }
    
    @GET
    @Path("/summaryInformation")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSummaryDataOnCard(
            @QueryParam("serialNumber") String serialNo,
            @QueryParam("metaDataId") String metaDataId,
            @QueryParam("versionId") String versionId,
            @QueryParam("startDate") String startDate,
            @QueryParam("nightProfileEnabled") String nightProfileEnabled) 
            throws Exception {
        
        CardInfo cardInfo = validateAndGetCardInfo(serialNo, metaDataId, versionId, startDate, nightProfileEnabled);
        FlowGenCardFilesContent summaryData = cardService.findSummaryDataOnCardIfCardIsSame(cardInfo);
        return Response.ok(summaryData).build();
    }

    @GET
    @Path("/nightprofileInformation")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getNightProfileDataOnCard(
            @QueryParam("serialNumber") String serialNo,
            @QueryParam("metaDataId") String metaDataId,
            @QueryParam("versionId") String versionId,
            @QueryParam("startDate") String startDate,
            @QueryParam("nightProfileEnabled") String nightProfileEnabled)
            throws Exception {

        CardInfo cardInfo = validateAndGetCardInfo(serialNo, metaDataId, versionId, startDate, nightProfileEnabled);
        NightProfileCardData data = cardService.findNightProfileOnCardIfCardIsSame(cardInfo);
        return Response.ok(data).build();
    }

    @PUT
    @Path("/cardSettings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response writeSettingsToCard(CardSettings cardSettings) throws Exception {
        cardService.writeSettingsToCard(cardSettings);
        return Response.ok().build();
    }

    @GET
    @Path("/cardSettings/volumes")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVolumes() throws Exception {
        // Like getCardInformation, takes no input and passes the service result straight through.
        WriteableVolumeList volumeList = cardService.getVolumes();
        return Response.ok(volumeList).build();
    }

    /**
     * The query names differ from the Java names (serialNumber arrives as serialNo), so this
     * checks the Java values in a fixed order before they reach CardInfo.
     */
    private CardInfo validateAndGetCardInfo(String serialNo, String metaDataId, String versionId, String startDate, String nightProfileEnabled) {
        validateParams(serialNo, metaDataId, versionId, startDate, nightProfileEnabled);

        return getCardInfo(serialNo,metaDataId, versionId, startDate, nightProfileEnabled);
    }

    private CardInfo getCardInfo(String serialNo, String metaDataId, String versionId, String startDate, String nightProfileEnabled) {
        return new CardInfo(serialNo, metaDataId, versionId, startDate, nightProfileEnabled);
    }

    /**
     * Rejects all five values alike: for example, ?serialNumber=123 with the other parameters
     * absent makes them null and throws, and an empty value such as versionId= also throws. How
     * the IllegalArgumentException becomes an HTTP response is not decided in this class.
     */
    private void validateParams(String serialNo, String metaDataId, String versionId, String startDate, String nightProfileEnabled) {
        if (Strings.isNullOrEmpty(serialNo) ||
                Strings.isNullOrEmpty(metaDataId) ||
                Strings.isNullOrEmpty(versionId) ||
                Strings.isNullOrEmpty(startDate)||
                Strings.isNullOrEmpty(nightProfileEnabled)) {
            throw new IllegalArgumentException(INVALID_PARAMS);
        }
    }
}
