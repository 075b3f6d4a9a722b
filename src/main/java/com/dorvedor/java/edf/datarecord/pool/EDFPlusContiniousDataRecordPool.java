package com.dorvedor.java.edf.datarecord.pool;

import com.dorvedor.java.edf.annotations.EDFAnnotationList;
import com.dorvedor.java.edf.datarecord.EDFAnnotationDataRecord;
import com.dorvedor.java.edf.datarecord.EDFDataRecord;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.header.IEDFHeader;
import com.dorvedor.java.edf.signals.EDFAnnotationSignal;
import com.dorvedor.java.edf.signals.EDFSignal;

import java.nio.ByteBuffer;

/**
 * This implementation of the IEDFDataRecord is to handle the sampling constraints when using annotation in continious sampling.
 */
public class EDFPlusContiniousDataRecordPool extends EDFDataRecordPool {

    /**
     * Number of records per non-annotation queue that stay queued while an annotation queue is
     * empty.
     */
    private final int mMaxSignalQueue;
    /**
     * Onset in seconds of the next annotation record. It starts at 0 and moves by one data record
     * duration for each annotation record added or generated.
     */
    private double mCurrentOffset;

    /**
     * This class allow to create a data pool to stock the data record inside an internal queue.
     *
     * @param header         The header of the EDF file. Everything must be not null.
     * @param maxSignalQueue The number of data records kept in the queues when records are sent without annotations.
     * @throws NullPointerException if the given header is null
     */
    public EDFPlusContiniousDataRecordPool(IEDFHeader header, int maxSignalQueue) {
        super(header);

        if (maxSignalQueue < 0)
            throw new IllegalArgumentException("The max signal queue can't be negative.");

        this.mMaxSignalQueue = maxSignalQueue;
        this.mCurrentOffset = 0;
    }

    /**
     * Add a data record to the internal pool.
     * In this implementation, we will rewrite if necessary the first empty annotation of every annotation data record.
     * By this way the user don't need to take care of the onset of the empty annotation but just precise the good onset
     * of the normal annotation.
     *
     * @param dataRecord a data record containing one or more sample for a given signal.
     * @throws EDFComplianceException      Throw an exception when dataRecord is not compliant with his signal.
     * @throws IllegalArgumentException    When the signal of the given data record is not found inside the given header for
     *                                     this pool.
     */
    @Override
    synchronized public void add(EDFDataRecord dataRecord) throws EDFComplianceException {

        // The exact class is compared, so subclasses skip the onset rewrite and do not move the
        // offset.
        if (dataRecord.getClass() == EDFAnnotationDataRecord.class) {
            EDFAnnotationDataRecord tmpDataRecord;
            double approximation;

            tmpDataRecord = (EDFAnnotationDataRecord) dataRecord;

            // This reads the first list's offset, so the record must hold at least one list.
            approximation = Math.abs(tmpDataRecord.getAnnotationLists()[0].getOffset() - this.mCurrentOffset);

            // Rewrite the offset if its given offset approximate the one we have just generated.
            if (approximation < 0.01)
                tmpDataRecord = tmpDataRecord.copyWithEmptyAnnotation(this.mCurrentOffset);

            // The offset advances whether or not the onset was rewritten. With a 1 s duration,
            // expected onsets run 0, 1, 2 and so on.
            this.mCurrentOffset += this.mHeader.getDurationDataRecord();
            super.add(tmpDataRecord);
        } else {
            super.add(dataRecord);
        }
    }

    /**
     * This method will return the byte array of the complete data records taken from every internal queue of
     * this.mDataRecordPool.
     * <b>This implementation will infer the onset of the annotation data record</b>
     * When an annotation queue is empty, data records are only sent once the other queues hold more than the
     * configured maximum, and the annotation data records are generated with an empty annotation.
     *
     * @return the byte arrays which represent the current set of data records. When there isn't enough data record inside
     *         the internal pool, we return null.
     */
    @Override
    synchronized public byte[] poll() {
        // Only non-annotation queues count toward the minimum. An empty annotation queue only sets
        // the flag.
        EDFSignal[] signals;
        int minimumContiniousDataRecordPool;
        boolean hasEmptyAnnotation;

        signals = this.mHeader.getSignals();
        minimumContiniousDataRecordPool = Integer.MAX_VALUE;
        hasEmptyAnnotation = false;

        // Find the minimum size of all queue.
        for (int counterSignals = 0; counterSignals < signals.length; ++counterSignals)
            if (signals[counterSignals].getClass() != EDFAnnotationSignal.class)
                minimumContiniousDataRecordPool = Math.min(minimumContiniousDataRecordPool, this.mDataRecordPools[counterSignals].size());
            else
                hasEmptyAnnotation |= this.mDataRecordPools[counterSignals].size() == 0;

        byte[] result = null;

        // With every annotation queue holding data, the base poll pairs real annotation records
        // with the other signals.
        if (minimumContiniousDataRecordPool > 0 && !hasEmptyAnnotation)
            result = super.poll();
        else if (minimumContiniousDataRecordPool > this.mMaxSignalQueue && hasEmptyAnnotation) {
            // Create the correct buffer.
            ByteBuffer resultBuffer;

            // For example, with a maximum of 2 and a minimum of 5, 3 sets are written and 2
            // records stay in each queue for later annotations.
            resultBuffer = ByteBuffer.allocate(this.mComputedSumDataRecordSize * 2 * (minimumContiniousDataRecordPool - this.mMaxSignalQueue));

            while (minimumContiniousDataRecordPool-- > this.mMaxSignalQueue)
                this.pollWithoutAnnotations(resultBuffer);

            result = resultBuffer.array();
        }
        return result;
    }

    /**
     * This method will add all data record inside buffer except annotation data record.
     * For this kind of data record we will generate the good onset.
     *
     * @param byteBuffer The buffer to put all data record inside.
     */
    private void pollWithoutAnnotations(ByteBuffer byteBuffer) {
        // This is only called from poll(), so it runs under the same lock.
        EDFSignal[] signals;

        signals = this.mHeader.getSignals();

        // We have found enough EDF Data Record for all signals except for the annotation ones. We create one record per
        // annotation signal.
        for (int counterSignals = 0; counterSignals < signals.length; ++counterSignals)
            if (signals[counterSignals].getClass() != EDFAnnotationSignal.class) {
                byteBuffer.put(this.mDataRecordPools[counterSignals].poll().getEDFContent());

            } else {
                try {
                    EDFAnnotationSignal currentSignal;
                    EDFAnnotationList[] currentAnnotationList;
                    EDFAnnotationDataRecord newDataRecord;

                    currentSignal = (EDFAnnotationSignal) signals[counterSignals];

                    // Create the annotation list;
                    currentAnnotationList = new EDFAnnotationList[1];
                    // A single list built from null at the current offset stands in for the
                    // missing annotation record.
                    currentAnnotationList[0] = new EDFAnnotationList(null, this.mCurrentOffset);

                    newDataRecord = new EDFAnnotationDataRecord(currentAnnotationList, currentSignal);
                    byteBuffer.put(newDataRecord.getEDFContent());

                } catch (EDFComplianceException e) {
                    // On a compliance failure the signal's bytes are left at zero, so the records
                    // after it keep their place.
                    e.printStackTrace();
                    byteBuffer.position(byteBuffer.position() + signals[counterSignals].getNbSampleData() * 2);
                }
                // The increment sits outside the try, so the offset advances once per annotation
                // signal per set even on failure, as add() does once per annotation record.
                this.mCurrentOffset += this.mHeader.getDurationDataRecord();
            }
    }
}
