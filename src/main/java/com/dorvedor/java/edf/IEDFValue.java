package com.dorvedor.java.edf;

import com.dorvedor.java.edf.exceptions.EDFComplianceException;

/**
 * A header element that renders its own EDF byte form and checks its own compliance. toString and
 * equals come from Object, so implementers need not override them.
 */
public interface IEDFValue {
    
    /**
     * Get the byte array copy of the EDF Header compliant version.
     * @return the byte array copy of the EDF Header compliant version.
     */
    public byte[] getEDFContent();
    
    /**
     * Check if the EDF Value is compliant with EDF guidelines otherwise it throws an exception.
     * @throws EDFComplianceException If the EDF is not compliant
     */
    public void checkEDFCompliant() throws EDFComplianceException;

    /**
     * Get the size of the property (in byte)
     * @return  Get the size of the property (in byte)
     */
    public int size();
    
    /**
     * Get String view of the property
     * @return String view of the property
     */
    public String toString();
    
    /**
     * Compare the property with another object.
     * @return true if both are equal
     */
    public boolean equals(Object pObject);
}
