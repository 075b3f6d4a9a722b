/*
 * An initialization failure with code "initializationError". The protected constructor lets
 * subclasses such as HSTDoubleInitializationException supply their own code instead.
 */
package syneza.cardtocloud.hst.common;

public class HSTInitializationException extends HSTExceptionBase {

    private static final String INITIALIZATION_ERROR = "initializationError";

    public HSTInitializationException(String message) {
        super(INITIALIZATION_ERROR, message);
    }

    protected HSTInitializationException(String errorCode, String message){
        super(errorCode, message);
    }
}
