/*
 * Builds and parses ECP packets as US-ASCII text. A packet is 'U', a one-character type, a
 * three-digit hex length that counts header, body and footer, the body, and four hex digits of a
 * CRC16 (seed 0xFFFF) over everything before them. Encoding can optionally double each 'U' in the
 * body, while decoding always collapses "UU" back to 'U'.
 */
package syneza.cardtocloud.hst.common;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.common.CRC16;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

public final class ECPCodec {
  public static final String ENCODING = "US-ASCII";
  public static final int INIT_CRC = 0xFFFF;
  
  private static final int HEADER_SIZE = 5;
  private static final int FOOTER_SIZE = 4;
  private static final int RADIX_16 = 16;
  private static final int PACKET_LENGTH_LEN = 3;

  private static final String DECODING_LOG_MESSAGE="Attempting to decode";
  private static final String DECODED_LOG_MESSAGE=" => Decoded: {0}/{1}";

  private ECPCodec() {
    //Not called
  }

  public static byte[] encodePacket(ECPPacket.Type pkt, String payload, boolean uPadding) {
    try {
      if(uPadding)
        payload = payload.replaceAll("U", "UU");
      // The length covers the body after doubling. For example, payload "AB" gives 5+2+4 = 11,
      // written as "00B".
      int ecpLen = HEADER_SIZE+payload.length()+FOOTER_SIZE;
      String msg = String.format("U%1s%03X%s", pkt.toString(), ecpLen, payload);

      CRC16 crc16 = new CRC16(INIT_CRC);
      // The CRC is taken over the header and the doubled body, which is what decodeResponse
      // recomputes.
      crc16.update(msg.getBytes(ENCODING));
      String packetString = msg + String.format("%04X", crc16.getValue());
      return packetString.getBytes(ENCODING);
    } catch(UnsupportedEncodingException e) {
      //Ignore
    }
    return null;
  }

  public static ECPPacket decodeResponse(byte[] b) throws ECPCodecException {
    AppletLog.log(DECODING_LOG_MESSAGE);
    try {
      String soh = new String(b,0,1,ENCODING);
      String desc = new String(b,1,1,ENCODING);
      String sLen = new String(b,2,PACKET_LENGTH_LEN,ENCODING);
      int len = Integer.parseInt(sLen, RADIX_16); 
      // For example, a length field "012" means 18 bytes, leaving a 9-byte body. A length under 9
      // gives a negative bodyLen, so the String constructor throws IndexOutOfBoundsException,
      // which is reported as ECPCodecException.
      int bodyLen = len - (HEADER_SIZE+FOOTER_SIZE);
      String body = new String(b,HEADER_SIZE,bodyLen);
      body = body.replaceAll("UU", "U");
      String sCRC = new String(b,HEADER_SIZE+bodyLen,FOOTER_SIZE);
      long crc = Long.parseLong(sCRC, RADIX_16);
  
      CRC16 crc16 = new CRC16(INIT_CRC);
      // The CRC covers the raw bytes received, before "UU" is collapsed.
      crc16.update(b,0,HEADER_SIZE+bodyLen);
      if(crc != crc16.getValue()) {
        throw new ECPCodecException("Invalid CRC16 received");
      }
      
      AppletLog.log(MessageFormat.format(DECODED_LOG_MESSAGE, desc, body));
      return new ECPPacket(desc, body);
    } catch(UnsupportedEncodingException e) {
      //Ignore
    } catch(IndexOutOfBoundsException e) {
      throw new ECPCodecException("Unable to read expected number of bytes");
    } catch(NumberFormatException e) {
      throw new ECPCodecException("Invalid length or CRC16 received");
    }
    return null;
  }
}
