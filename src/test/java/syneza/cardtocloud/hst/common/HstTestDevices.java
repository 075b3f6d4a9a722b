package syneza.cardtocloud.hst.common;

import syneza.cardtocloud.TestCards;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HST devices for the tests: Nox volumes in a folder that NoxDeviceUtils' own locator seam points
 * at, and a test double of the Windows-only HID library.
 */
public final class HstTestDevices {

    private HstTestDevices() {
    }

    public static void useVolumeRoot(File volumeRoot) {
        NoxDeviceUtils.cardVolumeLocator = TestCards.locatorFor(volumeRoot);
    }

    public static File noxVolume(File dir, String serialNumber) throws IOException {
        TestCards.write(dir, "DEVICE.INI", TestCards.ascii("[DeviceInfo]\nType=T3\nSerialNumber=" + serialNumber + "\n"));
        return dir;
    }

    /**
     * The HID device: its nodes answer "G S #NODE" and "P S #NODE value" as the device would;
     * every command sent is recorded in order.
     */
    public static class FakeCedarHIDAPI extends CedarHIDAPI {
        public final Map<String, String> nodes = Collections.synchronizedMap(new HashMap<String, String>());
        public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

        public FakeCedarHIDAPI(String serialNumber, String productName, String mid, String vid) {
            nodes.put("SRN", serialNumber);
            nodes.put("PNA", productName);
            nodes.put("PCD", "1234");
            nodes.put("SID", "SW1");
            nodes.put("MID", mid);
            nodes.put("VID", vid);
            nodes.put("GSI", "1");
            nodes.put("GST", "F0");
            nodes.put("SDI", "0");
        }

        /** Makes CedarHIDAPI.getInstance() return this device's library; null restores the real one. */
        public static void install(CedarHIDAPI api) throws Exception {
            Field instance = CedarHIDAPI.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, api);
        }

        @Override
        public HSTCedarDevice getDevice() throws syneza.cardtocloud.CardException {
            return new HSTCedarDevice(this, 1);
        }

        @Override
        public String processCommand(int handle, String command) {
            commands.add(command);
            String[] words = command.substring(5).split(" ", 2);
            if (command.startsWith("P S #")) {
                nodes.put(words[0], words[1]);
                return words[1];
            }
            return nodes.get(words[0]);
        }

        @Override
        public void sendASCIIFile(int handle, String packetName, String payload) {
            commands.add("ASCII " + packetName);
        }

        @Override
        public void closeDevice(int handle) {
        }

        @Override
        public char getDeviceDriveLetter(int handle) {
            return 'Z';
        }
    }
}
