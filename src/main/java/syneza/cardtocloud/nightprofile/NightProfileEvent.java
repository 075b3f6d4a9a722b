/*
 * Represents one respiratory event taken from an EDF+ annotation and serializes it as a compact
 * JSON array of noon offset, duration and canonical name. The nested Type enum maps annotation
 * text to a fixed set of event kinds, ignoring letter case, and rejects any other text at
 * construction time.
 */
package syneza.cardtocloud.nightprofile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONString;

/**
 * Equality covers all four fields, including the start Calendar, so identical annotations from
 * files with different start dates stay distinct.
 */
@EqualsAndHashCode
public class NightProfileEvent implements JSONString {
    @Getter
    private final Type eventType;
    @Getter
    private final int eventDurationSeconds;
    @Getter
    private final int eventNoonOffsetSeconds;
    @Getter
    private final Calendar edfStartDate;

    public NightProfileEvent(Calendar edfStartDate, String eventName, int eventDurationSeconds, int eventNoonOffsetSeconds) {
        this.edfStartDate = edfStartDate;
        this.eventType = Type.fromString(eventName);
        this.eventDurationSeconds = eventDurationSeconds;
        this.eventNoonOffsetSeconds = eventNoonOffsetSeconds;
    }

    @Override
    public String toJSONString() {
        List<Object> result = new ArrayList<Object>();
        // The order is fixed as offset, duration, name, e.g. [39720,30,"Hypopnea"].
        result.add(eventNoonOffsetSeconds);
        result.add(eventDurationSeconds);
        result.add(eventType.eventName);
        return new JSONArray(result).toString();
    }

    public static enum Type {
        HYPOPNEA("Hypopnea"),
        CENTRAL_APNEA("Central apnea"),
        OBSTRUCTIVE_APNEA("Obstructive apnea"),
        APNEA("Apnea"),
        AROUSAL("Arousal"),
        SPO2_DESATURATION("SpO2 Desaturation");

        @Getter
        private final String eventName;
        private static final Map<String, Type> ALL_EVENT_NAMES = new HashMap<String, Type>();
        static {
            for (Type t : values()) {
                // Keys are lowercased so that fromString matches "HYPOPNEA" and "hypopnea" alike.
                ALL_EVENT_NAMES.put(t.eventName.toLowerCase(), t);
            }
        }

        Type(String eventName)  {
            this.eventName = eventName;
        }

        private static Type fromString(String eventName) {
            // A null name throws NullPointerException from toLowerCase before this check runs.
            if (!ALL_EVENT_NAMES.containsKey(eventName.toLowerCase())) {
                throw new IllegalArgumentException(String.format("Specified eventName '%s' is not valid", eventName));
            }
            return ALL_EVENT_NAMES.get(eventName.toLowerCase());
        }
    }
}
