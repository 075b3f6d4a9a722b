/*
 * Card error carrying the fixed code cardNotFound along with a caller-supplied message.
 */
package syneza.cardtocloud;

public class CardNotFoundException extends CardException {

    private static final long serialVersionUID = 1L;

    private static final String CARD_NOT_FOUND_CODE = "cardNotFound";
    
    public CardNotFoundException(String message) {
        super(CARD_NOT_FOUND_CODE, message);
    }
    
}
