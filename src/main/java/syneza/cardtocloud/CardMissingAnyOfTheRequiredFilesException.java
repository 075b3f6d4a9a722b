/*
 * Card error for a card lacking a required file, carrying the fixed code missingSomeRequiredFile
 * and the caller's message.
 */
package syneza.cardtocloud;

public class CardMissingAnyOfTheRequiredFilesException extends CardException {

    private static final long serialVersionUID = 1L;

    private static final String MISSING_SOME_REQUIRED_FILE_CODE = "missingSomeRequiredFile";
    
    public CardMissingAnyOfTheRequiredFilesException(String message) {
        super(MISSING_SOME_REQUIRED_FILE_CODE, message);
    }
    
}
