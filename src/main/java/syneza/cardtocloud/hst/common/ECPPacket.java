/*
 * Holds one packet as a description string and a body, and derives its Type from the description
 * by looking up each Type's one-letter code in reverse. A description that matches no code, null
 * included, maps to ERROR, so getType never returns null.
 */
package syneza.cardtocloud.hst.common;

import java.util.HashMap;

public class ECPPacket {
    public static final int ECP_MAX_PAYLOAD_LENGTH = 502;

    public enum Type {
        COMMAND("Q"),
        BINARY_FILE("F"),
        ASCII_FILE("f"),
        RESPONSE("R"),
        OK("O"),
        ERROR("E");

        private final String value;

        Type(String v) {
            this.value = v;
        }

        public String toString() {
            return value;
        }

        /**
         * Looks the code up in STRING_TO_TYPE_MAP and is case-sensitive: "F" gives BINARY_FILE,
         * "f" gives ASCII_FILE, and "X" falls back to ERROR.
         */
        public static Type fromString(String packetType) {
            Type mappedEnum = STRING_TO_TYPE_MAP.get(packetType);
            if (mappedEnum != null) {
                return mappedEnum;
            }
            return ERROR;
        }
    }

    /**
     * The static block below fills this map from each Type's value, so every constant's code is a
     * key.
     */
    private static final HashMap<String, Type> STRING_TO_TYPE_MAP = new HashMap<String, Type>();

    static {
        for (Type type : Type.values()) {
            STRING_TO_TYPE_MAP.put(type.value, type);
        }
    }

    private final String desc;
    private final String body;
    private final Type type;

    public ECPPacket(String d, String b) {
        desc = d;
        body = b;
        type = Type.fromString(d);
    }

    public String getDescription() {
        return desc;
    }

    public Type getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    /**
     * Joins description and body with a slash, so "R" and "OK" give "R/OK".
     */
    public String toString() {
        return desc + "/" + body;
    }

}
