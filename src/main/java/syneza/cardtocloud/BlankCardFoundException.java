/*
 * Card error carrying the fixed code blankCardFound along with a caller-supplied message.
 */
package syneza.cardtocloud;

public class BlankCardFoundException extends CardException {

    private static final long serialVersionUID = 1L;

    private static final String BLANK_CARD_FOUND_CODE = "blankCardFound";
    
    public BlankCardFoundException(String message) {
        super(BLANK_CARD_FOUND_CODE, message);
    }
    
}
