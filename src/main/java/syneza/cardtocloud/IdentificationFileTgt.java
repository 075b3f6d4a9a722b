package syneza.cardtocloud;

import java.io.File;
import java.security.PrivilegedActionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Container class for all the information about the device and card
 * that is to be sent to the back-end.
 *
 */
public class IdentificationFileTgt extends CardInformation
{
	// Identification File Regex
	private static final Pattern SERIAL_NUMBER_COMPILED_PATTERN = Pattern.compile("^#SRN\\s(\\d+)", Pattern.MULTILINE);
	/**
	 * With MULTILINE, each tag must start a line. The value is everything after one whitespace
	 * character up to the next whitespace, and SRN accepts digits only.
	 */
	private static final Pattern VERSION_ID_COMPILED_PATTERN = Pattern.compile("^#VID\\s([^\\s]+)", Pattern.MULTILINE);
	private static final Pattern METADATA_ID_COMPILED_PATTERN = Pattern.compile("^#MID\\s([^\\s]+)", Pattern.MULTILINE);

	private static final int HEXADECIMAL_RADIX = 0x10;

	/**
	 * Constructs a CardInformation from the identification file and the summary data file.
	 * @param idFile The device's identification file (Identification.tgt)
	 * @param summaryDataFile The card's summary data file
	 */
	public IdentificationFileTgt(File idFile,  File summaryDataFile)
			throws PrivilegedActionException, InvalidMidVidException
	{
		super(idFile, summaryDataFile); 
	}

	/**
	 * Constructor intended mostly for testing. 
	 * The input is not checked for validity.
	 */
	public IdentificationFileTgt(Integer metaDataId, 
			Integer versionId,
			String serialNumber,
			String startDate,
			Boolean nightProfileEnabled)
	{
		super(metaDataId, versionId, serialNumber, startDate, nightProfileEnabled);
	}

	/**
	 * Parses identification file information to extract metadata and device information
	 * @param identificationFileContent The contents of the identification file.
	 */
	@Override
	public void extractMetadataDeviceInformation(String identificationFileContent) throws InvalidMidVidException
	{
		// Extract information from the identification file
		versionId =     parseMidVid(getFieldValueByRegex(identificationFileContent, VERSION_ID_COMPILED_PATTERN));
		// A missing VID or MID tag gives null, which parseMidVid rejects with
		// InvalidMidVidException. A missing serial number stays null without any error.
		metaDataId =    parseMidVid(getFieldValueByRegex(identificationFileContent, METADATA_ID_COMPILED_PATTERN));
		serialNumber =  getFieldValueByRegex(identificationFileContent, SERIAL_NUMBER_COMPILED_PATTERN);
	}

	/**
	 * Converts a CardInfo so that it can be used by this app.
	 */
	@Override
	public CardInformation convert(CardInfo originalCardInfo)
	{
		// The ids in CardInfo are parsed as decimal here, not hexadecimal as in parseMidVid.
		return new IdentificationFileTgt(Integer.parseInt(originalCardInfo.getMetaDataId()),
				Integer.parseInt(originalCardInfo.getVersionId()),
				originalCardInfo.getSerialNumber(),
				originalCardInfo.getStartDate(),
				Boolean.valueOf(originalCardInfo.getNightProfileEnabled()));
	}

	private int parseMidVid(String midOrVid) throws InvalidMidVidException
	{
		try
		{
			// Example: "1A" gives 26. Non-hex characters, null, or values above 7FFFFFFF all
			// throw.
			return Integer.parseInt(midOrVid, HEXADECIMAL_RADIX);
		}
		catch(NumberFormatException nfe)
		{
			throw new InvalidMidVidException("The SD card contains invalid mid or vid");
		}
	}

	/**
	 * Only the first match is used, and the result is null when the tag is absent.
	 */
	private String getFieldValueByRegex(String fileContent, Pattern pattern) {
		Matcher matcher = pattern.matcher(fileContent);
		String fieldValue = null;
		if (matcher.find())
		{
			fieldValue = matcher.group(1);
		}
		return fieldValue;
	}
}
