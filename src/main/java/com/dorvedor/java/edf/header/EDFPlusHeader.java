/*
 * Extends the base header for EDF+: it builds annotation signals when parsing and enforces EDF+
 * rules after either base constructor finishes. During parsing, every signal labelled
 * EDFAnnotationSignal.LABEL becomes an EDFAnnotationSignal, with the first one marked as the first
 * annotation signal, and the rest become numeric signals. Annotation signals can then be fetched
 * by label, either the first one or by position among them.
 */
package com.dorvedor.java.edf.header;

import com.dorvedor.java.edf.EDFType;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.exceptions.EDFParseException;
import com.dorvedor.java.edf.header.properties.EDFFirstReserved;
import com.dorvedor.java.edf.header.properties.EDFPatient;
import com.dorvedor.java.edf.header.properties.EDFRecord;
import com.dorvedor.java.edf.signals.EDFAnnotationSignal;
import com.dorvedor.java.edf.signals.EDFNumericSignal;
import com.dorvedor.java.edf.signals.EDFSignal;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EDFPlusHeader extends EDFHeader {
	public EDFPlusHeader(int version, EDFPatient patient, EDFRecord record, EDFFirstReserved firstReserved, Date startDate,
			float durationDataRecord, EDFSignal[] signals) throws EDFComplianceException {
		super(version, patient, record, firstReserved, startDate, durationDataRecord, signals);
		checkRequieredEDFPlusCompliances();
	}

	public EDFPlusHeader(File file) throws EDFParseException {
		super(file);
		checkRequieredEDFPlusCompliances();
	}

	/**
	 * Throws IllegalArgumentException unless three rules hold: the reserved field is EDF+, at
	 * least one annotation signal exists, and among annotation signals in array order the first is
	 * flagged first and no other is. [numeric, annotation(first), annotation] passes, while an
	 * unflagged annotation before the flagged one throws.
	 */
	protected void checkRequieredEDFPlusCompliances() {
		if (!mFirstReserved.isEDFPlus()) {
			throw new IllegalArgumentException("Isn't EDF+ compliant.");
		}

		if (mComputedNbAnnotations == 0) {
			throw new IllegalArgumentException("Hasn't got annotation signal.");
		}

		boolean hasFirstEmptyAnnotationSignal = false;
		for (EDFSignal signal : mSignals) {
			if (signal.getClass() == EDFAnnotationSignal.class) {
				if (((EDFAnnotationSignal) signal).isFirstAnnotationSignal()) {
					if (hasFirstEmptyAnnotationSignal) {
						throw new IllegalArgumentException("Signals have more than one first annotation signal.");
					} else {
						hasFirstEmptyAnnotationSignal = true;
					}
				} else if (!hasFirstEmptyAnnotationSignal) {
					throw new IllegalArgumentException("The first annotation signal hasn't got empty annotation");
				}
			}
		}

	}

	/**
	 * Matches by label, not by class, and returns the first match or null.
	 */
	public EDFAnnotationSignal getAnnotationSignal() {
		EDFAnnotationSignal result = null;
		for (EDFSignal signal : mSignals) {
			if (signal.getLabel().compareToIgnoreCase(EDFAnnotationSignal.LABEL) == 0) {
				result = (EDFAnnotationSignal) signal;
				break;
			}
		}
		return result;
	}

	/**
	 * position counts only annotation-labelled signals, because && skips the increment when the
	 * label does not match. Position 1 gives the second such signal, and a negative or too large
	 * position gives null.
	 */
	public EDFAnnotationSignal getAnnotationSignal(int position) {
		EDFAnnotationSignal result = null;
		// position counts the annotation signals only, from 0.
		int annotationCounter = 0;
		for (EDFSignal signal : mSignals) {
			if (signal.getLabel().compareToIgnoreCase(EDFAnnotationSignal.LABEL) == 0 && annotationCounter++ == position) {
				result = (EDFAnnotationSignal) signal;
				break;
			}
		}
		return result;
	}

	@Override
	protected EDFSignal[] factoryEDFSignal(List<HashMap<EDFHeaderProperties, String>> mapList, int nbSignal) {
		EDFSignal[] result = new EDFSignal[nbSignal];
		boolean isFirstAnnotation = true;
		for (int signalCounter = 0; signalCounter < nbSignal; signalCounter++) {
			HashMap<EDFHeaderProperties, String> map = mapList.get(signalCounter);

			if (map.get(EDFHeaderProperties.LABEL).compareToIgnoreCase(EDFAnnotationSignal.LABEL) == 0) {
				// mStartDate is usable here because the base file constructor assigns it before
				// calling this factory.
				result[signalCounter] = new EDFAnnotationSignal(mStartDate.getDate(), isFirstAnnotation, map);
				isFirstAnnotation = false;
			} else {
				result[signalCounter] = new EDFNumericSignal(map);
			}
		}
		return result;
	}

	public int getNbAnnotations() {
		return mComputedNbAnnotations;
	}

	public EDFType getEDFType() {
		return mFirstReserved.getEDFType();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dorvedor.java.edf.header.EDFHeader#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// super.equals already requires the same runtime class; this adds a comparison of the
		// annotation counts.
		boolean result = super.equals(obj) && EDFPlusHeader.class.isInstance(obj);
		if (result) {
			EDFPlusHeader header = (EDFPlusHeader) obj;
			result &= header.mComputedNbAnnotations == mComputedNbAnnotations;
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

}
