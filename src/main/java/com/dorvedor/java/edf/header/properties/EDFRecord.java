package com.dorvedor.java.edf.header.properties;

import com.dorvedor.java.edf.IEDFValue;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.header.EDFHeaderProperties;

import java.util.Date;

/**
 * The local recording identifier in EDF+ files starts with the string "Startdate"
 * and then the rest of the recording identification.<br>
 * &lt;Startdate&gt; &lt;DD-MMM-YYYY&gt; &lt;EEG or PSG&gt; &lt;investigator&gt; &lt;equipment&gt;
 * <br>
 * A value which does not follow this form is kept as a plain EDF recording identification,
 * truncated to the {@link EDFHeaderProperties#RECORD_ID} size.
 * 
 */
public class EDFRecord implements IEDFValue {

	/**
	 * startdate of the record
	 */
	public static final String ID_PREFIX = "Startdate";

	/**
	 * If no incoming value is given, this is used as default.
	 */
	public static final String DEFAULT_EEG_OR_PSG = "4242";

	/**
	 * If no incoming value is gien, this is used as default.
	 */
	public static final String DEFAULT_INVESTIGATOR = "Northwind";

	/**
	 * If no incoming value is gien, this is used as default.
	 */
	public static final String DEFAULT_EQUIPMENT = "Android";

	/**
	 * The edf value.
	 */
	private final String mEDFValue;

	/**
	 * The start date of the record
	 */
	private final Date mStartDate;

	/**
	 * The EEG or PSG.
	 */
	private final String mEEGorPSG;

	/**
	 * The given investigator.
	 */
	private final String mInvestigator;

	/**
	 * The given equipment
	 */
	private final String mEquipment;

	/**
	 * true if this is a EDF+ record
	 */
	private final boolean mIsEDFPlus;

	/*=============================================================================================*/

	/**
	 * Parse the given information to create the object.<br>
	 * If the given value isn't a EDF+ then the fallowing values will be used :
	 * <ul>
	 * <li>: {@link #DEFAULT_INVESTIGATOR}</li>
	 * <li>: {@link #DEFAULT_EEG_OR_PSG}</li>
	 * <li>: {@link #DEFAULT_EQUIPMENT}</li>
	 * </ul>
	 * @param recordValue - the given EDF information
	 * @throws IllegalArgumentException if the given value is null
	 */
	public EDFRecord(String recordValue) {
		if (recordValue == null) {
			throw new IllegalArgumentException("The given parameter is null");
		}

		final String[] parts = recordValue.split(" ");
		Date startDate = null;
		String edfValue = recordValue;

		// EDF+ needs exactly five space-separated parts, the first matching "Startdate" in any
		// case, and the whole text within the RECORD_ID size.
		boolean edfPlus = (parts.length == 5) && (ID_PREFIX.compareToIgnoreCase(parts[0]) == 0)
				&& (recordValue.length() <= EDFHeaderProperties.RECORD_ID.getByteSize());

		// Runs even when the checks above failed. Catching Exception also covers a value with a
		// single part, such as the empty string, where parts[1] does not exist. Any failure makes
		// the value plain EDF.
		try {
			startDate = EDFDate.EDF_PLUS_FULL_DATE_FORMAT.parse(parts[1]);
		} catch (Exception e) {
			edfPlus = false;
		}

		if (edfPlus) {
			this.mEEGorPSG = parts[2];
			this.mInvestigator = parts[3];
			this.mEquipment = parts[4];
		} else {
			// A plain value gets default fields and the construction time as its start date.
			startDate = new Date();
			this.mEEGorPSG = DEFAULT_EEG_OR_PSG;
			this.mInvestigator = DEFAULT_INVESTIGATOR;
			this.mEquipment = DEFAULT_EQUIPMENT;

			// Only plain values are cut to the RECORD_ID size. EDF+ values already passed the
			// length test. Text at or under the limit is kept whole.
			int resize = Math.min(EDFHeaderProperties.RECORD_ID.getByteSize(), edfValue.length());
			edfValue = edfValue.substring(0, resize);
		}

		this.mStartDate = startDate;
		this.mEDFValue = edfValue;
		this.mIsEDFPlus = edfPlus;
	}

	/**
	 * Build the EDF+ record information from the given parameters.
	 * @param startDateOfRecording - the start date of the record, if null is given then the current date is used.
	 * @param patientCode - the EEG or PSG code, if null is given then the {@link #DEFAULT_EEG_OR_PSG} is used
	 * @param investigator - the investigator name, if null is given then the
	 *            {@link #DEFAULT_INVESTIGATOR} is used
	 * @param equipment - the equipment code, if null is given then the {@link #DEFAULT_EQUIPMENT} is used
	 */
	public EDFRecord(Date startDateOfRecording, String patientCode, String investigator, String equipment) {
		this.mStartDate = startDateOfRecording != null ? startDateOfRecording : new Date();
		this.mEEGorPSG = patientCode != null ? patientCode : DEFAULT_EEG_OR_PSG;
		this.mInvestigator = investigator != null ? investigator : DEFAULT_INVESTIGATOR;
		this.mEquipment = equipment != null ? equipment : DEFAULT_EQUIPMENT;

		// Must run after the four fields are set, since computeEDFValue reads them.
		this.mEDFValue = computeEDFValue();

		// An overlong built value is kept whole and only marked as not EDF+. checkEDFCompliant
		// then throws for it.
		this.mIsEDFPlus = (this.mEDFValue.length() <= EDFHeaderProperties.RECORD_ID.getByteSize());
	}

	/*=============================================================================================*/
	/* IEDFValue                                                                                   */
	/*=============================================================================================*/

	@Override
	public void checkEDFCompliant() throws EDFComplianceException {
		if (mEDFValue.length() > size()) {
			throw new EDFComplianceException("The given value is greater than the requiered size.");
		}
	}

	@Override
	public int size() {
		return EDFHeaderProperties.RECORD_ID.getByteSize();
	}

	@Override
	public byte[] getEDFContent() {
		return this.mEDFValue.getBytes();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("Start date:\t" + EDFDate.EDF_PLUS_FULL_DATE_FORMAT.format(mStartDate) + "\n");
		builder.append("EEG or PSG:\t" + mEEGorPSG + "\n");
		builder.append("Investigator:\t" + mInvestigator + "\n");
		builder.append("Equipment :\t" + mEquipment);

		return builder.toString();
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = o instanceof EDFRecord;
		if (equal) {
			EDFRecord other = (EDFRecord) o;

			equal &= this.getClass().equals(other.getClass());
			// Equality is the exact, case-sensitive EDF text, not the parsed fields.
			equal &= (this.mEDFValue.equals(other.mEDFValue));
		}
		return equal;
	}

	@Override
	public int hashCode() {
		assert false : "hashCode not designed";
		return 42;
	}

	/*=============================================================================================*/

	private String computeEDFValue() {
		StringBuilder builder = new StringBuilder();

		builder.append(ID_PREFIX);
		builder.append(" ");
		// Gives text such as "Startdate 05-MAR-2024 PSG X Y". An argument containing a space adds
		// parts, so parsing this text back would not be read as EDF+.
		builder.append(EDFDate.EDF_PLUS_FULL_DATE_FORMAT.format(mStartDate).toUpperCase());
		builder.append(" ");
		builder.append(this.mEEGorPSG);
		builder.append(" ");
		builder.append(this.mInvestigator);
		builder.append(" ");
		builder.append(this.mEquipment);

		return builder.toString();
	}

	/*=============================================================================================*/

	public Date getStartDate() {
		return mStartDate;
	}

	public String getEEGorPSG() {
		return mEEGorPSG;
	}

	public String getInvestigator() {
		return mInvestigator;
	}

	public String getEquipment() {
		return mEquipment;
	}

	public String getEDFValue() {
		return mEDFValue;
	}

	public boolean isEDFPlus() {
		return mIsEDFPlus;
	}
}
