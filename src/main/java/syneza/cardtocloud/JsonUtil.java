package syneza.cardtocloud;

/**
 * Utility class for JSON serialization.
 */
public final class JsonUtil
{
	private JsonUtil()
	{
	}
	
	/**
	 * Turns null into "", so String.format writes nothing instead of "null".
	 */
	public static Object nullToEmpty(Object objectValue)
	{
		return (objectValue == null) ? "" : objectValue;
	}
}
