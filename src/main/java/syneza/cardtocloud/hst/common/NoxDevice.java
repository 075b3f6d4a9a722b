/*
 * Represents a device that is already mounted as a drive. It returns the device information and
 * drive letter given at construction, and it reports initialization as completed once both are
 * usable. For setup, it turns the drive letter into a root path and hands it to
 * NoxDeviceUtils.deviceSetup. Matching uses the MID "3" and the VID list holding "1".
 */
package syneza.cardtocloud.hst.common;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;

import netscape.javascript.JSObject;

@AllArgsConstructor
public class NoxDevice implements HSTDevice {

    protected static final String NOX_MID = "3";
    protected static final List<String> NOX_VID_LIST = Collections.unmodifiableList(Arrays.asList("1"));

    private HSTDeviceInformation deviceInfo;
    private char driveLetter;

    @Override
    public HSTDeviceInformation getDeviceInfo() throws HSTException, HSTHIDException {
        return deviceInfo;
    }

    @Override
    public boolean isSupported(HSTDeviceType deviceType) {
        // A null type, any MID other than "3", or a VID outside the list gives false.
        return deviceType != null
                && NOX_MID.equals(deviceType.getMid())
                && NOX_VID_LIST.contains(deviceType.getVid());
    }

    @Override
    public char getDriveLetter() throws HSTHIDException {
        return driveLetter;
    }

    @Override
    public HSTDeviceInitializationStatus getInitializationStatus() throws HSTException,
            HSTHIDException {
        // Status depends only on the constructor values: a non-null info with drive 'E' gives
        // COMPLETED, while drive '1' or a null info gives UNKNOWN.
        if (null != deviceInfo && isValidDriveLetter(driveLetter)) {
            return HSTDeviceInitializationStatus.COMPLETED;
        }
        return HSTDeviceInitializationStatus.UNKNOWN;
    }

    @Override
    public void startInitialization() throws HSTException, HSTHIDException,
            HSTDoubleInitializationException {
    }

    @Override
    public void postInitialization(HSTDateTimeFormatter dateTime)
            throws HSTException, HSTHIDException {
    }

    public void deviceSetup(JSObject noxDeviceSetup, Date currentDate) throws HSTException, HSTHIDException {
        // Both checked failures are rethrown as HSTException carrying only the original message,
        // so callers handle one exception type.
        try {
            NoxDeviceUtils.deviceSetup(getRootFile(), noxDeviceSetup, currentDate);
        }catch(IOException exp){
            throw new HSTException(exp.getMessage());
        } catch (ParseException e) {
            throw new HSTException(e.getMessage());
        }
    }

    private File getRootFile() {
        // The letter plus a colon, so 'E' gives the path "E:".
        return new File(driveLetter + ":");
    }

    @Override
    public void close() throws HSTHIDException {
        //no-op
    }

    private boolean isValidDriveLetter(char driveLetter) {
        return ((driveLetter >= 'a' && driveLetter <= 'z') || (driveLetter >= 'A' && driveLetter <= 'Z'));
    }

}
