/*
 * Checks CedarHIDAPI.sendASCIIFile against scripted device replies. deviceAnswering builds a
 * dynamic proxy for the nested ICedarHIDLib interface and sets it by reflection into the private
 * cedarLib field. On each CDR_ReceiveMessage the proxy copies the next scripted packet into the
 * caller's buffer. A run with the expected replies must complete, and each run with one reply
 * changed must throw HSTException.
 */
package syneza.cardtocloud.hst.common;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

/**
 * The HID device's file upload, through CedarHIDAPI's own protocol code, with the native library
 * replaced by one that answers each received message with the next packet given.
 */
public class CedarHIDAPITest {

    private static CedarHIDAPI deviceAnswering(final byte[]... replies) throws Exception {
        // Replies are used in call order; a receive beyond the last scripted reply makes the
        // iterator throw.
        final Iterator<byte[]> next = Arrays.asList(replies).iterator();
        Class<?> library = Class.forName(CedarHIDAPI.class.getName() + "$ICedarHIDLib");
        Object nativeLibrary = Proxy.newProxyInstance(library.getClassLoader(), new Class<?>[] {library}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("CDR_ReceiveMessage")) {
                    byte[] reply = next.next();
                    // Absolute puts fill the buffer from index 0 without moving its position.
                    for (int i = 0; i < reply.length; i++) {
                        ((ByteBuffer) args[1]).put(i, reply[i]);
                    }
                }
                // Every native call, sends included, reports 0.
                return 0;
            }
        });
        CedarHIDAPI api = new CedarHIDAPI();
        Field field = CedarHIDAPI.class.getDeclaredField("cedarLib");
        field.setAccessible(true);
        field.set(api, nativeLibrary);
        return api;
    }

    private static byte[] packet(ECPPacket.Type type, String body) {
        return ECPCodec.encodePacket(type, body, false);
    }

    @Test
    public void fileUploadAcceptsOnlyTheExpectedAcknowledgements() throws Exception {
        // The expected sequence is a RESPONSE naming the file type PTF, then OK acknowledgements
        // numbered 01 and 02.
        byte[] started = packet(ECPPacket.Type.RESPONSE, "P F *PTF");
        byte[] first = packet(ECPPacket.Type.OK, "01");
        byte[] last = packet(ECPPacket.Type.OK, "02");
        deviceAnswering(started, first, last).sendASCIIFile(1, "PTF", "payload");

        // Each case changes one reply: a response naming another file, an OK with the wrong
        // number, and an ERROR in place of the last OK.
        byte[][][] refused = {
            {packet(ECPPacket.Type.RESPONSE, "P F *OTHER"), first, last},
            {started, packet(ECPPacket.Type.OK, "05"), last},
            {started, first, packet(ECPPacket.Type.ERROR, "02")},
        };
        for (byte[][] replies : refused) {
            try {
                deviceAnswering(replies).sendASCIIFile(1, "PTF", "payload");
                // Reached only when no exception was thrown; the message lists the replies that
                // were accepted.
                fail(new String(replies[0]) + " " + new String(replies[1]) + " " + new String(replies[2]));
            } catch (HSTException expected) {
            }
        }
    }
}
