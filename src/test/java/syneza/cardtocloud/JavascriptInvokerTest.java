/*
 * Tests JavascriptInvoker against a fake JSObject window instead of a browser. The fake records
 * each script passed to eval and can refuse a set number of evals by throwing JSException. It
 * creates nested members on first getMember, so dotted paths resolve to recording objects, and it
 * stores setSlot values by index; the other JSObject methods throw. One test checks the text of
 * callback scripts, their quoting and the retry after a refusal; the other checks how large data
 * is split into slots on a nested member.
 */
package syneza.cardtocloud;

import static org.junit.Assert.assertEquals;

import syneza.cardtocloud.cardsettings.WriteableVolume;
import syneza.cardtocloud.cardsettings.WriteableVolumeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.junit.Test;

/**
 * The path a browser used: callbacks are evaluated in the page's window, data goes into slots.
 */
public class JavascriptInvokerTest {

    /** A window that records what it is asked to evaluate and which slots are set. */
    static class RecordingWindow extends JSObject {
        final List<String> evaluated = new ArrayList<String>();
        final Map<String, RecordingWindow> members = new HashMap<String, RecordingWindow>();
        final Map<Integer, Object> slots = new HashMap<Integer, Object>();
        /**
         * Counts the eval calls still to refuse, and each call decrements it: at 1 the first eval
         * throws and the second returns.
         */
        int failuresLeft;

        @Override
        public Object eval(String script) {
            evaluated.add(script);
            if (failuresLeft-- > 0) {
                throw new JSException("page not ready");
            }
            return null;
        }

        @Override
        public Object getMember(String name) {
            // Creating members on first access lets a dotted name such as download.chunks be
            // walked, and the test reads the same objects back afterwards.
            if (!members.containsKey(name)) {
                members.put(name, new RecordingWindow());
            }
            return members.get(name);
        }

        @Override
        public void setSlot(int index, Object value) {
            slots.put(index, value);
        }

        @Override
        public Object call(String methodName, Object... args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setMember(String name, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeMember(String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getSlot(int index) {
            throw new UnsupportedOperationException();
        }
    }

    @Test
    public void callbackIsEvaluatedInTheWindowAndRetriedWhileThePageRefuses() {
        RecordingWindow window = new RecordingWindow();
        window.failuresLeft = 1;
        JsonObject info = new JsonObject() {
            @Override
            public String toJson() {
                return "{'serialNumber':'1'}";
            }
        };
        new JavascriptInvoker(window).invokeCallback("done", info, "say \"hi\"\n", 3);
        // Arguments after the JSON are double-quoted with inner quotes and the newline escaped,
        // and the number 3 is passed as the string "3".
        String call = "done({'serialNumber':'1'}, \"say \\\"hi\\\"\\n\", \"3\");";
        // Two identical entries show that the refused call was made again once and not repeated
        // after it succeeded.
        assertEquals(java.util.Arrays.asList(call, call), window.evaluated);

        WriteableVolume volume = new WriteableVolume("/media/Bob's card", "Bob's card", "1", true);
        new JavascriptInvoker(window).invokeCallback("volumes", new WriteableVolumeList(java.util.Arrays.asList(volume)));
        // Index 2 skips the two evals of the first call. A single quote in the path and label is
        // escaped with a backslash inside the single-quoted JSON, and true is sent as the string
        // 'true'.
        assertEquals("volumes({'volumes':[{'drive':'/media/Bob\\'s card','label':'Bob\\'s card','driveLetter':'/',"
                + "'serialNo':'1','hasData':'true'}]});", window.evaluated.get(2));
    }

    @Test
    public void dataIsSplitIntoSlotsOfTheNestedMember() {
        RecordingWindow window = new RecordingWindow();
        StringBuffer data = new StringBuffer();
        // 2 * limit + 5 characters should give two full chunks and a five-character remainder, so
        // three slots.
        for (int i = 0; i < 2 * JavascriptInvoker.DATA_TRANSFER_LIMIT + 5; i++) {
            data.append((char) ('a' + i % 26));
        }
        new JavascriptInvoker(window).setToChunkedSubstrings("download.chunks", data);
        Map<Integer, Object> slots = window.members.get("download").members.get("chunks").slots;
        assertEquals(3, slots.size());
        // Joining slots 0, 1 and 2 in that order must rebuild the data exactly, so chunks keep
        // their order and neither overlap nor drop characters.
        assertEquals(data.toString(), "" + slots.get(0) + slots.get(1) + slots.get(2));
        assertEquals(5, slots.get(2).toString().length());
    }
}
