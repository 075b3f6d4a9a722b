/*
 * Maps the numeric SDI node value to a status, with UNKNOWN (-1) as the fallback. fromValue looks
 * values up in the map built by the static block: 2 gives COMPLETED, while 9 or null gives
 * UNKNOWN.
 */
package syneza.cardtocloud.hst.common;

import java.util.HashMap;

public enum HSTDeviceInitializationStatus {
    UNKNOWN(-1),
    NO_ACTION(0),
    EXECUTION(1),
    COMPLETED(2),
    FAILED(3),
    IN_PROGRESS(4);

    private final int value;
    private static final HashMap<Integer, HSTDeviceInitializationStatus> INT_TO_STATUS_MAP = new HashMap<Integer, HSTDeviceInitializationStatus>();
    static {
        for (HSTDeviceInitializationStatus type : HSTDeviceInitializationStatus.values()) {
            INT_TO_STATUS_MAP.put(type.value, type);
        }
    }

    private HSTDeviceInitializationStatus(int value) {
        this.value = value;
    }

    public static HSTDeviceInitializationStatus fromValue(Integer value) {
        HSTDeviceInitializationStatus mappedEnum = INT_TO_STATUS_MAP.get(value);
        if(mappedEnum != null) {
            return mappedEnum;
        }

        return UNKNOWN;
    }
}
