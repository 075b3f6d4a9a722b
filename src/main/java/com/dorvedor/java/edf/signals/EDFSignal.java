package com.dorvedor.java.edf.signals;

import com.dorvedor.java.edf.datarecord.EDFDataRecord;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.exceptions.EDFParseException;
import com.dorvedor.java.edf.header.EDFHeaderProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * This class supports {@link com.dorvedor.java.edf.datarecord.EDFDataRecord}
 * instance.
 * <p>
 * Informations about an EDF signal... It's important to note we can share an
 * instance of this EDFSignal (all the properties are final).
 * </p>
 * @param <T>
 *            the type of data record extracted by this signal.
 */
public abstract class EDFSignal<T extends EDFDataRecord> {

	/** Contains the signal label. */
	protected final String mLabel;

	/** Contains the type of the signal. */
	protected final String mTransType;

	/** Signal unit. */
	protected final String mPhysicalDim;

	/** Physical range minimum. */
	protected final double mPhysicalMin;

	/** Physical range max. */
	protected final double mPhysicalMax;

	/** Minimum digital value for this signal. */
	protected final double mDigitalMin;

	/** Digital range max. */
	protected final double mDigitalMax;

	/** Filter used for more accuracy. */
	protected final String mPrefiltering;

	/** Number of sample data in one data record. */
	protected final int mNbSampleData;

	/** Reserved place in edf file for specifications of EDF+. */
	protected final String mSecondeReserved;

	/**
	 * The following methods allow to extract a data record from a buffer.
	 * 
	 * @param buffer
	 *            the buffer which contains the content of the dataRecord.
	 * @return a {@link EDFDataRecord} associated of this signal.
	 * @throws EDFParseException
	 *             if the data record can't be parsed.
	 * @throws EDFComplianceException
	 *             if the data record isn't EDF compliant.
	 */
	public abstract T extractDataRecord(byte[] buffer) throws EDFParseException,
			EDFComplianceException;

	/**
	 * General constructor which let us create an {@link EDFSignal} instance
	 * with the polysomnography signal properties.
	 * <p>
	 * The basic properties required are:
	 * <ul>
	 * <li>label that correspond to the equipments which give as this signal</li>
	 * <li>transType that reference the type of a specific signal type for the
	 * polysomnography</li>
	 * <li>physicalDim that correspond to units with we measure the signal on
	 * the real world</li>
	 * <li>physicalMin and physicalMax that correspond of the range with we want
	 * to measure the signal in the real world.</li>
	 * <li>digitalMin and digitalMax that correspond of the range of the values
	 * stored in the file.</li>
	 * <li>preFiltering that correspond to informations about prefitlering used.
	 * </li>
	 * <li>nbSampleData that signify the number of signal measurement in one
	 * data record </li>
	 * <li>secondeReserved for the future extension of the EDF+ standard</li>
	 * </ul>
	 * </p>
	 * <p>
	 * The label can't be null; null string values for the other properties are
	 * replaced by an empty string.
	 * </p>
	 * 
	 * @param label
	 *            {@link #mLabel}, signify the type of this signal.
	 * @param transType
	 *            {@link #mTransType}, the type of this signal.
	 * @param physicalDim
	 *            {@link #mPhysicalDim}, the unity of the measured signal
	 *            (&deg;C, mm ...).
	 * @param physicalMin
	 *            {@link #mPhysicalMin}, corresponds to the realistic dimension
	 *            value which will refer with digitalMin.
	 * @param physicalMax
	 *            {@link #mPhysicalMax}, corresponds to the realistic dimension
	 *            value which will refer with digitalMax.
	 * @param digitalMin
	 *            {@link #mDigitalMin} corresponds to the value given on the
	 *            capture file matches first in comparison with the physicalMin
	 *            value.
	 * @param digitalMax
	 *            {@link #mDigitalMax} corresponds to the value given on the
	 *            capture file matches first in comparison with the physicalMax
	 *            value.
	 * @param preFiltering
	 *            {@link #mPrefiltering}, corresponds to the filtering applied
	 *            to obtain this wanted signal.
	 * @param nbSampleData
	 *            {@link #mNbSampleData}, the number of data composing the
	 *            current signal (number of data composing the block).
	 * @param secondeReserved
	 *            {@link #mSecondeReserved}, reserved for the future of the EDF
	 *            norm
	 */
	public EDFSignal(String label, String transType, String physicalDim,
			double physicalMin, double physicalMax, double digitalMin,
			double digitalMax, String preFiltering, int nbSampleData,
			String secondeReserved) {
		// Only the label is mandatory here. Other null strings become empty, and equals calls
		// equals on these fields.
		if (label == null) {
			throw new NullPointerException("One of the given string values can be null.");
		}

		this.mLabel = label;
		this.mTransType = (transType != null) ? transType : "";
		this.mPhysicalDim = (physicalDim != null) ? physicalDim : "";
		// Bounds and sample count are stored unchecked. Subclasses apply their own range rules
		// after this constructor returns.
		this.mPhysicalMin = physicalMin;
		this.mPhysicalMax = physicalMax;
		this.mDigitalMin = digitalMin;
		this.mDigitalMax = digitalMax;
		this.mPrefiltering = (preFiltering != null) ? preFiltering : "";
		this.mNbSampleData = nbSampleData;
		this.mSecondeReserved = (secondeReserved != null) ? secondeReserved : "";
	}

	/**
	 * Alternative constructor which let us create an {@link EDFSignal} with all
	 * the edf params within a {@link HashMap<EDFProperties, String>}.
	 * <p>
	 * The basic properties required will go throw a map interface in this case.
	 * The map must contain exactly these ten fields:
	 * <ul>
	 * <li>label that correspond to the equipments which give as this signal</li>
	 * <li>transType that reference the type of a specific signal type for the
	 * polysomnography</li>
	 * <li>physicalDim that correspond to units with we measure the signal on
	 * the real world</li>
	 * <li>physicalMin and physicalMax that correspond of the range with we want
	 * to measure the signal in the real world.</li>
	 * <li>digitalMin and digitalMax that correspond of the range of the values
	 * stored in the file.</li>
	 * <li>preFiltering that correspond to informations about preFitlering used.
	 * </li>
	 * <li>nbSampleData that signify the number of signal measurement in one
	 * data record </li>
	 * <li>secondeReserved for the future extension of the EDF+ standard</li>
	 * </ul>
	 * </p>
	 * 
	 * @param mapOfProperties
	 *            all the EDF parameters associated of this signal, they give as
	 *            information about the content of the data record
	 */
	public EDFSignal(HashMap<EDFHeaderProperties, String> mapOfProperties) {
		if (mapOfProperties == null) {
			throw new NullPointerException("The given param is null.");
		}

		// Map keys are unique and the switch below rejects any other key. Together, a size of
		// exactly 10 means all ten signal keys are present.
		if (mapOfProperties.size() != 10) {
			throw new IllegalArgumentException("The given params is composed of "
					+ mapOfProperties.size() + " properties .");
		}

		for (Map.Entry<EDFHeaderProperties, String> prop : mapOfProperties.entrySet()) {
			// A null key makes this switch throw NullPointerException.
			switch (prop.getKey()) {
				case LABEL:
					// Only the label's value must be non-null. Other values may be null at this
					// point.
					if (prop.getValue() == null) {
						throw new IllegalArgumentException("The given label is null.");
					}
					break;
				case TRANS_TYPE:
				case PHYSICAL_DIM:
				case PHYSICAL_MIN:
				case PHYSICAL_MAX:
				case DIGITAL_MIN:
				case DIGITAL_MAX:
				case PREFILTERING:
				case NB_SAMPLE_DATA:
				case SECOND_RESERVED:
					break;
				default:
					throw new IllegalArgumentException("The EDFProperties " + prop
							+ " isn't an EDFSignal's property.");
			}
		}

		// As in the first constructor, null string values other than the label become empty.
		this.mLabel = mapOfProperties.get(EDFHeaderProperties.LABEL);
		this.mTransType = (mapOfProperties.get(EDFHeaderProperties.TRANS_TYPE) != null)
				? mapOfProperties.get(EDFHeaderProperties.TRANS_TYPE) : "";
		this.mPhysicalDim = (mapOfProperties.get(EDFHeaderProperties.PHYSICAL_DIM) != null)
				? mapOfProperties.get(EDFHeaderProperties.PHYSICAL_DIM) : "";
		// A null value makes parseDouble throw NullPointerException, and malformed text makes it
		// throw NumberFormatException. Surrounding whitespace is accepted, so " -32768 " parses to
		// -32768.0.
		this.mPhysicalMin = Double.parseDouble(mapOfProperties
				.get(EDFHeaderProperties.PHYSICAL_MIN));
		this.mPhysicalMax = Double.parseDouble(mapOfProperties
				.get(EDFHeaderProperties.PHYSICAL_MAX));
		this.mDigitalMin = Double.parseDouble(mapOfProperties
				.get(EDFHeaderProperties.DIGITAL_MIN));
		this.mDigitalMax = Double.parseDouble(mapOfProperties
				.get(EDFHeaderProperties.DIGITAL_MAX));
		// Unlike parseDouble, parseInt rejects surrounding whitespace, so "256 " throws
		// NumberFormatException. A null value also throws NumberFormatException here.
		this.mNbSampleData = Integer.parseInt(mapOfProperties
				.get(EDFHeaderProperties.NB_SAMPLE_DATA));
		this.mPrefiltering = (mapOfProperties.get(EDFHeaderProperties.PREFILTERING) != null)
				? mapOfProperties.get(EDFHeaderProperties.PREFILTERING) : "";
		this.mSecondeReserved = (mapOfProperties.get(EDFHeaderProperties.SECOND_RESERVED) != null)
				? mapOfProperties.get(EDFHeaderProperties.SECOND_RESERVED) : "";
	}

	/**
	 * Generate a displayable representation of this class.
	 * 
	 * @return a string representation of this class.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("EDFSignal -----\n");
		builder.append("Label\t\t").append(this.mLabel).append('\n');
		builder.append("TransType\t").append(this.mTransType).append('\n');
		builder.append("PhysDim\t\t").append(this.mPhysicalDim).append('\n');
		builder.append("PhysMin\t\t").append(this.mPhysicalMin).append('\n');
		builder.append("PhysMax\t\t").append(this.mPhysicalMax).append('\n');
		builder.append("Prefiltering\t").append(this.mPrefiltering).append('\n');
		builder.append("NbSampleData\t").append(this.mNbSampleData).append('\n');
		return builder.toString();
	}

	/**
	 * Allow to get the values of the EDF signal properties.
	 * 
	 * @param property
	 *            which have to be recovered.
	 * @return The corresponding value, the right need to be cast.
	 */
	public String getProperty(EDFHeaderProperties property) {
		String result = null;

		// A null property throws NullPointerException from the switch before the default branch is
		// reached.
		switch (property) {
			case LABEL:
				result = this.mLabel;
				break;
			case TRANS_TYPE:
				result = this.mTransType;
				break;
			case PHYSICAL_DIM:
				result = this.mPhysicalDim;
				break;
			case PHYSICAL_MIN:
				result = String.valueOf(this.mPhysicalMin);
				break;
			case PHYSICAL_MAX:
				result = String.valueOf(this.mPhysicalMax);
				break;
			case DIGITAL_MIN:
				// Digital bounds are cut to int: -32768.0 gives "-32768", and any fraction is
				// lost. Physical bounds keep their decimal form, for example "0.0".
				result = String.valueOf((int) this.mDigitalMin);
				break;
			case DIGITAL_MAX:
				result = String.valueOf((int) this.mDigitalMax);
				break;
			case NB_SAMPLE_DATA:
				result = String.valueOf(mNbSampleData);
				break;
			case SECOND_RESERVED:
				result = this.mSecondeReserved;
				break;
			case PREFILTERING:
				result = this.mPrefiltering;
				break;
			default:
				throw new IllegalArgumentException("The EDFProperties " + property
						+ " isn't an EDFSignal's property.");
		}

		return result;
	}

	// ///////////////////////////////////////
	// Getters
	// //////////////////////////////////////

	/**
	 * @return {@link #mLabel}
	 */
	public String getLabel() {
		return this.mLabel;
	}

	/**
	 * @return {@link #mNbSampleData}
	 */
	public int getNbSampleData() {
		return this.mNbSampleData;
	}

	// ///////////////////////////////////////
	// Object overrides.
	// //////////////////////////////////////

	/**
	 * This method test if an edf signal have the same structure than the
	 * instance.
	 * <p>
	 * This method is available only if the object who call the method is deeply
	 * an instance of {@link EDFSignal} and if all it's
	 * {@link com.dorvedor.java.edf.header.EDFHeaderProperties}'s values match
	 * with this {@link EDFSignal}.
	 * </p>
	 * @param obj
	 *            to compare to this instance.
	 * @return true if obj is deeply an instance of {@link EDFSignal} and if all
	 *         {@link com.dorvedor.java.edf.header.EDFHeaderProperties}.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (obj instanceof EDFSignal) {
			EDFSignal<?> signal = (EDFSignal<?>) obj;

			// Classes must match exactly, so an annotation signal and a numeric signal with
			// identical fields are not equal.
			result = this.getClass().equals(signal.getClass());
			result &= this.mLabel.equals(signal.mLabel);
			result &= this.mTransType.equals(signal.mTransType);
			result &= this.mPhysicalDim.equals(signal.mPhysicalDim);
			// Doubles are compared with ==, so 0.0 matches -0.0, and a NaN bound never matches,
			// not even in the same instance.
			result &= this.mPhysicalMin == signal.mPhysicalMin;
			result &= this.mPhysicalMax == signal.mPhysicalMax;
			result &= this.mDigitalMin == signal.mDigitalMin;
			result &= this.mDigitalMax == signal.mDigitalMax;

			result &= this.mPrefiltering.equals(signal.mPrefiltering);
			result &= this.mNbSampleData == signal.mNbSampleData;
			result &= this.mSecondeReserved.equals(signal.mSecondeReserved);
		}

		return result;
	}

	/**
	 * Not designed: fails when assertions are enabled, otherwise returns a
	 * constant.
	 * 
	 * @return always 42
	 */
	@Override
	public int hashCode() {
		assert false : "hashCode not designed";
		// One constant for every instance means equal signals always share a hash code.
		return 42;
	}
}
