/*
 * Card error whose code is always errorReadingDetailedData; only the message varies per throw.
 */
package syneza.cardtocloud;

public class NightProfileCrcException extends CardException 
{
	private static final String ERROR_READING_DETAILED_DATA = "errorReadingDetailedData";
	
	public NightProfileCrcException(String msg)
	{
		super(ERROR_READING_DETAILED_DATA, msg);
	}
}
