/*
 * Checked exception for ECP packets that are too short, have a malformed length or CRC field, or
 * fail the CRC16 check.
 */
package syneza.cardtocloud.hst.common;

public class ECPCodecException extends Exception {
  ECPCodecException(String s) {
    super(s);
  }
}
