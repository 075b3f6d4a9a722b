package com.dorvedor.java.edf.header.properties;

import com.dorvedor.java.edf.EDFType;
import com.dorvedor.java.edf.IEDFValue;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.header.EDFHeaderProperties;

/**
 * This value is the first part of the reserved field and allow to distinguish EDF and EDF+
 * specification. This object is immutable.<br>
 * 
 * <b>Use</b> :<br>
 * <b><code>	EDFFirstReserved edfFirstReserved;<br>
 *	edfFirstReserved = new EDFFirstReserved(EDFFirstReserved.DEFAULT_VALUE);<br>
 *	...<br>
 *	String edfValue = edfFirstReserved.getValue();</code></b>
 *
 */
public class EDFFirstReserved implements IEDFValue {

	/**
	 * The default value is EDF
	 */
	public static final EDFType DEFAULT_TYPE = EDFType.EDF;

	/**
	 * The default value is {@link #DEFAULT_TYPE}
	 */
	public static final String DEFAULT_VALUE = DEFAULT_TYPE.name();

	/**
	 * The incoming value
	 */
	protected final String mEDFValue;

	/**
	 * The EDF specification incoming type
	 */
	protected final EDFType mEDFType;

	/*=============================================================================================*/

	/**
	 * Build a first reserved object from the given value. If the value is null, the default value
	 * {@link #DEFAULT_VALUE} is set.<br>
	 * The following checks are applied :
	 * <ul>
	 * <li>the incoming value length is {@link EDFHeaderProperties#FIRST_RESERVED} complient.</li>
	 * </ul>
	 * @param firstReservedValue - the given value
	 * @throws EDFComplianceException if the check fail.
	 */
	public EDFFirstReserved(String firstReservedValue) throws EDFComplianceException {
		EDFType type = null;
		String edfValue = firstReservedValue;

		if (firstReservedValue != null) {
			// Every type is tried and the last one whose isValide accepts the value wins, so the
			// order of EDFType.values() decides when several accept it.
			for (EDFType edf : EDFType.values()) {
				if (edf.isValide(firstReservedValue)) {
					type = edf;
				}
			}
		} else {
			// A null value becomes the default name. A non-null value that no type accepts is kept
			// as given while the type falls back to the default.
			edfValue = DEFAULT_VALUE;
		}

		if (type == null) {
			type = DEFAULT_TYPE;
		}

		mEDFType = type;
		mEDFValue = edfValue;

		// Runs after both fields are set because the check reads mEDFValue. An overlong value
		// makes the constructor throw.
		checkEDFCompliant();
	}

	/*=============================================================================================*/
	/* Override                                                                                    */
	/*=============================================================================================*/

	@Override
	public void checkEDFCompliant() throws EDFComplianceException {
		// Only a value longer than the FIRST_RESERVED size fails. Shorter values pass unchanged,
		// with no padding added here.
		if (mEDFValue.length() > size()) {
			throw new EDFComplianceException("The given value is greater than the requiered size.");
		}
	}

	@Override
	public int size() {
		return EDFHeaderProperties.FIRST_RESERVED.getByteSize();
	}

	/**
	 * Compare with {@link EDFFirstReserved#getValue()}
	 */
	@Override
	public boolean equals(Object o) {
		boolean equal = o instanceof EDFFirstReserved;
		if (equal) {
			EDFFirstReserved other = (EDFFirstReserved) o;

			equal &= this.getClass().equals(other.getClass());
			// Case-insensitive, so "edf" and "EDF" are equal.
			equal &= (this.mEDFValue.compareToIgnoreCase(other.mEDFValue) == 0);
		}
		return equal;
	}

	@Override
	public int hashCode() {
		assert false : "hashCode not designed";
		return 42;
	}

	@Override
	public byte[] getEDFContent() {
		return mEDFValue.getBytes();
	}

	/*=============================================================================================*/

	/**
	 * @return the edf value of the incoming value
	 */
	public String getValue() {
		return mEDFValue;
	}

	/**
	 * @return the edf type for the given value
	 */
	public EDFType getEDFType() {
		return mEDFType;
	}

	/**
	 * @return true if the set specification is not the plain EDF type.
	 */
	public boolean isEDFPlus() {
		// Any type other than EDF counts as EDF+.
		return (mEDFType != EDFType.EDF);
	}
}
