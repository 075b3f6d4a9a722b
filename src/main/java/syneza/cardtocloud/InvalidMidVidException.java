/*
 * Card error for an unparseable metadata or version identifier, always tagged with code
 * invalidMidOrVid.
 */
package syneza.cardtocloud;

public class InvalidMidVidException extends CardException
{
	private static final long serialVersionUID = 1L;
	private static final String INVALID_MID_VID_CODE = "invalidMidOrVid";

	public InvalidMidVidException(String message)
	{
		super(INVALID_MID_VID_CODE, message);
	}
}
