/*
 * Raised when no device is detected or the volume path cannot be resolved; code
 * "deviceNotFoundError".
 */
package syneza.cardtocloud.hst.common;

public class HSTDeviceNotFoundException extends HSTExceptionBase  {

    private static final String DEVICE_NOT_FOUND_ERROR_CODE = "deviceNotFoundError";

    public HSTDeviceNotFoundException(String message) {
        super(DEVICE_NOT_FOUND_ERROR_CODE, message);
    }
}
