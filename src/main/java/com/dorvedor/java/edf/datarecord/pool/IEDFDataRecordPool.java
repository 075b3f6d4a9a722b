package com.dorvedor.java.edf.datarecord.pool;

import com.dorvedor.java.edf.datarecord.EDFDataRecord;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;

/**
 * This abstract interface defines the minimum method to add/get EDFDataRecord.
 * Implementation can be Thread safe or not, it depends on the implementation of the queue used.
 */
public interface IEDFDataRecordPool {

    /**
     * Add a data record to the internal pool.
     *
     * @param dataRecord a data record containing one or more sample for a given signal.
     * @throws EDFComplianceException Throw an exception when dataRecord is not compliant with his signal.
     */
    public void add(EDFDataRecord dataRecord) throws EDFComplianceException;

    /**
     * This method will return one (or more, it depends on the implementation) complete dataRecord byte array.
     * If there isn't enough data record inside the internal queue we will return null.
     * It's treat as If for one signal in the set there is no data inside the correct queue we can't create a data record.
     *
     * @return the byte arrays which represent the current set of data records. when the current set is not complete
     *         return null.
     */
    public byte[] poll();

}
