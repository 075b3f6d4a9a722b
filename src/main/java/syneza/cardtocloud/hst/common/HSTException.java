/*
 * Catch-all error under code "unexpectedError", used for instance when a privileged action fails
 * during volume detection.
 */
package syneza.cardtocloud.hst.common;

public class HSTException extends HSTExceptionBase {

    private static final String UNEXPECTED_ERROR_CODE = "unexpectedError";

    public HSTException(String message) {
        super(UNEXPECTED_ERROR_CODE, message);
    }
}
