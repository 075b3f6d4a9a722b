package com.dorvedor.java.edf;

import com.dorvedor.java.edf.datarecord.EDFAnnotationDataRecord;
import com.dorvedor.java.edf.datarecord.pool.EDFPlusContiniousDataRecordPool;
import com.dorvedor.java.edf.datarecord.pool.IEDFDataRecordPool;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.exceptions.EDFParseException;
import com.dorvedor.java.edf.header.EDFPlusHeader;
import com.dorvedor.java.edf.signals.EDFAnnotationSignal;

import java.io.File;
import java.io.IOException;

/**
 * An EDF+ file whose header is always an EDFPlusHeader. By default it writes through a
 * continuous-record pool built with DATA_RECORD_POOL_MAX, and it adds reads of the annotation
 * signals.
 */
public class EDFPlusFile extends EDFFile {

    /** The size of the data record pool. */
    public static final int DATA_RECORD_POOL_MAX = 5;
    
    /**
     * Loads and gets an EDF+ file.
     * @param pFile the file to use to read or/and write the EDF data
     * @return the new loaded EDF+ File
     * @throws Exception of the file is not an EDF+ file, and cannot be loaded.
     */
    public static EDFPlusFile loadEDFPlus(File pFile) throws Exception {
        // Any header parse failure propagates. There is no fallback to plain EDF here, and the
        // mode is READ_ONLY.
        EDFPlusHeader lHeader = new EDFPlusHeader(pFile);
        return new EDFPlusFile(pFile, lHeader, new EDFPlusContiniousDataRecordPool(lHeader, DATA_RECORD_POOL_MAX));
    }

    /**
     * Loads and gets an EDFPlus file if possible, or an EDF File, in the given mode.
     * @param pFile the file to use to read or/and write the EDF data
     * @param pMode the mode in which the file is open.
     * @return the EDF File stored in the File.
     * @throws EDFParseException if the header of the file cannot be parse.
     * @throws IOException if an error occurs during the file load or parsing.
     */
    public static EDFFile load(File pFile, Mode pMode) throws EDFParseException, IOException {
        EDFFile lFile = null;
        // If loading the EDF+ failed the possible file is presumed to be a simple EDF file
        try {
            EDFPlusHeader lHeader = new EDFPlusHeader(pFile);
            lFile = new EDFPlusFile(pFile, lHeader, new EDFPlusContiniousDataRecordPool(lHeader, DATA_RECORD_POOL_MAX), pMode);
        } catch (Exception e) {
            // Any exception on the EDF+ path, I/O errors included, falls back to a plain EDF load.
            // That load parses the header again and opens the file again in the same mode. Callers
            // must check the returned type before reading annotations.
            lFile = new EDFFile(pFile,pMode);
        } 
        return lFile;
    }
    
    /**
     * Loads and gets an EDFPlus file if possible, or an EDF File, in READ_ONLY mode.
     * @param pFile the file to use to read or/and write the EDF data
     * @return the EDF File stored in the File.
     * @throws EDFParseException if the header of the file cannot be parse.
     * @throws IOException if an error occurs during the file load or parsing.
     */
    public static EDFFile load(File pFile) throws EDFParseException, IOException {
        return load(pFile, DEFAULT_MODE);
    }

    
    /**
     * Create a new EDF+ file.
     * @param pFile the file to use to read or/and write the EDF data
     * @param pHeader the EDF Header (must be an EDF Plus one).
     * @param pPool the poll of data record
     * @param pMode the mode of the edf file
     * @throws IOException if there is an error accessing the file.
     */ 
    public EDFPlusFile(File pFile, EDFPlusHeader pHeader, IEDFDataRecordPool pPool, Mode pMode) throws IOException {
        super(pFile, pHeader, pPool, pMode);
    }
    
    /**
     * Create a new EDF+ file in READ_ONLY mode.
     * @param pFile the file to use to read or/and write the EDF data
     * @param pHeader the EDF Header (must be an EDF Plus one).
     * @param pPool the poll of data record
     * @throws IOException if there is an error accessing the file.
     */
    public EDFPlusFile(File pFile, EDFPlusHeader pHeader, IEDFDataRecordPool pPool) throws IOException {
        this(pFile, pHeader, pPool, DEFAULT_MODE);
    }
    
    /**
     * Create a new EDF+ file.
     * @param pFile the file to use to read or/and write the EDF data
     * @param pHeader the EDF Header
     * @throws IOException if there is an error accessing the file.
     */
    public EDFPlusFile(File pFile, EDFPlusHeader pHeader) throws IOException {
        // The three-argument super constructor opens the file in READ_ONLY mode.
        super(pFile, pHeader, new EDFPlusContiniousDataRecordPool(pHeader, DATA_RECORD_POOL_MAX));
    }
    
    /**
     * Create a new EDF+ file.
     * @param pFile the file to use to read or/and write the EDF data
     * @param pHeader the EDF Header
     * @param pMode the mode of the edf file
     * @throws IOException if there is an error accessing the file.
     */
    public EDFPlusFile(File pFile, EDFPlusHeader pHeader, Mode pMode) throws IOException  {
        super(pFile, pHeader, new EDFPlusContiniousDataRecordPool(pHeader, DATA_RECORD_POOL_MAX), pMode);
    }
    
    /**
     * Loads and gets an EDF file from a byte array.
     * @param pEdfData the EDF file byte array
     * @return the EDF file compposed with the byte array.
     * @throws EDFParseException - If parsing failed
     * @throws IOException - If something wrong happen during reading the file
     */
    public static EDFFile createEdfFile(byte[] pEdfData) throws EDFParseException, IOException {
        // This hides EDFFile.createEdfFile rather than overriding it. Called through this class,
        // it returns an EDFPlusFile when the bytes parse as EDF+ and a plain EDFFile otherwise;
        // either is deleted on close.
        return load(getLocalFile(pEdfData),Mode.DELETE_ON_CLOSE);
	}
    
    /**
     * Read the data record of the i annotation signal.
     * @param i the index of the annotation signal.
     * @param pPosition the current position for the reader.
     * @return the read EDFAnnotationDataRecord
     */
    public synchronized EDFAnnotationDataRecord readAnnotation(int i, EDFPosition pPosition) throws IOException, EDFParseException, EDFComplianceException {
        // The cast holds because every constructor here takes an EDFPlusHeader. i indexes the
        // annotation signals only, not all signals.
        EDFAnnotationSignal lSignal = ((EDFPlusHeader)mHeader).getAnnotationSignal(i);
        // lValue is null when no record starts at pPosition.
        byte[] lValue = readBytes(lSignal, pPosition);
        return new EDFAnnotationDataRecord(lValue, lSignal);
    }
    
    /**
     * Read the first EDF Annotation Data Record.
     * @param pPosition the current position for the reader.
     * @return the first read EDFAnnotationDataRecord
     * @throws IOException 
     * @throws EDFParseException 
     * @throws EDFComplianceException 
     */
    public synchronized EDFAnnotationDataRecord readFirstAnnotation(EDFPosition pPosition) throws IOException, EDFParseException, EDFComplianceException {
        return readAnnotation(0, pPosition);
    }
}
