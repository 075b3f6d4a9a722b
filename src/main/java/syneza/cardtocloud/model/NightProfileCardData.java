/*
 * Night profile result returned by the card service: the profile data string, the number of
 * sessions with a bad CRC, and the serial number, with Lombok accessors.
 */
package syneza.cardtocloud.model;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties({ "nightProfileData", "numNightProfileSessionsWithBadCrc", "serialNumber" }) }))
public class NightProfileCardData {
    private String nightProfileData;
    private int numNightProfileSessionsWithBadCrc;
    private String serialNumber;
}
