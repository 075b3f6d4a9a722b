/*
 * Error under code "hidError", declared by HID operations such as node reads and close.
 */
package syneza.cardtocloud.hst.common;

public class HSTHIDException extends HSTExceptionBase {

    private static final String DEVICE_ERROR_CODE = "hidError";

    public HSTHIDException(String message) {
        super(DEVICE_ERROR_CODE,message);
    }
}
