/*
 * Drives one device opened through CedarHIDAPI by its integer handle, sending text commands that
 * get ("G S #") or put ("P S #") named nodes. The constructor reads MID and VID and rejects any
 * pair not in SUPPORTED_DEVICES, closing the handle first. Initialization is two calls.
 * startInitialization refuses while the SDI node reports IN_PROGRESS, then writes PRT and SDI.
 * postInitialization later writes date, time, a patient file and setting nodes, then requests
 * offset correction. The holder of the object must call close to free the handle.
 */
package syneza.cardtocloud.hst.common;

import syneza.cardtocloud.AppletLog;

import java.util.HashSet;

public class HSTCedarDevice implements HSTDevice {

    /**
     * The handle issued by CedarHIDAPI; every command and close passes it back.
     */
    private int handle;
    private CedarHIDAPI hidInterface;

    private static final String DEFAULT_TIME = "150000";
    private static final String DEFAULT_PATIENT_FILE_NAME = "7ADC081BC2EFD73F24F7C5F2C0C9C9D6";
    private static final String DEFAULT_PATIENT_FILE_CONTENT = "jaRW5vL2dLRBtiRxW4/fBLoEEbzFzOAUB8Pm3KrJIfgYrxNkzkJzKYTEBwpt63o5Etjoby/fa9aUxV2N3GL1az8AH0U3PLeFyxYrsyw9KcI=";

    private static final String SDI_INITIALISATION_EXECUTION = "1";
    private static final String SDI_NO_ACTION = "0";
    private static final String PRT_MASTER_MODE = "4";
    private static final String PRT_USB_MODE = "2";
    private static final String DEFAULT_GSS = "1";
    private static final String DEFAULT_GST = "F0";
    private static final String CHC_ENABLE_ACTIGRAPHY_SENSOR = "2";

    private static final String OFFSET_CORRECTION_EXECUTION = "1";


    /**
     * A double-brace initializer. HSTDeviceType equality compares the exact MID and VID text, so
     * lookups match on the strings as the device returns them.
     */
    private static final HashSet<HSTDeviceType> SUPPORTED_DEVICES = new HashSet<HSTDeviceType>() {
        {
            add(new HSTDeviceType("1F", "1"));
        }
    };

    public HSTCedarDevice(CedarHIDAPI hidInterface, int handle) throws HSTException, HSTHIDException, HSTDeviceUnsupportedException {
        this.hidInterface = hidInterface;
        this.handle = handle;

        // Both replies are kept as text; "1F" matches the supported entry but "1f" would not.
        String mid = getNode("MID");
        String vid = getNode("VID");
        if (!isSupported(new HSTDeviceType(mid, vid))) {
            // Frees the handle before throwing, because the caller never receives an object it
            // could close.
            close();
            throw new HSTDeviceUnsupportedException("This device [" + mid + ", " + vid + "] is not supported ");
        }
    }

    public void close() throws HSTHIDException {
        hidInterface.closeDevice(handle);
    }

    private String getNode(String nodeName) throws HSTException, HSTHIDException {
        // With nodeName "SRN" this sends "G S #SRN"; the reply text is returned as is.
        return hidInterface.processCommand(handle, "G S #" + nodeName);
    }

    private String putNode(String nodeName) throws HSTException, HSTHIDException {
        // Name and value travel in one string, so "PRT 4" sends "P S #PRT 4".
        return hidInterface.processCommand(handle, "P S #" + nodeName);
    }

    private void putASCIIFile(String packetName, String payload) throws HSTException, HSTHIDException {
        hidInterface.sendASCIIFile(handle, packetName, payload);
    }

    @Override
    public boolean isSupported(HSTDeviceType deviceType) {
        return SUPPORTED_DEVICES.contains(deviceType);
    }

    @Override
    public HSTDeviceInformation getDeviceInfo() throws HSTException, HSTHIDException {
        // Issues eight get commands in argument order. The builder parses the MID, VID, GSI and
        // GST replies as hexadecimal.
        return new HSTDeviceInformation.Builder()
                .withSerialNumberAndProductName(getNode("SRN"), getNode("PNA"))
                .withProductCode(getNode("PCD"))
                .withSoftwareId(getNode("SID"))
                .withMIDAndVID(getNode("MID"), getNode("VID"))
                .withGSIAndGST(getNode("GSI"), getNode("GST"))
                .build();
    }

    public void startInitialization() throws HSTException, HSTHIDException, HSTDoubleInitializationException {
        // Only IN_PROGRESS is refused; any other status, UNKNOWN included, proceeds to set master
        // mode and the SDI execution flag.
        if(getInitializationStatus() == HSTDeviceInitializationStatus.IN_PROGRESS) {
            throw new HSTDoubleInitializationException("Initialization already in progress");
        }

        putNode("PRT "+PRT_MASTER_MODE);
        putNode("SDI "+SDI_INITIALISATION_EXECUTION);
    }

    public void postInitialization(HSTDateTimeFormatter dateTime) throws HSTException, HSTHIDException {

        // TIC is written twice: first with DEFAULT_TIME, then, after DAC, with the formatted
        // current time.
        putNode("TIC "+DEFAULT_TIME);
        putNode("DAC "+dateTime.getFormattedDate());
        putNode("TIC "+dateTime.getFormattedTime());
        putNode("PTN "+DEFAULT_PATIENT_FILE_NAME);
        putASCIIFile("PTF", DEFAULT_PATIENT_FILE_CONTENT);
        putNode("GSS "+DEFAULT_GSS);
        putNode("GST "+DEFAULT_GST);
        // Clears the SDI flag and sets PRT to USB mode once the settings are written.
        putNode("SDI "+SDI_NO_ACTION);
        putNode("PRT "+PRT_USB_MODE);
        putNode("CHC "+CHC_ENABLE_ACTIGRAPHY_SENSOR);

        // Offset-correction failures are only logged, so postInitialization still completes when
        // that last command fails.
        initiateOffsetCorrection();
    }

    public void initiateOffsetCorrection() {
        try {
            putNode("OCS "+OFFSET_CORRECTION_EXECUTION);
        } catch (Exception e) {
            AppletLog.log("Error occurred while applying the offset correction command : " + e.getMessage());
        }
    }

    public HSTDeviceInitializationStatus getInitializationStatus() throws HSTException, HSTHIDException {
        HSTDeviceInitializationStatus result;

        try {
            // The reply is parsed as decimal, so "4" gives IN_PROGRESS. Non-numeric text, or a
            // number with no matching status such as 7, gives UNKNOWN.
            result = HSTDeviceInitializationStatus.fromValue(new Integer(getNode("SDI")));
        } catch (NumberFormatException e) {
            result = HSTDeviceInitializationStatus.UNKNOWN;
        }

        return result;
    }

    @Override
    public char getDriveLetter() throws HSTHIDException {
        return hidInterface.getDeviceDriveLetter(handle);
    }
}
