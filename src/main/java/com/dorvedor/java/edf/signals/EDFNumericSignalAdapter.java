package com.dorvedor.java.edf.signals;

import com.dorvedor.java.edf.EDFFile;
import com.dorvedor.java.edf.datarecord.EDFNumericalDataRecord;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * Downsamples a stream of float samples into data records of one numeric signal. blockRange *
 * nbSampleData samples go in and nbSampleData come out, one every blockRange.
 */
public class EDFNumericSignalAdapter {

	protected final EDFFile mEDFFile;

	protected final EDFNumericSignal mSignal;

	protected final int mRange;

	protected final FloatBuffer mBuffer;

	/**
	 * Constructor for the basic use of that adapter.
	 * 
	 * @param file
	 *            which the signal will be added
	 * @param signal
	 *            which will contain the optimised data records
	 * @param blockRange
	 *            considered to optimize the reduced size of the EDF file. The
	 *            adapter buffers <code>blockRange x nbSampleData</code> samples
	 *            before creating one data record.
	 */
	public EDFNumericSignalAdapter(EDFFile file, EDFNumericSignal signal,
			int blockRange) {

		if (blockRange < 1) {
			throw new IllegalArgumentException("The range can't less than 1.");
		}
		if (file == null) {
			throw new IllegalArgumentException("The file is null.");
		}
		if (signal == null) {
			throw new IllegalArgumentException("The signal is null.");
		}
		// The signal must already be present in the file's header.
		if (file.getHeader().getSignal(signal) == null) {
			throw new IllegalArgumentException("The signal doesn't exist in the EDFFile.");
		}

		this.mEDFFile = file;
		this.mSignal = signal;
		this.mRange = blockRange;
		// Capacity is nbSampleData * blockRange. With nbSampleData 0 the buffer has no room, and
		// the first add throws BufferOverflowException.
		this.mBuffer = FloatBuffer.allocate(signal.getNbSampleData() * blockRange);
	}

	/**
	 * Method to put a sample in the buffer and, once the buffer is full, write
	 * a data record to the {@link EDFFile file}.
	 * <p>
	 * The data record keeps one sample out of every {@link #mRange range}
	 * samples of the buffer.
	 * </p>
	 * 
	 * @param sample
	 *            we want to put in buffer.
	 * @return <code>true</code> if the buffer was full and a data record was
	 *         written
	 */
	public boolean add(float sample) throws IOException, InterruptedException,
			EDFComplianceException {

		this.mBuffer.put(sample);
		boolean result = !this.mBuffer.hasRemaining();

		if (result) {
			float[] values = new float[this.mSignal.getNbSampleData()];
			for (int counter = 0; counter < values.length; counter++) {
				// Absolute get leaves the position untouched. With nbSampleData 3 and range 4, the
				// buffer holds 12 samples and indices 0, 4 and 8 are kept.
				values[counter] = this.mBuffer.get(counter * this.mRange);
			}

			// clear only resets the position, so later samples overwrite the old ones. It runs
			// before the write, so a write that throws still leaves room for the next samples.
			this.mBuffer.clear();
			EDFNumericalDataRecord dataRecord = new EDFNumericalDataRecord(values,
					this.mSignal);
			this.mEDFFile.write(dataRecord);
		}

		return result;
	}
}
