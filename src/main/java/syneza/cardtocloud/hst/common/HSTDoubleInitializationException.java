/*
 * Raised when initialization starts while the device already reports it in progress; an
 * HSTInitializationException with its own code "doubleInitializationError".
 */
package syneza.cardtocloud.hst.common;

public class HSTDoubleInitializationException extends HSTInitializationException {

    private static final String DOUBLE_INITIALIZATION_ERROR = "doubleInitializationError";

    public HSTDoubleInitializationException(String message) {
        super(DOUBLE_INITIALIZATION_ERROR, message);
    }
}
