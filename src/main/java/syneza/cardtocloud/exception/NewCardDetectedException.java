/*
 * Checked exception that carries only a message; NewCardDetectedExceptionMapper turns it into an
 * HTTP 400 response.
 */
package syneza.cardtocloud.exception;

public class NewCardDetectedException extends Exception {

  public NewCardDetectedException(String msg) {
    super(msg);
  }
}
