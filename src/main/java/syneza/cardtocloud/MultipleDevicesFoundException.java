/*
 * Card error with the fixed code multipleDeviceError; the caller supplies only the human-readable
 * message.
 */
package syneza.cardtocloud;

public class MultipleDevicesFoundException extends CardException
{
	private static final String MULTIPLE_DEVICE_ERROR_CODE = "multipleDeviceError";

    public MultipleDevicesFoundException(String message)
    {
        super(MULTIPLE_DEVICE_ERROR_CODE, message);
    }
}
