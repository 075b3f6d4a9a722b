/*
 * Holds an EDF file header and converts it both ways: one constructor parses it from a file, the
 * others assemble it from given fields and signals, and getEDFContent serializes it back. Both
 * paths handle the fixed fields first and then the per-signal fields property by property,
 * following the declaration order of EDFHeaderProperties from LABEL onward. Once mSignals is set,
 * the header byte size, annotation count and summed sample count are derived from it and cached in
 * final fields. Parsing goes through the overridable factoryEDFSignal, so a subclass decides which
 * signal types to build.
 */
package com.dorvedor.java.edf.header;

import com.dorvedor.java.edf.EDFType;
import com.dorvedor.java.edf.IEDFValue;
import com.dorvedor.java.edf.datarecord.EDFDataRecord;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.exceptions.EDFParseException;
import com.dorvedor.java.edf.header.properties.EDFDate;
import com.dorvedor.java.edf.header.properties.EDFFirstReserved;
import com.dorvedor.java.edf.header.properties.EDFPatient;
import com.dorvedor.java.edf.header.properties.EDFRecord;
import com.dorvedor.java.edf.signals.EDFAnnotationSignal;
import com.dorvedor.java.edf.signals.EDFNumericSignal;
import com.dorvedor.java.edf.signals.EDFSignal;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This class is highly dependent of EDFHeaderProperties.
 * 
 * @see IEDFValue
 * 
 */
public class EDFHeader implements IEDFHeader {
	protected final int mVersion;

	protected final EDFPatient mPatient;
	protected final EDFRecord mRecord;
	protected final EDFFirstReserved mFirstReserved;
	protected final EDFDate mStartDate;

	protected final float mDurationDataRecord;
	protected final EDFSignal<?>[] mSignals;
	/**
	 * Header length in bytes: 256 for the fixed fields plus 256 per signal (see
	 * computeHeaderSize).
	 */
	protected final int mComputedSize;
	/**
	 * Number of signals whose class is exactly EDFAnnotationSignal.
	 */
	protected final int mComputedNbAnnotations;
	protected final int mSumSignalDataSample;

	public EDFHeader(int version, EDFPatient patient, EDFRecord record, EDFFirstReserved firstReserved, Date startDate,
			float durationDataRecord, EDFSignal<?>[] signals) throws EDFComplianceException {
		if (signals == null) {
			throw new NullPointerException("The given signal array is null.");
		}

		mSignals = signals;
		// Counted before the reserved field is chosen, because both the consistency check and the
		// default prefix below depend on it.
		mComputedNbAnnotations = computeNbAnnotations();

		if (firstReserved != null) {
			// A given reserved field must agree with the signals. EDF+ needs at least one
			// annotation signal, and plain EDF allows none. Either mismatch throws
			// IllegalArgumentException.
			if (firstReserved.isEDFPlus() && mComputedNbAnnotations == 0 || (!firstReserved.isEDFPlus() && mComputedNbAnnotations != 0)) {
				throw new IllegalArgumentException("The first reserve are EDFPlus but there isn't annotation (or inverse case).");
			}
			mFirstReserved = firstReserved;
		} else {
			// Without a reserved field, the type follows the signals: no annotations gives the
			// plain EDF prefix, and any annotation gives the continuous EDF+ prefix.
			mFirstReserved = mComputedNbAnnotations == 0 ? new EDFFirstReserved(EDFType.EDF.getPrefix())
					: new EDFFirstReserved(EDFType.EDF_PLUS_CONTINIOUS.getPrefix());
		}

		mVersion = version;
		// Null identification fields and a null start date are replaced by default instances, so
		// the getters and serialization get non-null objects.
		mPatient = (patient != null ? patient : new EDFPatient(null, null, null, false));
		mRecord = (record != null ? record : new EDFRecord(null, null, null, null));
		mStartDate = (startDate != null ? new EDFDate(startDate) : new EDFDate());
		mDurationDataRecord = durationDataRecord;

		mComputedSize = computeHeaderSize();

		mSumSignalDataSample = computeSumSignalDataSample();
	}

	/**
	 * Defaults to version 0, default identification fields, a default start date and a record
	 * duration of 1.
	 */
	public EDFHeader(EDFSignal<?>[] signals) throws EDFComplianceException {
		this(0, null, null, null, null, 1, signals);
	}

	public EDFHeader(float durationDataRecord, EDFSignal<?>[] signals) throws EDFComplianceException {
		this(0, null, null, null, null, durationDataRecord, signals);
	}

	public EDFHeader(File file) throws EDFParseException {
		// INFO Order is fundamental
		if (file == null) {
			throw new NullPointerException("The given file is null.");
		}

		if (!file.exists()) {
			throw new NullPointerException("The given file " + file.getName() + " does not exist.");
		}

		// The file is closed however the parse ends.
		try (RandomAccessFile fileAccess = new RandomAccessFile(file, "r")) {
			// Locks this File instance; only other code synchronizing on the same object is held
			// off.
			synchronized (file) {

				mVersion = Integer.parseInt(EDFHeaderProperties.VERSION.read(fileAccess));
				mPatient = new EDFPatient(EDFHeaderProperties.PATIENT_ID.read(fileAccess));
				mRecord = new EDFRecord(EDFHeaderProperties.RECORD_ID.read(fileAccess));
				mStartDate = new EDFDate(EDFHeaderProperties.START_DATE.read(fileAccess), EDFHeaderProperties.START_TIME.read(fileAccess));
				// The stored header size and record count are skipped. The size is recomputed from
				// the signals, and the record count is supplied when writing.
				EDFHeaderProperties.HEADER_BYTES.skip(fileAccess);
				mFirstReserved = new EDFFirstReserved(EDFHeaderProperties.FIRST_RESERVED.read(fileAccess));
				EDFHeaderProperties.NB_DATA_RECORD.skip(fileAccess);
				mDurationDataRecord = Float.parseFloat(EDFHeaderProperties.DURATION_DATA_RECORD.read(fileAccess));
				int nbSignal = Integer.parseInt(EDFHeaderProperties.NB_SIGNAL.read(fileAccess));

				// One map per signal, filled with that signal's space-trimmed property strings.
				List<HashMap<EDFHeaderProperties, String>> mapList = new ArrayList<>();
				for (int signalCounter = 0; signalCounter < nbSignal; signalCounter++) {
					mapList.add(new HashMap<EDFHeaderProperties, String>());
				}
				String value;
				EDFHeaderProperties key;
				int nbTotalProperty = EDFHeaderProperties.values().length;

				// Per-signal fields are stored property-major: all labels, then all transducer
				// types, and so on. For that reason the property loop is outer and the signal loop
				// inner. With 2 signals, the reads go LABEL[0], LABEL[1], TRANS_TYPE[0],
				// TRANS_TYPE[1], and so on.
				for (int propertyCounter = EDFHeaderProperties.LABEL.ordinal(); propertyCounter < nbTotalProperty; propertyCounter++) {
					key = EDFHeaderProperties.values()[propertyCounter];
					for (int signalCounter = 0; signalCounter < nbSignal; signalCounter++) {
						value = key.read(fileAccess);
						mapList.get(signalCounter).put(key, value);
					}
				}

				// INFO can be overloaded by sub class.
				mSignals = factoryEDFSignal(mapList, nbSignal);
			}
		} catch (Exception e) {
			// Any failure in the block, including a NumberFormatException from the numeric fields,
			// is kept as the cause.
			throw new EDFParseException("Impossible to load the file header for " + file.getName(), e);

		}

		// The catch always throws, so these values are derived only after a complete read.
		mComputedSize = computeHeaderSize();
		mComputedNbAnnotations = computeNbAnnotations();
		mSumSignalDataSample = computeSumSignalDataSample();
	}

	/**
	 * Serializes with a record count of 0; on failure the stack trace is printed and null is
	 * returned.
	 */
	@Override
	public byte[] getEDFContent() {
		byte[] result = null;
		try {

			result = getEDFContent(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void checkEDFCompliant() throws EDFComplianceException {
	}

	@Override
	public int size() {
		return mComputedSize;
	}

	/**
	 * Fills a buffer of exactly mComputedSize bytes, in the same field order the file constructor
	 * reads. Each value is space-padded to its field width. A value longer than its field throws
	 * IllegalArgumentException.
	 */
	public byte[] getEDFContent(int nbDataRecord) throws IOException {
		ByteBuffer result = ByteBuffer.allocate(mComputedSize);

		EDFHeaderProperties.VERSION.write(result, String.valueOf(mVersion).getBytes());
		EDFHeaderProperties.PATIENT_ID.write(result, mPatient.getEDFContent());
		EDFHeaderProperties.RECORD_ID.write(result, mRecord.getEDFContent());
		EDFHeaderProperties.START_DATE.write(result, mStartDate.getEDFDateValue());
		EDFHeaderProperties.START_TIME.write(result, mStartDate.getEDFTimeValue());
		// The computed size is written, for example "768" for two signals.
		EDFHeaderProperties.HEADER_BYTES.write(result, String.valueOf(mComputedSize).getBytes());
		EDFHeaderProperties.FIRST_RESERVED.write(result, mFirstReserved.getEDFContent());
		EDFHeaderProperties.NB_DATA_RECORD.write(result, String.valueOf(nbDataRecord).getBytes());
		EDFHeaderProperties.DURATION_DATA_RECORD.write(result, String.valueOf(mDurationDataRecord).getBytes());
		EDFHeaderProperties.NB_SIGNAL.write(result, String.valueOf(mSignals.length).getBytes());

		int nbTotalProperty = EDFHeaderProperties.values().length;

		for (int propertyCounter = EDFHeaderProperties.LABEL.ordinal(); propertyCounter < nbTotalProperty; propertyCounter++) {
			EDFHeaderProperties key = EDFHeaderProperties.values()[propertyCounter];
			for (EDFSignal<?> signal : mSignals) {
				String value = signal.getProperty(key);
				key.write(result, value.getBytes());
			}
		}
		return result.array();
	}

	@Override
	@SuppressWarnings({ "unchecked" })
	public <T extends EDFDataRecord> EDFSignal<T> getSignal(EDFSignal<T> signal) {
		if (signal == null) {
			throw new IllegalArgumentException("The given argument is null.");
		}

		EDFSignal<T> result = null;

		for (EDFSignal<?> tmpSignal : mSignals) {
			if (tmpSignal.equals(signal)) {
				result = (EDFSignal<T>) tmpSignal;
				break;
			}
		}
		return result;
	}

	@Override
	public EDFSignal<?> getSignal(String[] labels) {
		if (labels == null) {
			throw new NullPointerException("The given string is null.");
		}

		EDFSignal<?> signal = null;
		for (int i = 0; i < labels.length && signal == null; i++) {
			signal = getSignal(labels[i]);
		}
		return signal;
	}

	@Override
	public EDFSignal<?> getSignal(String label) {
		if (label == null) {
			throw new IllegalArgumentException("The given string is null.");
		}

		EDFSignal<?> signal = null;
		if (mSignals != null) {
			int nbSignal = mSignals.length;
			for (int counter = 0; counter < nbSignal && signal == null; counter++) {
				EDFSignal<?> tmpSignal = mSignals[counter];
				if (label.equalsIgnoreCase(tmpSignal.getLabel())) {
					signal = tmpSignal;
				}
			}
		}
		return signal;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = obj instanceof EDFHeader;

		if (result) {
			EDFHeader header = (EDFHeader) obj;

			result &= getClass().equals(header.getClass());
			result &= mVersion == header.mVersion;
			result &= mPatient.equals(header.mPatient);
			result &= mRecord.equals(header.mRecord);
			result &= mFirstReserved.equals(header.mFirstReserved);
			result &= mStartDate.equals(header.mStartDate);
			result &= mDurationDataRecord == header.mDurationDataRecord;
			// Checked before the loop, so differing lengths leave result false and the loop,
			// guarded by result, never indexes past the shorter array.
			result &= mSignals.length == header.mSignals.length;

			for (int signalCounter = 0; signalCounter < mSignals.length && result; signalCounter++) {
				result = mSignals[signalCounter].equals(header.mSignals[signalCounter]);
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		assert false : "hashCode not designed";
		return 42; // any arbitrary constant will do
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("Version\t\t" + getVersion() + "\n");
		builder.append("Patient\t\t" + getPatient() + "\n");
		builder.append("Record\t\t" + getRecordID() + "\n");
		builder.append("Start \t\t" + getStartDate() + "\n");
		builder.append("DurationPerData\t" + getDurationDataRecord() + "\n");

		if (mSignals != null) {
			builder.append("NbSignal\t" + mSignals.length + "\n");
			int nbSignal = mSignals.length;
			for (int signalCounter = 0; signalCounter < nbSignal; signalCounter++) {
				builder.append(mSignals[signalCounter].toString());
			}
		} else {
			builder.append("NbSignal\t0\n");
		}

		return builder.toString();
	}

	/**
	 * Uses an exact class comparison, so subclasses of EDFAnnotationSignal are not counted.
	 */
	private int computeNbAnnotations() {
		int result = 0;
		for (EDFSignal signal : mSignals) {
			if (signal.getClass() == EDFAnnotationSignal.class) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Relies on enum order: each constant before LABEL is a fixed field counted once, and each
	 * constant from LABEL on is repeated per signal. Fixed fields total 256 bytes and per-signal
	 * fields 256 bytes, so 2 signals give 256 + 2 * 256 = 768.
	 */
	private int computeHeaderSize() {
		int result = 0;
		// INFO Make sure that the first fields are before the signal definition
		int counter;
		int labelOrdinal = EDFHeaderProperties.LABEL.ordinal();
		int maxProperties = EDFHeaderProperties.values().length;

		for (counter = 0; counter < labelOrdinal; counter++) {
			EDFHeaderProperties prop = EDFHeaderProperties.values()[counter];
			result += prop.getByteSize();
		}

		int nbSignal = mSignals.length;
		for (; counter < maxProperties; counter++) {
			EDFHeaderProperties prop = EDFHeaderProperties.values()[counter];
			result += prop.getByteSize() * nbSignal;
		}
		return result;
	}

	/**
	 * Adds up each signal's getNbSampleData; signals with 256 and 1 samples give 257.
	 */
	protected final int computeSumSignalDataSample() {
		int result = 0;
		for (EDFSignal<?> signal : mSignals) {
			result += signal.getNbSampleData();
		}
		return result;
	}

	/**
	 * Builds every signal as an EDFNumericSignal. It is called inside the file constructor, so an
	 * override can rely only on fields already assigned, such as mStartDate, and not on fields of
	 * its own class.
	 */
	protected EDFSignal<?>[] factoryEDFSignal(List<HashMap<EDFHeaderProperties, String>> mapList, int nbSignal) {
		EDFSignal<?>[] result = new EDFSignal[nbSignal];
		for (int signalCounter = 0; signalCounter < nbSignal; signalCounter++) {
			HashMap<EDFHeaderProperties, String> map = mapList.get(signalCounter);
			// INFO can be overloaded by sub class instead of doing an if and do cast.
			result[signalCounter] = new EDFNumericSignal(map);
		}
		return result;
	}

	@Override
	public IEDFValue getFirstReserved() {
		return mFirstReserved;
	}

	@Override
	public int getVersion() {
		return mVersion;
	}

	@Override
	public IEDFValue getPatient() {
		return mPatient;
	}

	@Override
	public IEDFValue getRecordID() {
		return mRecord;
	}

	@Override
	public EDFSignal<?>[] getSignals() {
		return mSignals;
	}

	@Override
	public Date getStartDate() {
		return mStartDate.getDate();
	}

	@Override
	public float getDurationDataRecord() {
		return mDurationDataRecord;
	}

	@Override
	public int getSumSignalDataSample() {
		return mSumSignalDataSample;
	}
}
