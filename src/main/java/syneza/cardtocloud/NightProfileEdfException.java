/*
 * Unchecked wrapper for a cause plus message; it carries no card error code.
 */
package syneza.cardtocloud;

public class NightProfileEdfException extends RuntimeException 
{
    private static final long serialVersionUID = -3015540504072448502L;

    public NightProfileEdfException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
