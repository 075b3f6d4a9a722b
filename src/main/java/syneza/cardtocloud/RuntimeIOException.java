package syneza.cardtocloud;

/**
 * Unchecked wrapper for an I/O failure on the card.
 */
public class RuntimeIOException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
