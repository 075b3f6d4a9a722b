/*
 * Unchecked exception for a failed CRC check that keeps the expected and actual values as strings
 * and appends both to the message, e.g. "... Expected CRC: 1A2B; Actual CRC: 3C4D".
 */
package syneza.cardtocloud.edf;

/**
 * Is thrown when CRC validation failed.
 */
public class CrcDoesNotMatchException extends RuntimeException {
  private final String expectedCrc;
  private final String actualCrc;

  public CrcDoesNotMatchException(String message, String expectedCrc, String actualCrc) {
    super(message + " Expected CRC: " + expectedCrc + "; Actual CRC: " + actualCrc);

    this.expectedCrc = expectedCrc;
    this.actualCrc = actualCrc;
  }

  public String getActualCrc() {
    return actualCrc;
  }

  public String getExpectedCrc() {
    return expectedCrc;
  }
}
