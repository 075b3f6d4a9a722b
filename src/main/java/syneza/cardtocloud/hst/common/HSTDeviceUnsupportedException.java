/*
 * Thrown for a device whose MID/VID pair is not supported, with code "deviceUnsupported"; only
 * this package can construct it.
 */
package syneza.cardtocloud.hst.common;

public class HSTDeviceUnsupportedException extends HSTExceptionBase {

    private static final String DEVICE_CHANGED_ERROR = "deviceUnsupported";

    HSTDeviceUnsupportedException(String message) {
        super(DEVICE_CHANGED_ERROR, message);
    }
}
