/*
 * Carries an encoded settings string and its CRC string, and writes both into one single-quoted
 * object literal.
 */
package syneza.cardtocloud;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class FlowGenCardSettings implements JsonObject
{
	private String encodedSettingsData;
	private String encodedSettingsDataCrc;


	@Override
	public String toJson()
	{
		// A null field prints as empty quotes, e.g. a null CRC gives 'encodedSettingsDataCrc':''.
		return String.format("{'encodedSettingsData':'%s', 'encodedSettingsDataCrc':'%s'}",
				JsonUtil.nullToEmpty(encodedSettingsData),
				JsonUtil.nullToEmpty(encodedSettingsDataCrc));
	}
}
