/*
 * A common contract that lets HSTAppletBase run a DeviceAction against a HID device or a
 * volume-based one, with initialization split into start and post steps.
 */
package syneza.cardtocloud.hst.common;

public interface HSTDevice {
    HSTDeviceInformation getDeviceInfo() throws HSTException, HSTHIDException;

    boolean isSupported(HSTDeviceType deviceType);

    char getDriveLetter() throws HSTHIDException;

    HSTDeviceInitializationStatus getInitializationStatus() throws HSTException, HSTHIDException;

    void startInitialization() throws HSTException, HSTHIDException, HSTDoubleInitializationException;

    void postInitialization(HSTDateTimeFormatter dateTime) throws HSTException, HSTHIDException;

    void close() throws HSTHIDException;
}
