package com.dorvedor.java.edf.header.properties;

import com.dorvedor.java.edf.IEDFValue;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.header.EDFHeaderProperties;

import java.text.ParseException;
import java.util.Date;

/**
 * This class is the representation of the EDF header patient tagging.<br>
 * <code><b>
 * [localpatientident] = [patientcode] [sex] [birthdate] [patientname]<br>
 * <ul>
 * <li> [patientcode] the hospital code of the patient.</li>
 * <li> [sex] F (Female) or M (Male).</li>
 * <li> [birthdate] in the format dd-MMM-yyyy.</li>
 * <li> [patientname] the name of the patient.</li>
 * </ul>
 * </b></code><br><br>
 * 
 * EDF+ and EDF specification are managed here. You can get the edf value with {@link #getEDFValue()}.<br>
 * <b><code>	EDFPatient epdfPatient;<br>
 *	....<br>
 * 	String patienInfomation = epdfPatient.getEDFValue();</code></b>
 * 
 */
public class EDFPatient implements IEDFValue {

	/**
	 * Unknown
	 */
	public static final String DEFAULT_NAME = "Unknown";

	/**
	 * Northwind
	 */
	public static final String DEFAULT_HOSPITAL_CODE = "Northwind";

	/**
	 * M
	 */
	public static final String DEFAULT_MALE_SIGLE = "M";

	/**
	 * F
	 */
	public static final String DEFAULT_FEMALE_SIGLE = "F";

	/**
	 * The edf value
	 */
	protected final String mEDFValue;

	/**
	 * true if the incoming value is EDF+
	 */
	protected final boolean mIsEDFPlusFormat;

	/**
	 * The given hospital code
	 */
	protected final String mHospitalCode;

	/**
	 * true if this is a women, false for male
	 */
	protected final boolean mIsWomen;

	/**
	 * The birth date of this patient
	 */
	protected final Date mBirthDate;

	/**
	 * the patient name
	 */
	protected final String mName;

	/*=============================================================================================*/

	/**
	 * Parse the given EDF value and build the {@link EDFPatient} object. If the value is not an
	 * EDF+ patient value, the default values are used.
	 * @param patientValue - the given value
	 * @throws NullPointerException if the given value is null
	 * @throws IllegalArgumentException if the given value is too long to be build on an EDF patient
	 * information field.
	 */
	public EDFPatient(String patientValue) {
		if (patientValue == null) {
			throw new NullPointerException("The given parameter is null");
		} else if (patientValue.length() > EDFHeaderProperties.PATIENT_ID.getByteSize()) {
			throw new IllegalArgumentException("The given value is to long to be a edf patient value");
		}

		mEDFValue = patientValue;

		// Splitting on single spaces means a name containing a space, or two spaces in a row,
		// gives other than four parts, so the value is treated as plain EDF. Trailing spaces are
		// dropped by split and do not add parts.
		String[] parts = patientValue.split(" ");
		Date birthDate = null;
		// EDF+ needs exactly four parts with F or M, in either case, as the second.
		boolean edfPlus = (parts.length == 4)
				&& ((parts[1].compareToIgnoreCase(DEFAULT_FEMALE_SIGLE) == 0) || (parts[1].compareToIgnoreCase(DEFAULT_MALE_SIGLE) == 0));

		if (edfPlus) {
			try {
				// The month name is read in English. A date that fails to parse turns the value
				// back to plain EDF.
				birthDate = EDFDate.EDF_PLUS_FULL_DATE_FORMAT.parse(parts[2]);
			} catch (ParseException e) {
				edfPlus = false;
			}
		}

		if (edfPlus) {
			mHospitalCode = parts[0];
			mIsWomen = (parts[1].compareToIgnoreCase(DEFAULT_FEMALE_SIGLE) == 0);
			mName = parts[3];
		} else {
			// For a plain EDF value every parsed field takes its default and the birth date is the
			// construction time. mEDFValue still keeps the original text.
			birthDate = new Date();
			mName = EDFPatient.DEFAULT_NAME;
			mHospitalCode = EDFPatient.DEFAULT_HOSPITAL_CODE;
			mIsWomen = false;
		}

		mBirthDate = birthDate;
		mIsEDFPlusFormat = edfPlus;
	}

	/**
	 * Use this constructor to generate a EDF patient information
	 * @param patientName - the name of the patient is the null is given then {@link #DEFAULT_NAME} is used.
	 * @param hospitalCode - the hospital code of the patient, if null is given then
	 *            {@link #DEFAULT_HOSPITAL_CODE} is used.
	 * @param patientBirthdate - the birthdate of the patient, if null is given then
	 *            the current date is used.
	 * @param patientIsWomen - true if the patient is a women
	 */
	public EDFPatient(String patientName, String hospitalCode, Date patientBirthdate, boolean patientIsWomen) {
		mName = patientName != null ? patientName : DEFAULT_NAME;
		mHospitalCode = hospitalCode != null ? hospitalCode : DEFAULT_HOSPITAL_CODE;
		mBirthDate = patientBirthdate != null ? patientBirthdate : new Date();
		mIsWomen = patientIsWomen;

		// Must run after the four fields above are set, since computeEDFValue reads them.
		mEDFValue = computeEDFValue();
		// Always EDF+, because the text is built in the EDF+ layout.
		mIsEDFPlusFormat = true;

		// The fields are already assigned when this throws. Null arguments never reach here,
		// because they were replaced by defaults.
		if (mEDFValue.length() > EDFHeaderProperties.PATIENT_ID.getByteSize()) {
			throw new IllegalArgumentException("The computed EDF value is to long to be a EDF patient value.");
		}
	}

	/*=============================================================================================*/

	public String computeEDFValue() {
		StringBuilder builder = new StringBuilder();

		builder.append(mHospitalCode);
		builder.append(" ");
		builder.append(mIsWomen ? DEFAULT_FEMALE_SIGLE : DEFAULT_MALE_SIGLE);
		builder.append(" ");
		// Gives text such as "H1 F 05-MAR-1980 X". A code or name containing a space adds parts,
		// so parsing this text back would not be read as EDF+.
		builder.append(EDFDate.EDF_PLUS_FULL_DATE_FORMAT.format(mBirthDate).toUpperCase());
		builder.append(" ");
		builder.append(mName);

		return builder.toString();
	}

	/*=============================================================================================*/

	@Override
	public void checkEDFCompliant() throws EDFComplianceException {
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("Hospital code:\t" + mHospitalCode + "\n");
		builder.append("Sex:\t" + (mIsWomen ? DEFAULT_FEMALE_SIGLE : DEFAULT_MALE_SIGLE) + "\n");
		builder.append("Birthday:\t" + EDFDate.EDF_PLUS_FULL_DATE_FORMAT.format(mBirthDate) + "\n");
		builder.append("Name :\t" + mName);

		return builder.toString();
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = o instanceof EDFPatient;
		if (equal) {
			EDFPatient other = (EDFPatient) o;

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

	/**
	 * @return true if the incoming value is EDF+
	 */
	public boolean isEDFPlus() {
		return mIsEDFPlusFormat;
	}

	public String getHospitalCode() {
		return mHospitalCode;
	}

	public boolean isWomen() {
		return mIsWomen;
	}

	public Date getBirthDate() {
		return mBirthDate;
	}

	public String getName() {
		return mName;
	}

	/**
	 * @return the edf value for this patient
	 */
	public String getEDFValue() {
		return mEDFValue;
	}

	@Override
	public byte[] getEDFContent() {
		return mEDFValue.getBytes();
	}

}
