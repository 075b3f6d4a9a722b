package com.dorvedor.java.edf;

import com.dorvedor.java.edf.datarecord.EDFDataRecord;
import com.dorvedor.java.edf.datarecord.pool.EDFDataRecordPool;
import com.dorvedor.java.edf.datarecord.pool.IEDFDataRecordPool;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.exceptions.EDFParseException;
import com.dorvedor.java.edf.header.EDFHeader;
import com.dorvedor.java.edf.header.EDFHeaderProperties;
import com.dorvedor.java.edf.header.IEDFHeader;
import com.dorvedor.java.edf.signals.EDFSignal;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An EDF file read and written through a RandomAccessFile. Data records follow the header back to
 * back. Each record holds every signal's samples in header order at 2 bytes per sample, so a
 * position is a byte offset that steps by one record.
 */
public class EDFFile implements Closeable, Iterable<EDFPosition> {
    
    public static final String[] EDF_SUFFIXS = { "EDF", "edf" };
    
    public static enum Mode {
        READ_WRITE,
        READ_ONLY,
        DELETE_ON_CLOSE
    }
    
    protected static final Mode DEFAULT_MODE = Mode.READ_ONLY; 
    
    /** The file used to load the current EDF file*/
    protected final File mFile;
    
    /** The header */
    protected final IEDFHeader mHeader;
    
    /** To read/write the file */
    protected final RandomAccessFile mFileAccess;
    
    /** The pool of data records used when writing. */
    protected final IEDFDataRecordPool mPool;

    /** The mode of the EDFFile. */
    protected final Mode mMode;
    
    /**
     * Create a new EDF file.
     * @param pFile the file to use to read or/and write the EDF data
     * @param pHeader the EDF Header
     * @param pPool the poll of data record
     * @param pMode the mode of the edf file
     * @throws IOException if the file cannot be opened or created.
     */
    public EDFFile(File pFile, IEDFHeader pHeader, IEDFDataRecordPool pPool, Mode pMode) throws IOException {
        // A missing file is created and pHeader is written to it. An existing file is opened as it
        // is, and pHeader is taken as its header. READ_ONLY on a missing file fails before
        // anything is created.
        if(pFile != null && pHeader != null && pPool != null) {
            this.mHeader = pHeader;
            this.mPool = pPool;
            this.mFile = pFile;
            this.mMode = pMode;
            if(!mFile.exists()) {
                if(pMode == Mode.READ_ONLY) {
                    throw new IOException("Trying to open new file ("+getFile()+") in READY_ONLY mode!");
                }
                if(!mFile.createNewFile()) {
                    throw new IOException("Impossible to create the file.");
                }
                mFileAccess = new RandomAccessFile(mFile, "rw");
                byte[]headerContent = pHeader.getEDFContent();
                mFileAccess.write(headerContent);
            } else {
                // Only READ_ONLY opens read-only; DELETE_ON_CLOSE opens for writing too.
                mFileAccess = new RandomAccessFile(mFile, pMode == Mode.READ_ONLY ? "r" : "rw");
            }
            mFileAccess.getChannel().position(mHeader.size()); // Move the position of the file to the end of the header
        } else {
            throw new NullPointerException("One of the arguments is null.");
        }
    }
    
    /**
     * Create a new EDFFile in READ_ONLY mode. 
     * @param pFile the file to use to read or/and write the EDF data
     * @param pHeader the EDF Header
     * @param pPool the poll of data record
     * @throws IOException if the file cannot be opened or created.
     */
    public EDFFile(File pFile, IEDFHeader pHeader, IEDFDataRecordPool pPool) throws IOException {
        this(pFile, pHeader, pPool, DEFAULT_MODE);
    }
    
    
    /**
     * Create a new EDF file.
     * @param pFile the file to use to read or/and write the EDF data
     * @param pHeader the EDF Header
     * @throws IOException if there is an error accessing the file.
     */
    public EDFFile(File pFile, IEDFHeader pHeader) throws IOException {
        // Plain EDF pool; the three-argument constructor gives READ_ONLY mode.
        this(pFile, pHeader, new EDFDataRecordPool(pHeader));
    }
    
    /**
     * Create a new EDF file.
     * @param pFile the file to use to read or/and write the EDF data
     * @param pHeader the EDF Header
     * @param pMode the mode of the edf file
     * @throws IOException if there is an error accessing the file.
     */
    public EDFFile(File pFile, IEDFHeader pHeader, Mode pMode) throws IOException {
        this(pFile, pHeader, new EDFDataRecordPool(pHeader), pMode);
    }

    /**
     * Create a new EDF file.
     * @param pFile the file to use to read or/and write the EDF data
     * @throws EDFParseException - If parsing failed
     * @throws IOException - If something wrong happen during reading the file
     */
    public EDFFile(File pFile) throws EDFParseException, IOException  {
        // The header is parsed from pFile itself before the file is opened.
        this(pFile, new EDFHeader(pFile));
    }
    
    /**
     * Create a new EDF file.
     * @param pFile the file to use to read or/and write the EDF data
     * @param pMode the mode of the edf file
     * @throws EDFParseException - If parsing failed
     * @throws IOException - If something wrong happen during reading the file
     */
    public EDFFile(File pFile, Mode pMode) throws EDFParseException, IOException  {
        this(pFile, new EDFHeader(pFile), pMode);
    }

    /**
     * Loads and gets an EDF file from a byte array in delete on close mode.
     * @param pEdfData the EDF file byte array
     * @return the EDF file compposed with the byte array.
     * @throws EDFParseException - If parsing failed
     * @throws IOException - If something wrong happen during reading the file
     */
    public static EDFFile createEdfFile(byte[] pEdfData) throws EDFParseException, IOException {
        // The temporary copy is removed on close, and otherwise at JVM exit.
        return new EDFFile(getLocalFile(pEdfData), Mode.DELETE_ON_CLOSE);
    }
    
    /**
     * Writes an EDF byte array to a temporary local file.
     * @param pEdfData the EDF file byte array
     * @return the temporary file containing the byte array.
     * @throws IOException if an error occurs while dealing with the file.
     */
    protected static File getLocalFile(byte[] pEdfData) throws IOException {
        // Create a local file
        // Use in memory file system if possible
        File lDirectory = new File("/dev/shm");
        // /dev/shm is a memory-backed directory on Linux. With a null directory, createTempFile
        // uses the default temporary directory.
        File lFile = File.createTempFile("EdfFile-", ".edf", lDirectory.exists() ? lDirectory : null);
        lFile.deleteOnExit();           
        FileOutputStream lFos = new FileOutputStream(lFile);
        lFos.write(pEdfData);
        lFos.close();                   
        return lFile;
    }
    
    /**
     * Get the next position of the file. position Null means where the first valid data record starts.
     * @param pPosition the position to calculate from.
     * @return the next Position or null if there are no next Position.
     */
    public EDFPosition next(EDFPosition pPosition) {
        EDFPosition lRes = null;
        if(pPosition != null) {
            // Record size in bytes is twice the total sample count. For example, signals of 100
            // and 25 samples give 250-byte records.
            lRes = new EDFPosition(pPosition.getFilePosition() + mHeader.getSumSignalDataSample() * 2);
        } else {
            // A null position stands before the first record, which starts right after the header.
            lRes = new EDFPosition(mHeader.size());
        }
            
        // Past the end of the file the result is null rather than a position.
        if(!has(lRes)) {
            lRes = null;
        }
        return lRes;
    }
    
    /**
     * Tell if the EDF file has available a data record from the given position (the given position is included in the research).
     * @param pPosition the position to calculate from.
     * @return true if data record is available.
     */
    public boolean has(EDFPosition pPosition) {
        boolean lRes = true;
        try {
            if(pPosition == null) {
                // With no position, true when any byte follows the header.
                lRes &= mHeader.size() < mFileAccess.length(); // There is at least one data record available in the file
            } else {
                long lPosition = pPosition.getFilePosition();
                // Only the start offset is checked, so a record cut short at the end of the file
                // still passes here.
                lRes &= lPosition >= mHeader.size() && lPosition < mFileAccess.length();
            
                // The offset must fall on a record boundary. With a 768-byte header and 250-byte
                // records, 768, 1018 and 1268 pass, but 800 does not.
                lRes &= (lPosition-mHeader.size()) % (mHeader.getSumSignalDataSample() * 2) == 0;
            }
            
        } catch(IOException e) {
            // Any I/O error reads as no record.
            lRes = false;
        }
        return lRes;
    }
    
    /**
     * Tell if the EDF file has more than one data record from the given position exclusively.
     * @param pPosition the position to calculate from.
     * @return true if data record is available.
     */
    public boolean hasNext(EDFPosition pPosition)
    {
        // True only when a record starts at pPosition and another follows it. For null, both
        // checks test the first record.
        boolean lRes = true;
        lRes &= has(pPosition);
        if(pPosition == null) {
            lRes &= has(new EDFPosition(mHeader.size()));
        } else {
            lRes &= has(new EDFPosition(pPosition.getFilePosition()+ mHeader.getSumSignalDataSample() * 2));
        }
        return lRes;
    }
    
    /**
     * Write a data record in the file.
     * @param pDataRecord the dataRecord to write
     * @throws IOException 
     * @throws EDFComplianceException 
     * @throws InterruptedException 
     */
    public synchronized void write(EDFDataRecord pDataRecord) throws IOException, InterruptedException, EDFComplianceException {
        if(pDataRecord == null) {
            throw new NullPointerException("One of the arguments is null.");
        }
        
        // Check if the signal belongs to the EDF File
        EDFSignal lSignal = mHeader.getSignal(pDataRecord.getSignal());
        if(lSignal == null) {
            throw new IllegalArgumentException("This signal is unknown.");
        }
        
        // When poll returns null, nothing reaches the file on this call.
        mPool.add(pDataRecord);
        byte[] lDataRecordPoolContent = mPool.poll();
        if(lDataRecordPoolContent != null) {
            // Records are always appended at the end of the file, whatever position readers left
            // on the channel. The seek and the write share the channel position with readBytes, so
            // they run under its lock.
            synchronized (mFileAccess) {
                FileChannel lChannel = mFileAccess.getChannel();
                lChannel.position(lChannel.size());
                mFileAccess.write(lDataRecordPoolContent);
            }
        }
    }
    
    /**
     * Read the data record of a signal at the given position of the file.
     * @param pSignal the signal to read from
     * @param pCurrentPosition the current position for the reader.
     * @return the EDFDataRecord
     * @throws IOException 
     * @throws EDFParseException 
     * @throws EDFComplianceException 
     */
    public <T extends EDFDataRecord> T read(EDFSignal<T> pSignal, EDFPosition pCurrentPosition) throws IOException, EDFParseException, EDFComplianceException {
       if(pSignal == null || pCurrentPosition == null) { 
            throw new NullPointerException("One of the given parameters is null");
        }
        
        // Check if the signal belongs to the EDF File
        EDFSignal lSignal = mHeader.getSignal(pSignal);
        if(lSignal == null) {
            throw new IllegalArgumentException("This signal is unknown in the EDFFile");
        }
        
        byte[] lValue = readBytes(pSignal, pCurrentPosition);
        // readBytes gives null when no record starts at the position.
        if(lValue == null) {
            throw new EDFParseException("The extracted data record of '" + pSignal.getLabel() + "' is empty. Are you sure that you use 'hasRemaining()'?", this);
        }
        return pSignal.extractDataRecord(lValue);
    }
    
    /**
     * Read the raw bytes of a signal at the given position of the file.
     * @param pSignal the signal to read from
     * @param pCurrentPosition the current position for the reader.
     * @return the read bytes, or null if no data record is available at the position
     * @throws IOException if the file cannot be read
     */
    public byte[] readBytes(EDFSignal<?> pSignal, EDFPosition pCurrentPosition) throws IOException {
        if(pSignal == null || pCurrentPosition == null) { 
            throw new NullPointerException("One of the given parameters is null");
        }

        byte[] lRes = null;
        if(has(pCurrentPosition)) {
            EDFSignal<?>[] lSignals =  mHeader.getSignals();
            lRes = new byte[pSignal.getNbSampleData() * 2];
            
            // Find the position of the current byte
            int lUseUntilSignalIndex = 0;
            // The offset of pSignal inside a record is the sample count of all signals before it,
            // times 2. For example, signals of 100 and 25 samples put the second one at +200
            // bytes. pSignal must be among the header's signals, and the first equal one is used.
            for(int i = 0 ; !lSignals[i].equals(pSignal) ; i++) {
                lUseUntilSignalIndex += lSignals[i].getNbSampleData();
            }
            
            // Seek and read share the channel position, so they run under one lock. close takes
            // the same lock.
            synchronized (mFileAccess) {
                FileChannel lChannel = mFileAccess.getChannel();
                lChannel.position(pCurrentPosition.getFilePosition()+lUseUntilSignalIndex*2);
                
                // Load the whole value data
                int lNbReadByte = mFileAccess.read(lRes, 0, lRes.length);
                // A record cut short by the end of the file fails here rather than returning
                // partial bytes.
                if(lNbReadByte < lRes.length) {
                    // Could not find the whole byte
                    throw new IOException("Impossible to load tje whole value.");
                }
            }
        }
        return lRes;
    }
    
    /**
     * Get the quantity of DataRecord per Signal contained in the file.
     * @return the quantity of DataRecord per Signal contained in the file.
     */
    public int getNbDataRecordPerSignal() {
        FileChannel lChannel;
        long lNbBytes = 0;
        try {
            lChannel = mFileAccess.getChannel();
            lNbBytes = lChannel.size() - mHeader.size();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Truncating division drops a trailing partial record. A 768-byte header and a 1268-byte
        // file with 250-byte records give 2. An I/O error gives 0.
        return (int) (lNbBytes / (mHeader.getSumSignalDataSample() * 2));
    }
    
    
    /**
     * Get the file where the EDF Datas are stored.
     * @return the file where the EDF Datas are stored.
     */
    public File getFile() {
        return mFile;
    }
    
    /**
     * Get the EDF start recorded date.
     * @return the EDF start recorded date.
     */
    public Date getStartDate() {
        return mHeader.getStartDate();
    }
    
    /**
     * Get the EDF end recorded date.
     * @return the EDF end recorded date.
     */
    public Date getEndDate() {
        return new Date(mHeader.getStartDate().getTime() + getDuration());
    }
    
    /**
     * Get the EDF duration in milisecond
     * @return the duration (in milisecond) of the recorded EDF.
     */
    public long getDuration() {
        return (long) (getNbDataRecordPerSignal() * (double) mHeader.getDurationDataRecord() * 1000L);
    }
    
    /**
     * Get the header of the EDF File.
     * @return the EDF File header
     */
    public IEDFHeader getHeader() {
        return mHeader;
    }

    /**
     * Close and free the EDF File. When done in READY_WRITE ModE, Nb_DataRecord is written in the header
     */
    @Override
    public synchronized void close() throws IOException {
        synchronized (mFileAccess) {
            FileChannel lChannel = mFileAccess.getChannel();
            // A second close finds the channel closed and does nothing.
            if(lChannel.isOpen()) {
                if(mMode == Mode.READ_WRITE) {
                    // Write down the exact number of recordDatas is the file (if the mode is READ_WRITE)
                    lChannel.position(236L);
                    ByteBuffer lValue = ByteBuffer.allocate(EDFHeaderProperties.NB_DATA_RECORD.getByteSize());
                    lValue.put(String.valueOf(getNbDataRecordPerSignal()).getBytes());
                    // EDF header fields are ASCII, left-aligned and padded with spaces to full
                    // width. A count with more digits than the field raises
                    // BufferOverflowException.
                    while(lValue.position() != lValue.capacity()) {
                        lValue.put(EDFHeaderProperties.K_SPACE_BYTE);
                    }
                    mFileAccess.write(lValue.array());
                }
                mFileAccess.close();
                if(mMode == Mode.DELETE_ON_CLOSE) {
                    // The file is deleted only after its handle is closed.
                    mFile.delete();
                }
            }
        }
    }
    
    /**
     * Dump the header of the EDF File and some informationi attached to it.
     */
    @Override
    public String toString() {
        StringBuilder lSB = new StringBuilder();
        try {
        	lSB.append("Nb DataSample per signal\t\t"+getNbDataRecordPerSignal()+"\n");
        	lSB.append("Nb byte to take per duration\t\t"+mHeader.getSumSignalDataSample()*2+"\n");
		
            // On an I/O error the remaining position lines are left out, and the header is still
            // dumped.
            FileChannel lChannel = mFileAccess.getChannel();
            lSB.append("Header size:\t\t"+mHeader.size()+"\n");
            lSB.append("Position in the file:\t\t"+lChannel.position()+"\n");
            lSB.append("Position max in the file:\t\t"+lChannel.size()+"\n");
		
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
		
        lSB.append("----------------------------\n");
        lSB.append("Header\t\t"+mHeader.toString()+"\n");
        return lSB.toString();
    }

    /**
     * Get a iterator to iterate around all valid DataRecord of the edf file.
     */
    @Override
    public Iterator<EDFPosition> iterator() {
        return new EDFIterator();
    }
        
    /**
     * Allow to iterate(read) around all valid DataRecord of the edf file.
     */
    protected class EDFIterator implements Iterator<EDFPosition> {
        
        /**
         * Null until next() has returned the first record.
         */
        protected EDFPosition mPosition;
        
        @Override
        public boolean hasNext() {
            // True only when a record follows the current one; before the first next(), when the
            // file holds a first record.
            return EDFFile.this.hasNext(mPosition);
        }

        @Override
        public EDFPosition next() {
            // Advances from the last returned position; the first call yields the first record.
            mPosition = EDFFile.this.next(mPosition);
            if(mPosition == null) {
                throw new NoSuchElementException();
            }
            return mPosition;
        }

        @Override
        public void remove() {
            // Iteration never changes the file.
            throw new UnsupportedOperationException();
        }
    }
}
