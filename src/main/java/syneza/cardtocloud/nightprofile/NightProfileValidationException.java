/*
 * Checked exception whose message describes a Night Profile CRC mismatch.
 */
package syneza.cardtocloud.nightprofile;

@SuppressWarnings("serial")
public class NightProfileValidationException extends Exception {

    public NightProfileValidationException(String message) {
        super(message);
    }

}
