package com.dorvedor.java.edf.datarecord.pool;

import com.dorvedor.java.edf.datarecord.EDFDataRecord;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.header.IEDFHeader;
import com.dorvedor.java.edf.signals.EDFSignal;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Most simple implementation of the data record interface.
 * The data record are stocked inside different queue considering the correct signal.
 *
 * @see IEDFDataRecordPool
 */
public class EDFDataRecordPool implements IEDFDataRecordPool {

    protected final IEDFHeader mHeader;
    /**
     * One FIFO queue per header signal, at the same index as in header.getSignals().
     */
    protected final LinkedBlockingQueue<EDFDataRecord>[] mDataRecordPools;
    /**
     * Samples in one full data record across all signals. For example, 256 + 25 + 60 = 341
     * samples, which is 682 bytes.
     */
    protected final int mComputedSumDataRecordSize;

    /**
     * This class allow to create a data pool to stock the data record inside an internal queue.
     *
     * @param header The header of the EDF file. Everything must be not null.
     * @throws NullPointerException if the given header is null
     */
    public EDFDataRecordPool(IEDFHeader header) {

        if (header == null)
            throw new NullPointerException("The given header is null.");

        EDFSignal[] signals;
        int sumDataRecordSizeAccu;

        signals = header.getSignals();

        // Instantiate class attribute.
        this.mHeader = header;
        // Generic array creation is unchecked; every slot is filled in the loop below.
        this.mDataRecordPools = new LinkedBlockingQueue[signals.length];
        sumDataRecordSizeAccu = 0;

        // For each signal instantiate the correct queue
        for (int arrayCounter = 0; arrayCounter < signals.length; arrayCounter++) {
            this.mDataRecordPools[arrayCounter] = new LinkedBlockingQueue<EDFDataRecord>();
            sumDataRecordSizeAccu += signals[arrayCounter].getNbSampleData();
        }

        this.mComputedSumDataRecordSize = sumDataRecordSizeAccu;
    }

    /**
     * This method is used to get the position of the given signal in the header instantiates at the creation of the pool.
     * Complexity is at worst n time.
     *
     * @param signal The signal to search inside the signals array.
     * @return The correct position, or -1 when the signal is not part of the signals array.
     */
    public int getPosition(EDFSignal signal) {
        EDFSignal[] signals;
        int result;

        signals = this.mHeader.getSignals();
        result = -1;

        // A linear search using equals that stops at the first match, so signals that are equal to
        // each other all map to the first one's queue.
        for (int counterSignals = 0; counterSignals < signals.length && result == -1; ++counterSignals)
            if (signals[counterSignals].equals(signal))
                result = counterSignals;

        return result;
    }

    /**
     * Add a data record to the internal pool. Complexity O(n) where n is the number of signals of the header.
     *
     * @param dataRecord a data record containing one or more sample for a given signal.
     * @throws EDFComplianceException      Throw an exception when dataRecord is not compliant with his signal.
     * @throws IllegalArgumentException    When the signal of the given data record is not found inside the given header for
     *                                     this pool.
     */
    @Override
    public void add(EDFDataRecord dataRecord) throws EDFComplianceException {
        int position;

        position = this.getPosition(dataRecord.getSignal());
        if (position == -1)
            throw new IllegalArgumentException("Don't know the signal attached to the given data record.");

        // LinkedBlockingQueue is unbounded here, so add never blocks or rejects.
        this.mDataRecordPools[position].add(dataRecord);
    }

    /**
     * This method will return the byte array of the complete data records taken from every internal queue of
     * this.mDataRecordPool.
     * If for one signal in the set there is no data inside the correct queue we can't create a data record and we
     * return null.
     * We find the minimum objects presents in all queues, and we create that many data records.
     *
     * @return the byte arrays which represent the current set of data records. when the current set is not complete,
     *         return null.
     */
    @Override
    synchronized public byte[] poll() {
        EDFSignal[] signals;
        int minimumContiniousDataRecordPool;

        signals = this.mHeader.getSignals();
        minimumContiniousDataRecordPool = Integer.MAX_VALUE;

        // Find the minimum size of all queue.
        for (int counterSignals = 0; counterSignals < signals.length; ++counterSignals)
            minimumContiniousDataRecordPool = Math.min(minimumContiniousDataRecordPool, this.mDataRecordPools[counterSignals].size());

        // Initialise the resulting byte array.
        ByteBuffer result = null;

        if (minimumContiniousDataRecordPool > 0) {
            // Create the correct buffer.
            result = ByteBuffer.allocate(this.mComputedSumDataRecordSize * 2 * minimumContiniousDataRecordPool);

            // poll() is the only remover and holds this lock, while add() can only grow the
            // queues, so every queue keeps at least the minimum counted above.
            while (minimumContiniousDataRecordPool-- > 0)
                // Fill the buffer with one data record of every signal per iteration.
                for (int counterSignals = 0; counterSignals < signals.length; ++counterSignals)
                    result.put(this.mDataRecordPools[counterSignals].poll().getEDFContent());
        }
        // Null means at least one signal's queue was empty.
        return (result != null) ? result.array() : null;
    }
}
