package com.dorvedor.java.edf.datarecord;

import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.signals.EDFNumericSignal;

/**
 * The class that represent a datarecord with a numerical signal.
 */
public class EDFNumericalDataRecord extends EDFDataRecord {

    /**
     * Samples in the signal's unit. After construction the length equals the signal's
     * nbSampleData.
     */
    protected final float[] mValues;

    /**
     * Constructor of this class. This constructor is used when the data record is created by the user.
     * The parameter <code>dataRecord</code> is automatically checked as the constructor finished.
     * Everything must be not null.
     *
     * @param dataRecord The array of samples with the same unit than the signal.
     * @param signal     The signal of this data record.
     * @throws EDFComplianceException Throw an exception when the data record is not compliant.
     */
    public EDFNumericalDataRecord(float[] dataRecord, EDFNumericSignal signal) throws EDFComplianceException {
        super(signal);
        if (signal == null || dataRecord == null)
            throw new NullPointerException("One of the given argument is null.");

        // Cloning means later writes to the caller's array do not change this record.
        this.mValues = dataRecord.clone();
        checkEDFCompliant();
    }

    /**
     * This constructor is used by the reader to fill the EDFRecording.
     * The parameter <code>dataRecord</code> is automatically checked as the constructor finished.
     * Everything must be not null.
     *
     * @param dataRecord The array of bytes in a readable format as described by the setLabel method.
     * @param signal     The signal of this data record.
     * @throws EDFComplianceException Throw an exception when the data record is not compliant.
     */
    public EDFNumericalDataRecord(byte[] dataRecord, EDFNumericSignal signal) throws EDFComplianceException {
        super(signal);
        if (signal == null || dataRecord == null)
            throw new NullPointerException("One of the given argument is null.");

        // Two bytes make one sample, so a trailing odd byte is ignored. For example, 513 bytes
        // give 256 values.
        this.mValues = parseEDFContent(dataRecord);
        checkEDFCompliant();
    }

    /**
     * Check the given status.
     */
    @Override
    public void checkEDFCompliant() throws EDFComplianceException {
        EDFNumericSignal signal;

        signal = (EDFNumericSignal) this.mSignal;

        // For example, nbSampleData 256 needs 256 values, which is 512 bytes of content.
        if (signal.getNbSampleData() != this.mValues.length)
            throw new EDFComplianceException("The size of the given buffer doesn't match the nbSampleData.");
    }

    @Override
    public int size() {
        // This equals mValues.length once checkEDFCompliant has passed.
        return this.mSignal.getNbSampleData();
    }

    /**
     * Get the content of this data record.
     *
     * @return The content of this data record in a readable format by the setLabel method.
     */

    @Override
    public byte[] getEDFContent() {
        byte[] result;
        short tmpShort;
        // Each sample is written as two bytes, low byte first.
        result = new byte[this.mValues.length * 2];

        for (int valueCounter = 0; valueCounter < this.mValues.length; ++valueCounter) {
            tmpShort = ((EDFNumericSignal) this.mSignal).convertWithLoose(this.mValues[valueCounter]);

            // For example, short 0x1234 is written as 0x34 then 0x12, and -2 (0xFFFE) as 0xFE then
            // 0xFF.
            result[2 * valueCounter + 1] = (byte) (tmpShort >> 8);
            result[2 * valueCounter] = (byte) tmpShort;
        }
        return result;
    }

    /**
     * This method is used to parse a set of bytes to create an array of numerical values, thanks to the properties of the signal.
     *
     * @param edfContent The content of the data record in the file.
     * @return The array of float which represent the data record.
     */
    protected float[] parseEDFContent(byte[] edfContent) {
        float[] result;
        short tmpShort;
        result = new float[edfContent.length / 2];

        for (int valueCounter = 0; valueCounter < result.length; ++valueCounter) {
            // Masking with 0xFF stops sign extension of each byte, and the short cast restores the
            // sign. For example, 0xFE, 0xFF gives 0xFFFE, which is -2.
            tmpShort = (short) ((edfContent[2 * valueCounter] & 0xFF) | ((edfContent[2 * valueCounter + 1] & 0xFF) << 8));
            result[valueCounter] = ((EDFNumericSignal) this.mSignal).convertWithGain(tmpShort);
        }
        return result;
    }

    /**
     * This returns the internal array, not a copy, so writes by the caller change this record.
     */
    public float[] getValues() {
        return this.mValues;
    }

    /**
     * Method designed to test the equality between object in a test context.
     * We are only looking to the content of the object to know if they are equal.
     *
     * @param other The object to compare.
     * @return True when both object contains the same data. false otherwise.
     */
    @Override
    public boolean equals(Object other) {
        boolean result;
        result = super.equals(other);

        if (result && other instanceof EDFNumericalDataRecord) {
            EDFNumericalDataRecord candidat;
            candidat = (EDFNumericalDataRecord) other;

            // Check runtime type
            result = this.getClass().equals(candidat.getClass());

            // Check values
            result &= this.mValues.length == candidat.mValues.length;
            // Values are compared after truncation to 2 decimals, so 1.234 and 1.239 are equal,
            // while 1.229 and 1.231 are not.
            for (int counterValues = 0; counterValues < this.mValues.length && result; ++counterValues)
                result = truncateDecimal(this.mValues[counterValues]) == truncateDecimal(candidat.mValues[counterValues]);
        }
        return result;
    }

    /**
     * As we override the equals method, we also override the hashcode method.
     */
    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42;
    }

    /**
     * to String function
     */
    @Override
    public String toString() {
        StringBuilder str;

        str = new StringBuilder();
        str.append("[");
        // Floats are widened to double for printing, and the text always ends with ", ]" when
        // there are values.
        for (double tmp : this.mValues) {
            str.append(tmp);
            str.append(", ");
        }
        str.append("]");

        return str.toString();
    }
}
