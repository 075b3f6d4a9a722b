/*
 * Signals that the attached device differs from the one identified earlier; error code
 * "deviceChanged".
 */
package syneza.cardtocloud.hst.common;

public class HSTDeviceChangedException extends HSTExceptionBase {

    private static final String DEVICE_CHANGED_ERROR = "deviceChanged";

    HSTDeviceChangedException(String message) {
        super(DEVICE_CHANGED_ERROR, message);
    }
}
