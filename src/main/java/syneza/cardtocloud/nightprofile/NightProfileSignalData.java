/*
 * Holds one file's downsampled signal block. It serialises to JSON with StartTime before Values,
 * because the LinkedHashMap keeps insertion order. The start date and the raw values are carried
 * along but left out of the JSON.
 */
package syneza.cardtocloud.nightprofile;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.json.JSONObject;
import org.json.JSONString;

@AllArgsConstructor
@Getter
public class NightProfileSignalData implements JSONString {

    private final Calendar edfStartDate;
    private final long noonOffsetMinutes;
    private final float[] values;
    private final float[] unDownsampledValues;

    @Override
    public String toJSONString() {
        Map<String, Object> orderedMap = new LinkedHashMap<>();
        orderedMap.put("StartTime", noonOffsetMinutes);
        orderedMap.put("Values", values);
        return new JSONObject(orderedMap).toString();
    }

}
