package syneza.cardtocloud;

/**
 * A card or device failure that carries the error code reported to the page.
 */
public class CardException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public CardException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
