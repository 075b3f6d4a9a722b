package com.dorvedor.java.edf.datarecord;

import com.dorvedor.java.edf.IEDFValue;
import com.dorvedor.java.edf.signals.EDFSignal;

/**
 * More information :
 * File = description + annotations
 * <p/>
 * Simply put, a data record is a slice in the total EDF file. The duration of one record is determined in the main
 * description at the top.
 * <p/>
 * Define basic data record interface.
 */
public abstract class EDFDataRecord implements IEDFValue {

    protected final EDFSignal mSignal;

    /**
     * Constructor of the data record.
     *
     * @param signal The signal of this data record.
     */
    public EDFDataRecord(EDFSignal signal) {
        this.mSignal = signal;
    }

    /**
     * @return The signal of this data record.
     */
    public EDFSignal getSignal() {
        return mSignal;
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
        // Only the runtime class and the signal are compared here; subclasses compare their own
        // content.
        boolean result;

        result = other instanceof EDFDataRecord;

        if (result) {
            EDFDataRecord candidat;
            candidat = (EDFDataRecord) other;

            result &= this.getClass().equals(candidat.getClass());
            result &= this.mSignal.equals(candidat.mSignal);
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
     * Truncate to 2 decimals.
     *
     * @param n Value to be truncated
     * @return Value truncated to 2 decimals
     */
    public static double truncateDecimal(double n) {
        // Truncates toward zero: 3.14159 gives 314, so 3.14; -2.567 gives -256, so -2.56. The int
        // cast saturates once |n * 100| passes Integer.MAX_VALUE.
        int y = (int) (n * 100.0);
        return y / (100.0);
    }
}
