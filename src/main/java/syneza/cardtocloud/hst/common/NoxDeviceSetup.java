/*
 * Mutable holder of the six setup values, with Lombok-generated setters, equality and a
 * no-argument constructor. toJson renders them as a single-quoted object whose keys match the
 * member names NoxDeviceUtils reads from the JavaScript setup object.
 */
package syneza.cardtocloud.hst.common;

import syneza.cardtocloud.JsonObject;
import syneza.cardtocloud.JsonUtil;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@EqualsAndHashCode
@Setter
public class NoxDeviceSetup implements JsonObject {

    private String recordingDate;
    private String recordingTime;
    private String batteryType;
    private String thermistor;
    private String oximeterPIN;
    private String languageCode;

    @Override
    public String toJson() {
        // Each field goes through JsonUtil.nullToEmpty and is then placed as-is between single
        // quotes.
        return String.format("{'recordingDate':'%s', 'recordingTime':'%s', 'batteryType':'%s', 'thermistor':'%s', 'oximeterPIN':'%s', 'languageCode':'%s'}",
                JsonUtil.nullToEmpty(recordingDate),
                JsonUtil.nullToEmpty(recordingTime),
                JsonUtil.nullToEmpty(batteryType),
                JsonUtil.nullToEmpty(thermistor),
                JsonUtil.nullToEmpty(oximeterPIN),
                JsonUtil.nullToEmpty(languageCode)
        );
    }
}
