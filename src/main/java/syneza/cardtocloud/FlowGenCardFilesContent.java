/*
 * Holds the Base64 strings for the summary, summary CRC, identification and identification CRC
 * files that FlowGenCard.getCardContents collects. Lombok generates getters and equality over all
 * four fields.
 */
package syneza.cardtocloud;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class FlowGenCardFilesContent implements JsonObject {
    private String encodedCompressedSummaryData;
    private String encodedSummaryDataCrc;
    private String encodedIdentificationData;
    private String encodedIdentificationDataCrc;

    public FlowGenCardFilesContent(
            String compressedSummaryDataInBase64,
            String summaryDataCrcInBase64,
            String idFileDataInBase64,
            String idCrcDataInBase64 ) {
        this.encodedCompressedSummaryData = compressedSummaryDataInBase64;
        this.encodedSummaryDataCrc = summaryDataCrcInBase64;
        this.encodedIdentificationData = idFileDataInBase64;
        this.encodedIdentificationDataCrc = idCrcDataInBase64;
    }

    @Override
    public String toJson() {
        // Builds JSON-like text with single-quoted keys and values in a fixed field order. Each
        // value passes through JsonUtil.nullToEmpty and is placed into the format string as is.
        return String.format(
                "{'encodedCompressedSummaryData':'%s'" +
                ", 'encodedSummaryDataCrc':'%s'" +
                ", 'encodedIdentificationData':'%s'" +
                ", 'encodedIdentificationDataCrc':'%s'}",
                JsonUtil.nullToEmpty(encodedCompressedSummaryData),
                JsonUtil.nullToEmpty(encodedSummaryDataCrc),
                JsonUtil.nullToEmpty(encodedIdentificationData),
                JsonUtil.nullToEmpty(encodedIdentificationDataCrc));
    }
}
