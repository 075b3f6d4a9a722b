/*
 * Checks request input for the HST resource before any applet is called, and throws
 * IllegalArgumentException with a message at the first bad value. The string checks reject only
 * null or empty values. The nox setup check runs in order: required keys, thermistor type, battery
 * type, then date parsing.
 */
package syneza.diagnostics.jaxrs;

import com.google.common.base.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

public class HstInputValidator {
	private static final String NOX_FORM_DATE_TIME_FORMAT = "MM/dd/yyyy hh:mm a";
	
	public void validateSerialNumAndProductName(String serialNumber, String productName) {

		// serialNumber is not validated; it may be null or empty
		
		validateStringParam("productName", productName);
	}
	
	public void validateDataFileName(String dataFileName) {
		validateStringParam("dataFileName", dataFileName);
	}
	
	public void validateSequenceNumber(Integer sequenceNumber) {
		if (sequenceNumber == null) {
			throw new IllegalArgumentException("Please pass value into parameter sequenceNumber");
		}
	}
	
	private void validateStringParam(String name, String value) {
		if (Strings.isNullOrEmpty(value)) {
			throw new IllegalArgumentException("Please provide correct " + name);
		}
	}
	
	public void validateNoxSetup(Map<String, Object> noxMap) {
		/*
		 * thermistor should be boolean and contain a value.
		 * recordingDate and recordingTime together should form a date like "12/01/2015 07:30 PM"
		 */
		if (noxMap == null) {
			throw new IllegalArgumentException("Incorrect nox set up json");
		}
		// A value counts as empty when it is missing or null, or when its toString is blank after
		// trimming. So a thermistor of " " fails here rather than at the Boolean check.
		if (isEmptyValue("recordingDate", noxMap) || isEmptyValue("recordingTime", noxMap) || isEmptyValue("languageCode", noxMap)
				|| isEmptyValue("thermistor", noxMap) || isEmptyValue("oximeterPIN", noxMap)) {
			throw new IllegalArgumentException("Incorrect nox set up json");
		}
		if (!(noxMap.get("thermistor") instanceof Boolean)) {
			throw new IllegalArgumentException("Incorrect nox value for json thermistor");
		}
		// if batteryType has a value, then the value should be rechargeable
		if (noxMap.get("batteryType") != null && !noxMap.get("batteryType").equals("") && !noxMap.get("batteryType").equals("rechargeable")) {
			throw new IllegalArgumentException("Incorrect nox value for json batteryType");
		}
		
		// A new formatter is made on each call. For example, "12/01/2015" with "07:30 PM" parses,
		// while "2015-12-01" fails at the first "-".
		SimpleDateFormat format = new SimpleDateFormat(NOX_FORM_DATE_TIME_FORMAT);
		try {
			format.parse(noxMap.get("recordingDate").toString() + " " +  noxMap.get("recordingTime").toString());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Incorrect nox value for json dateFormat");
		}
	
	}
	
	private boolean isEmptyValue(String key, Map<String, Object> objectMap) {
		return (objectMap.get(key) == null || objectMap.get(key).toString().trim().isEmpty());
	}
}
