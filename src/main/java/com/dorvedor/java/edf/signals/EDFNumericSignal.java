package com.dorvedor.java.edf.signals;

import com.dorvedor.java.edf.datarecord.EDFNumericalDataRecord;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.header.EDFHeaderProperties;

import java.util.HashMap;

/**
 * EDFSignal with numerical values.
 */
public class EDFNumericSignal extends EDFSignal<EDFNumericalDataRecord> {

	/** Default digital min value. */
	public static final int DEFAULT_DIM_MIN = -32768;
	/** Default digital max value. */
	public static final int DEFAULT_DIM_MAX = 32767;
	/** Default physical min value. */
	public static final int DEFAULT_PHYS_MIN = -32768;
	/** Default physical max value. */
	public static final int DEFAULT_PHYS_MAX = 32767;

	/**
	 * Main constructor which let us create a {@link EDFNumericSignal} instance
	 * with a part of the polysomnography signal properties.
	 * <p>
	 * The basic properties required are:
	 * <ul>
	 * <li>label that correspond to the equipments which give as this signal</li>
	 * <li>transType that reference the type of a specific signal type for the
	 * polysomnography</li>
	 * <li>preFiltering, currently not used: the prefiltering is always set to
	 * an empty string.</li>
	 * <li>nbSampleData that signify the number of signal measurement in one
	 * data record </li>
	 * </ul>
	 * </p>
	 * <p>
	 * The new instance expect the physical dimension to be an empty string, the
	 * physical minimum value to "-32768" and physical maximum value to "32767",
	 * the digital minimum value to "-32768" and digital maximum value to
	 * "32767", the prefiltering value to an empty string and the second
	 * reserved to an empty string.
	 * </p>
	 * 
	 * @param label
	 *            {@link #mLabel}, signify the type of this signal.
	 * @param transType
	 *            {@link #mTransType}, the type of this signal.
	 * @param preFiltering
	 *            ignored.
	 * @param nbSampleData
	 *            {@link #mNbSampleData}, the number of data composing the
	 *            current signal (number of data composing the block).
	 */
	public EDFNumericSignal(String label, String transType, String preFiltering,
			int nbSampleData) {
		// preFiltering is dropped: null is passed and becomes an empty string in the base
		// constructor. Chaining to the ten-argument constructor keeps the digital-range check,
		// which the defaults pass.
		this(label, transType, null, DEFAULT_PHYS_MIN, DEFAULT_PHYS_MAX, DEFAULT_DIM_MIN,
				DEFAULT_DIM_MAX, null, nbSampleData, null);
	}

	/**
	 * Main constructor which let us create a {@link EDFNumericSignal} instance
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
	 * The digital min and max must differ, otherwise the gain would be
	 * infinite.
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
	public EDFNumericSignal(String label, String transType, String physicalDim,
			double physicalMin, double physicalMax, double digitalMin,
			double digitalMax, String preFiltering, int nbSampleData,
			String secondeReserved) {
		// Null strings become empty in the base constructor. The physical bounds are not checked,
		// so equal or reversed physical bounds are accepted; reversed bounds give an inverted
		// mapping.
		super(label, transType, physicalDim, physicalMin, physicalMax, digitalMin,
				digitalMax, preFiltering, nbSampleData, secondeReserved);

		// convertWithGain divides by mDigitalMax - mDigitalMin, so equal bounds would make every
		// converted sample infinite or NaN. Example with physical 0..100 and the default digital
		// range: convertWithGain(0) = (0 + 32768) * 100 / 65535 + 0, about 50.0008. In the other
		// direction, convertWithLoose(50) = floor(0.5 * 65535 + 0.5) - 32768 = 0. The final
		// (short) cast keeps only the low 16 bits of the integer part, so inputs outside the
		// physical range wrap instead of saturating.
		if (this.mDigitalMax == this.mDigitalMin) {
			throw new IllegalArgumentException(
					"The computed gain is infinite du to dim min egals dim max.");
		}
	}

	/**
	 * 
	 * Main constructor which let us create a {@link EDFNumericSignal} instance
	 * with all the edf params within a {@link HashMap<EDFProperties, String>}.
	 * <p>
	 * The properties required will go throw a map interface in this case.<br/>
	 * {@see EDFNumericSignal#EDFSignal(String, String, String, double, double,
	 * double, double, String, int, String)}
	 * </p>
	 * <p>
	 * The digital min and max must differ, otherwise the gain would be
	 * infinite.
	 * </p>
	 * @param mapOfPropertie
	 *            all the EDF parameters associated of this signal, they give as
	 *            information about the content of the data record
	 */
	public EDFNumericSignal(HashMap<EDFHeaderProperties, String> mapOfPropertie) {
		super(mapOfPropertie);

		// Same rule for bounds parsed from the map.
		if (this.mDigitalMax == this.mDigitalMin) {
			throw new IllegalArgumentException(
					"The computed gain is infinite du to dim min egals dim max.");
		}
	}

	/**
	 * This method allow us to give a new {@link EDFNumericalDataRecord} to the
	 * signal when it will read the next dataRecord within a
	 * {@link com.dorvedor.java.edf.EDFFile}.
	 * 
	 * @param buffer
	 *            the buffer which contains the content of the dataRecord
	 * @return a {@link EDFNumericalDataRecord} associated of this signal.
	 */
	@Override
	public synchronized EDFNumericalDataRecord extractDataRecord(byte[] buffer)
			throws EDFComplianceException {
		// A new record is built on every call. The record's constructor does the decoding.
		return new EDFNumericalDataRecord(buffer, this);
	}

	/**
	 * This method transform the given numerical value (as short) to the float
	 * value, mapping linearly the digital range onto the physical range.
	 * 
	 * @param value
	 *            to transform into a float. Have to be within the real range
	 *            [-32768, 32767].
	 * @return the value transformed into a float.
	 */
	public float convertWithGain(short value) {
		// @formatter:off
		double result = ( (value - mDigitalMin) * (mPhysicalMax - mPhysicalMin) )
							/
						( mDigitalMax - mDigitalMin) + mPhysicalMin;
		// @formatter:on
		return (float) result;
	}

	/**
	 * This method transform the given float value the short value matching with
	 * the numerical value storing in the edf file, rounded to the nearest
	 * digital value.
	 * 
	 * @param value
	 *            to transform into a short. Have to be within the real range
	 *            [|physMin, physMax|].
	 * @return the value transformed into a short.
	 */
	public short convertWithLoose(float value) {
		// @formatter:off
		double result = Math.floor( (value - mPhysicalMin) / (mPhysicalMax - mPhysicalMin) * (mDigitalMax - mDigitalMin) + 0.5) + mDigitalMin;
		// @formatter:on
		return (short) result;
	}

}
