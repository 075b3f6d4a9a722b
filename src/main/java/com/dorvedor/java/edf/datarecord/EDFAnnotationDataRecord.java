package com.dorvedor.java.edf.datarecord;

import com.dorvedor.java.edf.annotations.EDFAnnotationLexer;
import com.dorvedor.java.edf.annotations.EDFAnnotationList;
import com.dorvedor.java.edf.annotations.EDFAnnotationToken;
import com.dorvedor.java.edf.annotations.EDFAnnotationTokenType;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.exceptions.EDFParseException;
import com.dorvedor.java.edf.signals.EDFAnnotationSignal;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Vector;

/**
 * This class is the representation of a data record which peak into an annotation signal.
 * This class is here to ensure the pattern of the EDF+ specification.
 */
public class EDFAnnotationDataRecord extends EDFDataRecord {

    /**
     * One list per element. For the first annotation signal of a recording, element 0 must start
     * with an empty annotation, and both constructors enforce this through checkEDFCompliant.
     */
    protected final EDFAnnotationList[] mAnnotationLists;

    /**
     * Don't use this constructor except if you know what you're doing.
     *
     * @param edfContent The given edf content at the current position.
     * @param signal     The signal of this data record.
     */
    public EDFAnnotationDataRecord(byte[] edfContent, EDFAnnotationSignal signal) throws EDFParseException, EDFComplianceException {
        super(signal);
        if (edfContent == null)
            throw new NullPointerException("The given annotation lists are null.");


        // Parsing content with no annotation list yields an empty array, which checkEDFCompliant
        // rejects when this is the first annotation signal.
        this.mAnnotationLists = parseEDFContent(edfContent);
        checkEDFCompliant();
    }

    /**
     * Constructor of the class, by default it's checked EDF File Compliant, and will throw an exception if this not the case.
     *
     * @param annotationLists The list of annotation associate to this signal.
     * @param signal          The signal associate to this data record.
     * @throws EDFComplianceException Throw an exception when the signal is not compliant.
     */
    public EDFAnnotationDataRecord(EDFAnnotationList[] annotationLists, EDFAnnotationSignal signal) throws EDFComplianceException {
        super(signal);
        if (annotationLists == null)
            throw new NullPointerException("The given annotation lists are null.");

        // Index 0 is read whenever this is the first annotation signal, so an empty array then
        // raises ArrayIndexOutOfBoundsException before checkEDFCompliant runs. The clone copies
        // only the array; the lists themselves are shared with the caller.
        if (signal.isFirstAnnotationSignal() && !annotationLists[0].hasFirstAnnotationEmpty())
            this.mAnnotationLists = getAnnotationListWithEmptyFirstAnnotation(annotationLists);
        else
            this.mAnnotationLists = annotationLists.clone();
        checkEDFCompliant();

    }

    /**
     * Check the given status.
     */
    @Override
    public void checkEDFCompliant() throws EDFComplianceException {
        // The cast holds because both constructors only accept an EDFAnnotationSignal.
        EDFAnnotationSignal tmpAnnotationSgn = (EDFAnnotationSignal) this.mSignal;

        // The length test must come first, since the next test reads index 0.
        if (tmpAnnotationSgn.isFirstAnnotationSignal() && this.mAnnotationLists.length == 0)
            throw new EDFComplianceException("There is no annotation in this annotation data record.");

        if (tmpAnnotationSgn.isFirstAnnotationSignal() && !this.mAnnotationLists[0].hasFirstAnnotationEmpty())
            throw new EDFComplianceException("The annotation signal is the first annotation signal of the recording, the first annotation of the first annotation list has to be empty");
    }

    @Override
    public int size() {
        // The sum of each list's own size(), so an empty array gives 0.
        int counterSize = 0;

        for (EDFAnnotationList tmpList : this.mAnnotationLists)
            counterSize += tmpList.size();

        return counterSize;
    }

    /**
     * This method will create a copy of this data record with an empty annotation inside the first annotation list.
     * It will throw an exception when it's not possible.
     *
     * @param offset The offset to set on this new empty annotation.
     * @return An EDFDataRecord with an empty annotation if exist or a new one filled with the correct annotation.
     * @throws EDFComplianceException This exception is needed if for some reason, it's not possible to create an empty
     *                                annotation. Normally this should never arrived.
     */
    public EDFAnnotationDataRecord copyWithEmptyAnnotation(double offset) throws EDFComplianceException {
        // If the first list already starts with an empty annotation, it is replaced by a list with
        // the same annotations at the new offset and the length stays the same. Otherwise a list
        // built from null is put in front, so 3 lists become 4. This record is left unchanged.
        EDFAnnotationList[] newAnnotationList;
        boolean removeEmptyAnnotation;
        int boundAdjuster;
        int countAnnotationList;


        // Compute the correct size of the annotation data record.
        removeEmptyAnnotation = this.mAnnotationLists[0].hasFirstAnnotationEmpty();
        // For example, 3 lists give 3 when the first is already empty, and 4 otherwise.
        countAnnotationList = removeEmptyAnnotation ? this.mAnnotationLists.length : this.mAnnotationLists.length + 1;

        // Create the correct database.
        newAnnotationList = new EDFAnnotationList[countAnnotationList];

        // Fill the first position of the annotation list array.
        newAnnotationList[0] = new EDFAnnotationList(removeEmptyAnnotation ? mAnnotationLists[0].getAnnotations() : null, offset);

        // When a new first list is prepended, the remaining lists are shifted by one position.
        boundAdjuster = removeEmptyAnnotation ? 0 : -1;
        // With adjuster 0, old index i goes to new index i from 1 on, and old list 0 is dropped.
        // With -1, old index i-1 goes to new index i, so old list 0 lands at position 1.
        for (int annotationListCounter = 1; annotationListCounter < newAnnotationList.length; ++annotationListCounter)
            newAnnotationList[annotationListCounter] = this.mAnnotationLists[annotationListCounter + boundAdjuster];

        // Going through the public constructor applies the same first-annotation handling and
        // compliance check as any other record.
        return new EDFAnnotationDataRecord(newAnnotationList, (EDFAnnotationSignal) this.mSignal);
    }

    /**
     * This method will add an empty annotation inside the first annotation list of the given annotationList.
     * In the given list, the first annotation must not be empty.
     *
     * @param annotationLists The given annotationList to add an empty annotation
     * @return the new annotationList with an empty first annotation.
     */
    protected EDFAnnotationList[] getAnnotationListWithEmptyFirstAnnotation(EDFAnnotationList[] annotationLists) {
        // The array is one longer, and the given lists move to indices 1..n in their original
        // order.
        EDFAnnotationList[] newList = new EDFAnnotationList[annotationLists.length + 1];
        System.arraycopy(annotationLists, 0, newList, 1, annotationLists.length);
        // The offset is in seconds from the signal's start date to the current clock. For example,
        // a start 90 500 ms ago gives 90.5.
        double currentOffSet = (new Date().getTime() - ((EDFAnnotationSignal) this.mSignal).getStartDate().getTime()) / 1000.0D;
        newList[0] = new EDFAnnotationList(new String[]{""}, currentOffSet);
        return newList;
    }

    /**
     * This method will parse EDF Content and try to create the correct annotation list.
     *
     * @param edfContent The given edf content at the current position.
     * @return The new annotation list array.
     */
    protected EDFAnnotationList[] parseEDFContent(byte[] edfContent) throws EDFParseException {
        // Null content yields an empty array and never reaches the lexer.
        Vector<EDFAnnotationList> vector;
        EDFAnnotationLexer lexer;
        EDFAnnotationToken token;

        vector = new Vector<EDFAnnotationList>();

        if (edfContent != null) {
            // We need to instanciate a lexer.
            lexer = new EDFAnnotationLexer(edfContent);

            token = lexer.getNextToken();

            // First part of the loop, we consume the new annotation list
            while (token.getTokenType() != EDFAnnotationTokenType.EMPTY && token.getTokenType() != EDFAnnotationTokenType.ANNOTATION_LIST_SEPARATOR) {
                // Each peeked token only decides whether another list follows. goBackMark and
                // setMark bracket that peek so EDFAnnotationList reads the whole list itself.
                lexer.goBackMark();
                vector.add(new EDFAnnotationList(lexer));
                lexer.setMark();
                token = lexer.getNextToken();
            }

            // Now, the token come from the end of an annotation list.
            // We just want to check that before one of the EMPTY token, there is only ANNOTATION_LIST_SEPARATOR.
            while (token.getTokenType() != EDFAnnotationTokenType.EMPTY) {
                // After the last list, only list separators may come before the EMPTY token;
                // anything else is a parse error.
                if (token.getTokenType() != EDFAnnotationTokenType.ANNOTATION_LIST_SEPARATOR)
                    throw new EDFParseException("Unexpected value occure at the end of the parsing");
                else
                    token = lexer.getNextToken();
            }
        }
        // Lists are kept in the order they appear in the content.
        return vector.toArray(new EDFAnnotationList[0]);
    }

    /**
     * Get the content of this annotation in a readable format by the setLabel method.
     *
     * @return The content of this annotation in a readable format by the setLabel method.
     */
    @Override
    public byte[] getEDFContent() {

        // EDF stores two bytes per sample, so the record is always nbSampleData * 2 bytes. The
        // pools size their buffers on this. Content longer than that makes put throw
        // BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(this.mSignal.getNbSampleData() * 2);
        byte tmpBytes[];

        for (EDFAnnotationList tmpAnnotationList : this.mAnnotationLists) {
            tmpBytes = tmpAnnotationList.getEDFContent();
            buffer.put(tmpBytes);
            // A 0x00 byte ends each list.
            buffer.put(EDFAnnotationTokenType.K_ANNOTATION_LIST_SEPARATOR);
        }
        // The remainder is zero-filled so the returned array always has the full capacity length.
        while (buffer.position() < buffer.capacity())
            buffer.put((byte) 0x00);

        return buffer.array();
    }

    /**
     * Get a readable string representing the data inside this class.
     */
    @Override
    public String toString() {
        StringBuilder result;
        byte[] edfContent;

        result = new StringBuilder();

        for (EDFAnnotationList tmpList : this.mAnnotationLists) {
            result.append(tmpList.toString());
            result.append("\n");
        }
        edfContent = this.getEDFContent();
        result.append("EDFContent\t");
        // This uses the platform default charset, and the zero padding is included in the text.
        result.append(new String(edfContent, 0, edfContent.length));
        return result.toString();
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

        if (result && other instanceof EDFAnnotationDataRecord) {
            EDFAnnotationDataRecord candidat;
            candidat = (EDFAnnotationDataRecord) other;

            // Check runtime type
            result = this.getClass().equals(candidat.getClass());
            // Check annotation lists.
            result &= this.mAnnotationLists.length == candidat.mAnnotationLists.length;
            // The loop tests result first, so a length mismatch stops it before it indexes the
            // candidate's array.
            for (int counterAnnotationLists = 0; counterAnnotationLists < this.mAnnotationLists.length && result; ++counterAnnotationLists)
                result = this.mAnnotationLists[counterAnnotationLists].equals(candidat.mAnnotationLists[counterAnnotationLists]);
        }
        return result;
    }

    /**
     * As we override the equals method, we need to override the hashcode method.
     */
    @Override
    public int hashCode() {
        // A constant hash still keeps the equals/hashCode contract. With assertions enabled (-ea),
        // any call fails.
        assert false : "hashCode not designed";
        return 42;
    }

    public EDFAnnotationList[] getAnnotationLists() {
        // Only the array is copied; the lists inside are the same objects. Callers such as the
        // pool read element 0, so at least one list must exist.
        return this.mAnnotationLists.clone();
    }
}
