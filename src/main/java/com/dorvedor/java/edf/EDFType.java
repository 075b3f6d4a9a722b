package com.dorvedor.java.edf;

/**
 * Format markers matched against a header format string.
 */
public enum EDFType {
    /** Simple EDF file type*/
    EDF(""),
    
    /** Continious EDF Plus type. */
    EDF_PLUS_CONTINIOUS("EDF+C"),
    
    /** Discontinious EDF Plus type. */
    EDF_PLUS_DISCONTINOUS("EDF+D");
    
    /**The prefix of the format in the EDF header*/
    protected final String mPrefix ;

    /**
     * Create the EDFtype with an prefix.
     * @param pPrefix the prefix of the type;
     */
    EDFType(String pPrefix) {
        mPrefix = pPrefix;
    }

    /**
     * Get the prefix of the format in the EDF header.
     * @return the prefix of the format in the EDF header.
     */
    public String getPrefix() {
        return mPrefix;
    }
    
    /**
     * Check if the string contains the prefix of the EDF desired type
     * @param pHeaderFormat the header format.
     * @return true if the string contains the prefix of the EDF desired type
     */
    public boolean isValide(String pHeaderFormat) {
        boolean lRes = false;
        if(pHeaderFormat != null) {
            // This is a contains test, not equals. The empty EDF prefix matches any non-null
            // string, and EDF+C also matches longer strings containing it.
            lRes = pHeaderFormat.contains(mPrefix);
        }
        return lRes;
    }
}
