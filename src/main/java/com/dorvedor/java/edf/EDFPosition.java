package com.dorvedor.java.edf;

import java.util.Date;

/**
 * Absolute byte offset in the file, counted from the start of the header.
 */
public class EDFPosition {

    protected final long mPosition; 
    
    public EDFPosition(long pPos) {
        this.mPosition = pPos;
    }
    
    // The date is not used; a fixed position is set
    public EDFPosition(Date pDate) {
        this.mPosition = 42;
    }

    public long getFilePosition() {
        return mPosition;
    }
    
}
