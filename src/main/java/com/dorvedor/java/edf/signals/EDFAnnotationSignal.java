package com.dorvedor.java.edf.signals;

import com.dorvedor.java.edf.datarecord.EDFAnnotationDataRecord;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.exceptions.EDFParseException;
import com.dorvedor.java.edf.header.EDFHeaderProperties;

import java.util.Date;
import java.util.HashMap;

/**
 * Representation of the EDFAnnotation. In fact, this is a specific case of a
 * {@link EDFSignal} which give us informations about the event during a capture
 * (i.e. position of sleeping...)
 * <p>
 * All the {@link EDFAnnotationSignal}'s instances gives us informations a the
 * content of one or many
 * {@link com.dorvedor.java.edf.datarecord.EDFAnnotationDataRecord} instances.
 * </p>
 */
public class EDFAnnotationSignal extends EDFSignal<EDFAnnotationDataRecord> {

	/** Default digital min value. */
	public static final int DEFAULT_DIM_MIN = -32768;
	/** Default digital max value. */
	public static final int DEFAULT_DIM_MAX = 32767;
	/** Default physical min value. */
	public static final int DEFAULT_PHYS_MIN = -32768;
	/** Default physical max value. */
	public static final int DEFAULT_PHYS_MAX = 32767;

	/** The default awaited label. */
	public static final String LABEL = "EDF Annotations";

	/** Saved date when created this signal. Used for Handling EDF+ */
	protected final Date mStartDate;

	/** Indicates if it's this the first EDF Annotation signal of the file... */
	protected final boolean mIsFirstAnnotationSignal;

	/**
	 * Main constructor which let us create an {@link EDFAnnotationSignal}
	 * instance with only the date of the first annotation signal was created
	 * and the number of sample data.
	 * <p>
	 * The new instance expect the transType is equal to an empty string, the
	 * physical dimension to an empty string, the physical minimum value to
	 * "-32768" and physical maximum value to "32767", the digital minimum value
	 * to "-32768" and digital maximum value to "32767", the prefiltering value
	 * to an empty string and the second reserved to an empty string.
	 * </p>
	 * 
	 * @param startDate
	 *            the date of the first annotation signal of a file, the current
	 *            date if null.
	 * @param isFirstAnnotationSignal
	 *            indicates if it's this the first EDF Annotation signal of the
	 *            file...
	 * @param nbSampleData
	 *            the number of sample data.
	 */
	public EDFAnnotationSignal(Date startDate, boolean isFirstAnnotationSignal,
			int nbSampleData) {
		// The fixed defaults already meet the range rules the other constructors enforce: the
		// physical bounds differ, and the digital bounds are -32768 and 32767. So no check follows
		// here. Null strings become empty in the base constructor.
		super(LABEL, null, null, DEFAULT_PHYS_MIN, DEFAULT_PHYS_MAX, DEFAULT_DIM_MIN,
				DEFAULT_DIM_MAX, null, nbSampleData, null);
		// The given Date is stored as is, not copied, so getStartDate hands back the caller's own
		// object. Without a date, the time of construction is used.
		this.mStartDate = (startDate != null) ? startDate : new Date();
		this.mIsFirstAnnotationSignal = isFirstAnnotationSignal;
	}

	/**
	 * 
	 * Main constructor which let us create an {@link EDFAnnotationSignal}
	 * instance with the polysomnography signal properties.
	 * <p>
	 * The basic properties required are:
	 * <ul>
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
	 * <p>
	 * The new instance have:<br/>
	 * - a {@link #mStartDate}, the current date if none is given<br/>
	 * - a flag which allow us to differentiate a normal signal from the
	 * first annotation signal. <br/>
	 * - the label {@link #LABEL}.<br/>
	 * The physical min and max must differ, and the digital min and max must be
	 * respectively -32768 and 32767.
	 * </p>
	 * @param startDate
	 *            {@link #mStartDate}, the date which correspond of the creation date of the signal.
	 * @param isFirstAnnotationSignal
	 *            indicates if it's this the first EDF Annotation signal of the
	 *            file...
	 * @param transType
	 *            signify the type of this signal.
	 * @param physicalDim
	 *            the unity of the measured signal (&deg;C, mm ...).
	 * @param physicalMin
	 *            corresponds to the realistic dimension value which will refer
	 *            with digitalMin.
	 * @param physicalMax
	 *            corresponds to the realistic dimension value which will refer
	 *            with digitalMax.
	 * @param digitalMin
	 *            corresponds to the value given on the capture file matches
	 *            first in comparison with the physicalMin value.
	 * @param digitalMax
	 *            corresponds to the value given on the capture file matches
	 *            first in comparison with the physicalMax value.
	 * @param preFiltering
	 *            corresponds to the filtering applied to obtain this wanted
	 *            signal.
	 * @param nbSampleData
	 *            the number of data composing the current signal (number of
	 *            data composing the block).
	 * @param secondeReserved
	 *            reserved for the future of the EDF norm
	 */
	public EDFAnnotationSignal(Date startDate, boolean isFirstAnnotationSignal,
			String transType, String physicalDim, double physicalMin,
			double physicalMax, double digitalMin, double digitalMax,
			String preFiltering, int nbSampleData, String secondeReserved) {
		super(LABEL, transType, physicalDim, physicalMin, physicalMax, digitalMin,
				digitalMax, preFiltering, nbSampleData, secondeReserved);

		// The checks run after super because they read the fields the base constructor has just
		// set.
		if (this.mPhysicalMax == this.mPhysicalMin) {
			throw new IllegalArgumentException(
					"physicalMin == physicalMax isn't EDF+ compliant");
		}

		// The digital bounds must equal the defaults exactly. They are doubles compared with ==,
		// so -32768.0 and 32767.0 pass, and any other value, a fractional one included, throws.
		if (this.mDigitalMin != DEFAULT_DIM_MIN
				|| this.mDigitalMax != DEFAULT_DIM_MAX) {
			throw new IllegalArgumentException("digitalMax or digitalMin have to get"
					+ " respectively " + DEFAULT_DIM_MAX + " and " + DEFAULT_DIM_MIN
					+ ".");
		}

		// Same rule as the first constructor: with a null startDate, the time of construction is
		// used.
		this.mStartDate = (startDate != null) ? startDate : new Date();
		this.mIsFirstAnnotationSignal = isFirstAnnotationSignal;
	}

	/**
	 * 
	 * Main constructor which let us create an {@link EDFAnnotationSignal}
	 * instance with all the edf params within a
	 * {@link HashMap<EDFProperties, String>}.
	 * <p>
	 * The basic properties required will go throw a map interface in this case.
	 * The fields have to be informed are:
	 * <ul>
	 * <li>label that must be equal (ignoring case) to {@link #LABEL}</li>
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
	 * <p>
	 * The new instance have:<br/>
	 * - a {@link #mStartDate}, the current date if none is given<br/>
	 * - a flag which allow us to differentiate a normal signal from the
	 * first annotation signal. <br/>
	 * The physical min and max must differ, and the digital min and max must be
	 * respectively -32768 and 32767.
	 * </p>
	 * 
	 * @param startDate
	 *            the last modification date of the corresponding edf file
	 * @param isFirstAnnotationSignal
	 *            indicates if it's this the first EDF Annotation signal of the
	 *            file
	 * @param mapOfPropertie
	 *            all the EDF parameters associated of this signal, they give as
	 *            information about the content of the data record
	 */
	public EDFAnnotationSignal(Date startDate, boolean isFirstAnnotationSignal,
			HashMap<EDFHeaderProperties, String> mapOfPropertie) {
		// The base constructor requires exactly the ten signal keys and a non-null label, so
		// mLabel can be compared here without a null check.
		super(mapOfPropertie);

		// The label is matched ignoring case, so "edf annotations" is accepted and kept with its
		// own casing. The message reads the raw map value, which is the same string as mLabel.
		if (this.mLabel.compareToIgnoreCase(LABEL) != 0) {
			throw new IllegalArgumentException(
					"The label of a EDFAnnotation have to be egal to " + LABEL
							+ " in this case, it egals to "
							+ mapOfPropertie.get(EDFHeaderProperties.LABEL));
		}
		// Same range rules as the constructor above, applied to values parsed from the map.
		if (this.mPhysicalMax == this.mPhysicalMin) {
			throw new IllegalArgumentException(
					"physicalMin == physicalMax isn't EDF+ compliant");
		}
		if (this.mDigitalMin != DEFAULT_DIM_MIN
				|| this.mDigitalMax != DEFAULT_DIM_MAX) {
			throw new IllegalArgumentException("digitalMax or digitalMin have to get"
					+ " respectively " + DEFAULT_DIM_MAX + " and " + DEFAULT_DIM_MIN
					+ ".");
		}

		this.mStartDate = (startDate != null) ? startDate : new Date();
		this.mIsFirstAnnotationSignal = isFirstAnnotationSignal;
	}

	/**
	 * This method allow us to give a new {@link EDFAnnotationDataRecord} to the signal
	 * when it will read the next dataRecord within a
	 * {@link com.dorvedor.java.edf.EDFFile}.
	 * 
	 * @param buffer
	 *            the buffer which contains the content of the dataRecord
	 * @return a {@link EDFAnnotationDataRecord} associated of this signal.
	 * @throws EDFParseException
	 *             signal that something went wrong when the data record was
	 *             parsed.
	 * @throws EDFComplianceException
	 *             will be throw when instance the
	 *             {@link EDFAnnotationDataRecord}
	 */
	@Override
	public EDFAnnotationDataRecord extractDataRecord(byte[] buffer)
			throws EDFParseException, EDFComplianceException {
		// Each call builds a new record bound to this signal. Parsing and compliance checks happen
		// in the record's constructor.
		return new EDFAnnotationDataRecord(buffer, this);
	}

	/**
	 * Return true if this signal is tagged as the first annotation signal, or
	 * false if this signal is not.
	 * 
	 * @return {@link #mIsFirstAnnotationSignal}
	 */
	public boolean isFirstAnnotationSignal() {
		return mIsFirstAnnotationSignal;
	}

	/**
	 * Return the start date of the first annotation signal.
	 * 
	 * @return {@link #mStartDate}
	 */
	public Date getStartDate() {
		return mStartDate;
	}

}
