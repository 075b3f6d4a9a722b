/*
 * A device identity record filled only through Builder, serialized by toJson and compared in two
 * ways. Builder turns the MID, VID, GSI and GST replies from hexadecimal text into Integers,
 * leaving null for unparsable input, and copies the four text fields as given. isSameDevice
 * matches a JavaScript object by serial number and product name only, whereas equals compares all
 * eight fields. Lombok generates getters only, so outside code cannot change a built instance.
 */
package syneza.cardtocloud.hst.common;

import syneza.cardtocloud.JsonObject;
import syneza.cardtocloud.JsonUtil;

import lombok.Getter;

import netscape.javascript.JSObject;

@Getter
public class HSTDeviceInformation implements JsonObject {
    private static final int RADIX_16 = 16;

    private String serialNumber;
    private String productName;
    private String productCode;
    private String softwareId;
    private Integer mid;
    private Integer vid;
    private Integer gsi;
    private Integer gst;

    @Override
    public String toJson() {
        // Every field, numbers included, is written as a quoted string with single quotes. A MID
        // reply of "1F" is stored as 31 and written as 'mid':'31'; JsonUtil.nullToEmpty supplies
        // what is printed for absent values.
        return String.format("{'serialNumber':'%s', 'productName':'%s', 'productCode':'%s', 'softwareId':'%s', 'mid':'%s', 'vid':'%s', 'gsi':'%s', 'gst':'%s'}",
                JsonUtil.nullToEmpty(serialNumber),
                JsonUtil.nullToEmpty(productName),
                JsonUtil.nullToEmpty(productCode),
                JsonUtil.nullToEmpty(softwareId),
                JsonUtil.nullToEmpty(mid),
                JsonUtil.nullToEmpty(vid),
                JsonUtil.nullToEmpty(gsi),
                JsonUtil.nullToEmpty(gst)
        );
    }

    public boolean isSameDevice(JSObject originalDeviceInfo) {
        // Only serial number and product name decide. getMember results go through String.equals,
        // so they match only when the member comes back as an equal String.
        return serialNumber.equals(originalDeviceInfo.getMember("serialNumber")) && productName.equals(originalDeviceInfo.getMember("productName"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HSTDeviceInformation)) return false;

        HSTDeviceInformation that = (HSTDeviceInformation) o;

        // Each field is compared null-safely: two nulls count as equal, while a null and a value
        // do not.
        if (gsi != null ? !gsi.equals(that.gsi) : that.gsi != null) return false;
        if (gst != null ? !gst.equals(that.gst) : that.gst != null) return false;
        if (mid != null ? !mid.equals(that.mid) : that.mid != null) return false;
        if (productCode != null ? !productCode.equals(that.productCode) : that.productCode != null) return false;
        if (productName != null ? !productName.equals(that.productName) : that.productName != null) return false;
        if (serialNumber != null ? !serialNumber.equals(that.serialNumber) : that.serialNumber != null) return false;
        if (softwareId != null ? !softwareId.equals(that.softwareId) : that.softwareId != null) return false;
        if (vid != null ? !vid.equals(that.vid) : that.vid != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A constant value keeps the equals/hashCode contract for any mix of fields, nulls
        // included.
        return 0;
    }

    /**
     * Values may be set in any order; a field never set stays null in the built object, and each
     * build call returns a new instance.
     */
    public static class Builder {

        private String serialNumber;
        private String productName;
        private String productCode;
        private String softwareId;
        private Integer mid;
        private Integer vid;
        private Integer gsi;
        private Integer gst;

        public HSTDeviceInformation build() {
            HSTDeviceInformation info = new HSTDeviceInformation();
            info.serialNumber = serialNumber;
            info.productName = productName;
            info.productCode = productCode;
            info.softwareId = softwareId;
            info.mid = mid;
            info.vid = vid;
            info.gsi = gsi;
            info.gst = gst;
            return info;
        }

        public Builder withSerialNumberAndProductName(String sSRN, String sPNA) {
            this.serialNumber = sSRN;
            this.productName = sPNA;
            return this;
        }

        public Builder withProductCode(String sPCD) {
            this.productCode = sPCD;
            return this;
        }

        public Builder withSoftwareId(String sSID) {
            this.softwareId = sSID;
            return this;
        }

        public Builder withMIDAndVID(String sMID, String sVID) {
            // Hex replies become numbers: "1F" gives 31 and "F0" gives 240, while null or non-hex
            // text gives null.
            this.mid = radix16StringToIntOrNull(sMID);
            this.vid = radix16StringToIntOrNull(sVID);
            return this;
        }

        public Builder withGSIAndGST(String sGSI, String sGST) {
            this.gsi = radix16StringToIntOrNull(sGSI);
            this.gst = radix16StringToIntOrNull(sGST);
            return this;
        }

        private Integer radix16StringToIntOrNull(String s) {
            try {
                // An optional sign is accepted, so "-A" gives -10; text beyond int range throws
                // NumberFormatException and so also yields null.
                return Integer.valueOf(s, RADIX_16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
