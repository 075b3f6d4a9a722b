/*
 * Thrown when no sample in a downsampling window is in range.
 */
package syneza.cardtocloud.nightprofile;

public class AllDataIsOutOfRangeException extends RuntimeException {
    public AllDataIsOutOfRangeException(String msg) {
        super(msg);
    }
}
