/*
 * Holds one card volume and renders it as a single-quoted JSON-style object for the browser page.
 */
package syneza.cardtocloud.cardsettings;

import syneza.cardtocloud.JsonObject;

import lombok.Getter;

@Getter
public class WriteableVolume implements JsonObject {
	private final String driveLetter;
	private final String drive;
	private final String label;
	private String serialNo = "";
	private boolean hasData;
	
	public WriteableVolume(String drive, String label, String serial, boolean hasData){
		// First character of the drive path, so E:\ gives E.
		this.driveLetter=drive.substring(0, 1);
		this.drive=drive;
		this.label=label;
		this.serialNo=serial;
		this.hasData=hasData;
	}

	@Override
	public String toJson() {
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled again; a null label prints as null.
		return String.format(
				"{'drive':'%s','label':'%s','driveLetter':'%s','serialNo':'%s','hasData':'%s'}",
				drive.replace("\\", "\\\\").replace("'", "\\'"), String.valueOf(label).replace("\\", "\\\\").replace("'", "\\'"),
				driveLetter,serialNo,String.valueOf(hasData));
	}
}
