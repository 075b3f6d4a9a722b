/*
 * Holds a flow generator card's identity and summary. It reads the identification file and the
 * summary data file through privileged file access. Parsing the identification text is left to
 * subclasses, and the day count and start date come from the parsed summary EDF. Subclasses also
 * convert a string-based CardInfo into their own type, so isSameCard can compare the two by
 * metaDataId, versionId, serialNumber and startDate only. The fields can be rendered as a
 * JSON-like string with single quotes.
 */
package syneza.cardtocloud;

import java.io.File;
import java.security.PrivilegedActionException;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Available data and the night profile flag are left out of equality, so a card whose day count
 * has grown still matches its earlier identity.
 */
@EqualsAndHashCode(of = {"metaDataId", "versionId", "serialNumber", "startDate"})
public abstract class CardInformation implements JsonObject {

    @Getter
    protected Integer metaDataId;

    @Getter
    protected Integer versionId;

    @Getter
    protected String serialNumber;

    @Getter
    protected Integer availableData;

    @Getter
    protected Boolean nightProfileEnabled;

    @Getter
    protected String startDate = "";

    private CardFileReader cardFileReader = new CardFileReader();

    protected CardInformation() {
    }
    
	public CardInformation(File idFile, File summaryDataFile) throws PrivilegedActionException, InvalidMidVidException {

        extractCardInformation(idFile, summaryDataFile);
    }

    public CardInformation(Integer metaDataId, Integer versionId, String serialNumber, String startDate,
            Boolean nightProfileEnabled) {
        this(metaDataId, versionId, serialNumber);
        this.startDate = startDate;
        this.nightProfileEnabled = nightProfileEnabled;
	}
    
    public CardInformation(Integer metaDataId, Integer versionId, String serialNumber) {
        this.metaDataId = metaDataId;
        this.versionId = versionId;
        this.serialNumber = serialNumber;
    }
	
    private void extractCardInformation(File idFile, File summaryDataFile) throws PrivilegedActionException, InvalidMidVidException {
        // The bytes are decoded with the platform default charset. Subclasses parse the
        // identification fields before the summary file is read, so an invalid ID file throws
        // before the EDF is touched.
        String identificationFileContent = new String(cardFileReader.read(idFile));
        extractMetadataDeviceInformation(identificationFileContent);

        EdfReader edfReader = new EdfReader();
        EDFFileInfo edfFileInfo = edfReader.read(cardFileReader.read(summaryDataFile));

        availableData = edfFileInfo.getNumberOfDays();
        startDate = edfFileInfo.getStartDate();
    }
    
    abstract void extractMetadataDeviceInformation(String identificationFileContent) throws InvalidMidVidException;
    
    abstract CardInformation convert(CardInfo originalCardInfo);
    
    public boolean isSameCard(CardInfo originalCardInfo) {
        CardInformation cardInformation = convert(originalCardInfo);
        return this.equals(cardInformation);
    }

	@Override
    public String toJson() {
		return String
				.format("{" +
						"'serialNumber':'%s', " +
						"'metaDataId':%s, " +
						"'versionId':%s, " +
						"'availableData':'%s', " +
						"'startDate':'%s', " +
						"'nightProfileEnabled':'%s'}",
						JsonUtil.nullToEmpty(serialNumber),
						JsonUtil.nullToEmpty(metaDataId),
						JsonUtil.nullToEmpty(versionId),
						JsonUtil.nullToEmpty(availableData),
						JsonUtil.nullToEmpty(startDate),
						JsonUtil.nullToEmpty(nightProfileEnabled));
	}

}
