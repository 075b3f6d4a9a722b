/*
 * Error carrying code "loadLibraryError" alongside the given message.
 */
package syneza.cardtocloud.hst.common;

public class HSTLoadLibraryException extends HSTExceptionBase {

    private static final String LOAD_LIBRARY_ERROR_CODE = "loadLibraryError";

    public HSTLoadLibraryException(String message) {
        super(LOAD_LIBRARY_ERROR_CODE, message);
    }
}
