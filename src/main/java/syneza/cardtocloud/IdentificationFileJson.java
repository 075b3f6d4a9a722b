package syneza.cardtocloud;

import java.io.File;
import java.security.PrivilegedActionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class for all the information about the device and card
 * that is to be sent to the back-end.
 *
 */
public class IdentificationFileJson extends CardInformation
{
	//Keys for the json file
	private static final String FLOW_GENERATOR = "FlowGenerator";
	private static final String IDENTIFICATION_PROFILES = "IdentificationProfiles";
	private static final String SOFTWARE = "Software";
	private static final String PRODUCT = "Product";
	private static final String PLATFORM_IDENTIFIER = "PlatformIdentifier";
	private static final String VARIANT_IDENTIFIER = "VariantIdentifier";
	private static final String SERIAL_NUMBER = "SerialNumber";

	/**
	 * Constructs a CardInformation from the identification file and the summary data file.
	 * @param idFile The device's identification file (Identification.json)
	 * @param summaryDataFile The card's summary data file
	 */
	public IdentificationFileJson(File idFile, File summaryDataFile)
			throws PrivilegedActionException, InvalidMidVidException
	{
		super(idFile, summaryDataFile);
	}

	/**
	 * Constructor intended mostly for testing. 
	 * The input is not checked for validity.
	 */
	public IdentificationFileJson(Integer metaDataId,
			Integer versionId,
			String serialNumber,
			String startDate,
			Boolean nightProfileEnabled)
	{
		super(metaDataId, versionId, serialNumber, startDate, nightProfileEnabled);
	}

	/**
	 * Converts a CardInfo so that it can be used by this app.
	 */
	@Override
	public CardInformation convert(CardInfo originalCardInfo)
	{
		// The ids in CardInfo are parsed as decimal here, unlike the hexadecimal ids read from
		// Identification.tgt. A non-numeric id throws NumberFormatException.
		return new IdentificationFileJson(Integer.parseInt(originalCardInfo.getMetaDataId()),
				Integer.parseInt(originalCardInfo.getVersionId()),
				originalCardInfo.getSerialNumber(),
				originalCardInfo.getStartDate(),
				Boolean.valueOf(originalCardInfo.getNightProfileEnabled()));
	}

	/**
	 * Parses identification file information to extract metadata and device information
	 * @param identificationFileContent The contents of the identification file.
	 */
	@Override
	public void extractMetadataDeviceInformation(String identificationFileContent)
	{
		try
		{
			// Expects FlowGenerator.IdentificationProfiles, with Software holding
			// PlatformIdentifier and VariantIdentifier, and Product holding SerialNumber. A
			// missing key or a wrong type raises JSONException.
			JSONObject identificationProfiles = new JSONObject(identificationFileContent)
					.getJSONObject(FLOW_GENERATOR).getJSONObject(IDENTIFICATION_PROFILES);

			// PlatformIdentifier becomes the metadata id and VariantIdentifier becomes the version
			// id.
			metaDataId = identificationProfiles.getJSONObject(SOFTWARE).getInt(PLATFORM_IDENTIFIER);
			versionId = identificationProfiles.getJSONObject(SOFTWARE).getInt(VARIANT_IDENTIFIER);
			serialNumber = identificationProfiles.getJSONObject(PRODUCT).getString(SERIAL_NUMBER);
		}
		catch(JSONException e)
		{
			// Rethrown unchecked, so callers see IllegalArgumentException rather than
			// InvalidMidVidException. Fields assigned before the failing key keep their new
			// values.
			throw new IllegalArgumentException("Parsing Identification.json file error: " + e.getMessage());
		}
	}
}
