package com.dorvedor.java.edf.annotations;

import com.dorvedor.java.edf.IEDFValue;
import com.dorvedor.java.edf.datarecord.EDFDataRecord;
import com.dorvedor.java.edf.exceptions.EDFComplianceException;
import com.dorvedor.java.edf.exceptions.EDFParseException;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * One TAL: an offset, an optional duration and at least one annotation text.
 */
public class EDFAnnotationList implements IEDFValue
{
	/**
	 * -1 marks "no duration", so a real duration of -1 cannot be told apart from an absent one.
	 */
	public static final int		EMPTY_DURATION	= -1;
	public static final String	EMPTY_ANNOTATION= "";
	/**
	 * the value of the offset.
	 */
	protected double			mOffset;
	/**
	 * The value of the duration.
	 */
	protected float				mDuration;
	/**
	 * The value of the annotation list.
	 */
	protected String[]			mAnnotations;
	/**
	 * True if the first annotation exists but with the 'empty' string value ("") and there is no duration.
	 */
	protected final boolean		mHasFirstAnnotationEmpty;

	/**
	 * Creates a new TimeAnnotationList without duration
	 * 
	 * @param annotations
	 *            The annotations list.
	 * @param offset
	 *            The time offset.
	 */
	public EDFAnnotationList(final String[] annotations, final double offset)
	{
		this(annotations, offset, EMPTY_DURATION);
	}// end public EDFAnnotationList(final String[] annotations, final double offset)

	/**
	 * Creates a new TimeAnnotationList with duration.
	 * 
	 * @param annotations
	 *            The annotations list.
	 * @param offset
	 *            The time offset.
	 * @param duration
	 *            The duration.
	 */
	public EDFAnnotationList(final String[] annotations, final double offset, final float duration)
	{
		this.mOffset = offset;
		this.mDuration = duration;
		// There is a least one annotation in the annotation list but it could be empty.

		this.mAnnotations = annotations != null ? annotations : new String[] { EMPTY_ANNOTATION }; // if no annotation is set, default to [""]
		
		// annotations must hold at least one element, since element 0 is read here. Only null gets
		// the [""] default.
		this.mHasFirstAnnotationEmpty = this.mAnnotations[0].compareTo(EMPTY_ANNOTATION) == 0 && this.mDuration == EMPTY_DURATION;
	}// end public EDFAnnotationList(final String[] annotations, final double offset, final float duration)

	/**
	 * Creates a new TimeAnnotationList thanks to the buffer content in parameter.
	 * 
	 * @param lexer
	 *            The buffer content.
	 * @throws EDFParseException
	 *             when something bad occurred during the parse process.
	 */
	public EDFAnnotationList(final EDFAnnotationLexer lexer) throws EDFParseException
	{
		// These three calls consume tokens in sequence, so their order must not change.
		this.mOffset = getOffset(lexer);
		this.mDuration = getDuration(lexer);
		this.mAnnotations = getAnnotationList(lexer);

		this.mHasFirstAnnotationEmpty = this.mAnnotations[0].compareTo(EMPTY_ANNOTATION) == 0 && this.mDuration == EMPTY_DURATION;
	}// end public EDFAnnotationList(final EDFAnnotationLexer lexer) throws EDFParseException

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dorvedor.java.edf.IEDFValue#checkEDFCompliant()
	 */
	public void checkEDFCompliant() throws EDFComplianceException
	{
		// No test to perform here.
	}// end public void checkEDFCompliant() throws EDFComplianceException

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dorvedor.java.edf.IEDFValue#getEDFContent()
	 */
	public byte[] getEDFContent()
	{
		// size() must count exactly the bytes put below. A larger total throws
		// BufferOverflowException, and a smaller one leaves trailing zero bytes.
		ByteBuffer buffer = ByteBuffer.allocate(this.size());

		// Zero and positive offsets get an explicit '+'. Negative ones already carry '-' from
		// String.valueOf.
		if (this.mOffset >= 0.0)
		{
			buffer.put(EDFAnnotationTokenType.K_PLUS_BYTE);
		}// end if (this.mOffset >= 0.0)
		// Must use the same conversion as size().
		buffer.put(String.valueOf(EDFDataRecord.truncateDecimal(this.mOffset)).getBytes());

		if (this.mDuration != EMPTY_DURATION)
		{
			buffer.put(EDFAnnotationTokenType.K_ANNOTATION_DURATION_PREFIX);
			// String.valueOf on a float, for example 30.0f gives "30.0".
			buffer.put(String.valueOf(this.mDuration).getBytes());
		}// end if (this.mDuration != -1)

		// Each annotation is preceded by a separator, and one more closes the list. [""] gives two
		// separators in a row. The list-separator byte is not written here.
		for (String annotation : this.mAnnotations)
		{
			buffer.put(EDFAnnotationTokenType.K_ANNOTATION_SEPARATOR);
			buffer.put(annotation.getBytes());
		}// end for (String annotation : this.mAnnotations)
		buffer.put(EDFAnnotationTokenType.K_ANNOTATION_SEPARATOR);

		return buffer.array();
	}// end public byte[] getEDFContent()

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.dorvedor.java.edf.IEDFValue#size()
	 */
	public int size()
	{
		int result = 0;

		// Must match the text written in getEDFContent.
		byte[] offsetValue = String.valueOf(EDFDataRecord.truncateDecimal(this.mOffset)).getBytes();
		result += offsetValue.length;
		if (this.mOffset >= 0.0)
		{
			result++;
		}// end if (this.mOffset >= 0.0)

		if (this.mDuration != EMPTY_DURATION)
		{
			byte[] durationValue = String.valueOf(this.mDuration).getBytes();
			result += durationValue.length + 1;
		}// end if (this.mDuration != -1)

		for (String annotation : this.mAnnotations)
		{
			// Counts the bytes that getBytes writes in getEDFContent.
			result += annotation.getBytes().length + 1;
		}// end for (String annotations : this.mAnnotations)

		// This is the closing separator.
		result++;
		return result;
	}// end public int size()

	/**
	 * Returns the object human readable.
	 * 
	 * @return the object human readable.
	 */
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("Offset: " + this.mOffset + "\t");
		result.append("Duration: " + this.mDuration + "\t");
		result.append("String annotation: ");
		for (String annotation : this.mAnnotations)
		{
			result.append(annotation);
			result.append("\t");
		}// end for (String annotations : this.mAnnotations)
		return result.toString();
	}// end public String toString()

	/**
	 * Returns the double value of the offset of the annotation. You can retrieve this value thanks to the lexer.
	 * 
	 * @param lexer
	 *            the lexer.
	 * @return the double value of the offset.
	 * @throws EDFParseException
	 *             if the annotation does not contain an offset.
	 */
	protected static double getOffset(final EDFAnnotationLexer lexer) throws EDFParseException
	{
		// A copy of the lexer buffer is used to read the text behind token positions. With no sign
		// the offset is positive.
		byte[] buffer = lexer.getBuffer();
		EDFAnnotationToken token = lexer.getNextToken();
		int inversor = 1;

		// The offset generally contain the sign, if its present, make sure that the next token will be the offset token.
		// In edf specification, the operator could be only at the beginning of the string.
		if (token.getTokenType() == EDFAnnotationTokenType.OPERATOR)
		{
			// the state machine will move the cursor to the next token
			inversor = buffer[token.getStartToken()] == EDFAnnotationTokenType.K_PLUS_BYTE ? 1 : -1;
			token = lexer.getNextToken();
		}// end if (token.getTokenType() == EDFAnnotationTokenType.OPERATOR)

		if (token.getTokenType() != EDFAnnotationTokenType.FLOAT)
		{
			throw new EDFParseException("The given TAL hasn't got offset.");
		}// end if (token.getTokenType() != EDFAnnotationTokenType.FLOAT)
		// Text in a FLOAT token that is not numeric, such as "1.2.3", makes parseDouble throw
		// NumberFormatException rather than EDFParseException.
		return inversor * Double.parseDouble(new String(buffer, token.getStartToken(), token.getTokenSize()));
	}// end protected static double getOffset(final EDFAnnotationLexer lexer) throws EDFParseException

	/**
	 * Returns the float value of the duration. You can retrieve this value thanks to the lexer. If there is no duration
	 * field, it will return an erroneous value: -1.
	 * 
	 * @param lexer
	 *            the lexer.
	 * @return the float value of the duration.
	 * @throws EDFParseException
	 *             if the annotation contains a duration prefix but no duration.
	 */
	protected static float getDuration(final EDFAnnotationLexer lexer) throws EDFParseException
	{
		byte[] buffer = lexer.getBuffer();
		float result = EMPTY_DURATION;

		// The mark lets the peeked token be returned to the stream when it is not a duration
		// prefix, so getAnnotationList reads it again.
		lexer.setMark();
		EDFAnnotationToken token = lexer.getNextToken();

		if (token.getTokenType() == EDFAnnotationTokenType.DURATION_PREFIX)
		{
			token = lexer.getNextToken();
			if (token.getTokenType() != EDFAnnotationTokenType.FLOAT)
			{
				throw new EDFParseException("Get a duration prefix but not duration :" + lexer.toString());
			}// end if (token.getTokenType() != EDFAnnotationTokenType.FLOAT)
			result = Float.parseFloat(new String(buffer, token.getStartToken(), token.getTokenSize()));
		}// end if (token.getTokenType() == EDFAnnotationTokenType.DURATION_PREFIX)
		else
		{
			lexer.goBackMark();
		}// end else
		return result;
	}// end protected static float getDuration(final EDFAnnotationLexer lexer) throws EDFParseException

	/**
	 * Returns the list of annotations (always at least one, empty annotation "" could be used as default vaue when it's
	 * needed. This annotation list match to the list in the EDF file thanks to the lexer.
	 * 
	 * @param lexer
	 *            the lexer.
	 * @return the list of annotations.
	 * @throws EDFParseException
	 *             if the annotation list failed to parse.
	 */
	protected static String[] getAnnotationList(final EDFAnnotationLexer lexer) throws EDFParseException
	{
		// Only the first annotation may be empty. "SEP SEP 0" yields [""], but "SEP a SEP SEP 0"
		// fails at the list-separator check.
		Vector<String> vecResult = new Vector<String>();
		byte[] buffer = lexer.getBuffer();
		EDFAnnotationToken token = lexer.getNextToken();

		if (token.getTokenType() != EDFAnnotationTokenType.ANNOTATION_SEPARATOR)
		{
			throw new EDFParseException("An ANNOTATION_SEPARATOR was expected : " + lexer.toString());
		}// end if (token.getTokenType() != EDFAnnotationTokenType.ANNOTATION_SEPARATOR)

		// Deal with the first annotation separator, it's contains empty annotation or valid one.
		token = lexer.getNextToken();
		if(token.getTokenType() == EDFAnnotationTokenType.ANNOTATION_SEPARATOR)
		{
			vecResult.add(EMPTY_ANNOTATION);
			token = lexer.getNextToken();
		}// end if(token.getTokenType() == EDFAnnotationTokenType.ANNOTATION_SEPARATOR)

		// Do the loop for each annotation string (or float: information, could be a digit)
		while (token.getTokenType() == EDFAnnotationTokenType.STRING || token.getTokenType() == EDFAnnotationTokenType.FLOAT)
		{
			// FLOAT tokens are accepted as text, so an annotation like "123" is kept. A sign
			// inside text splits it: "a-b" gives STRING "a", then an OPERATOR, and parsing fails.
			vecResult.add(new String(buffer, token.getStartToken(), token.getTokenSize()));
			token = lexer.getNextToken();
			if (token.getTokenType() != EDFAnnotationTokenType.ANNOTATION_SEPARATOR)
			{
				throw new EDFParseException("An ANNOTATION_SEPARATOR was expected : " + lexer.toString());
			}// end if (token.getTokenType() != EDFAnnotationTokenType.ANNOTATION_SEPARATOR)

			token = lexer.getNextToken();
		}// end while (token.getTokenType() == EDFAnnotationTokenType.STRING)

		// At the end of the annotation, there is always a discriminate char, ie '\0' (ASCII value 0)
		if (token.getTokenType() != EDFAnnotationTokenType.ANNOTATION_LIST_SEPARATOR)
		{
			throw new EDFParseException("An ANNOTATION_LIST_SEPARATOR was expected : " + lexer.toString());
		}// end if (token.getTokenType() != EDFAnnotationTokenType.ANNOTATION_LIST_SEPARATOR)

		// A lone "SEP 0" after the offset reaches this point with nothing collected.
		if (vecResult.size() == 0)
		{
			throw new EDFParseException("Any annotation has been found.");
		}// end if (vecResult.size() == 0)

		return vecResult.toArray(new String[0]);
	}// end protected static String[] getAnnotationList(final EDFAnnotationLexer lexer) throws EDFParseException

	/**
	 * @return the offset as double.
	 */
	public double getOffset()
	{
		return this.mOffset;
	}// end public double getOffset()

	/**
	 * @return the duration as float. -1 is returned if there is no duration in the annotation.
	 */
	public float getDuration()
	{
		return this.mDuration;
	}// end public float getDuration()

	/**
	 * @return the list of string annotations.
	 */
	public String[] getAnnotations()
	{
		// The array is copied, but the String elements are shared.
		return mAnnotations.clone();
	}// end public String[] getAnnotations()

	/**
	 * Check if there is a special case where the first annotation exists but contains the 'empty' string value ("").
	 * Such case can be seen in some hypnogrames annotations files. It can be use to compute label record compare.
	 * 
	 * @return True if the first annotation exists but with the 'empty' string value ("");
	 */
	public boolean hasFirstAnnotationEmpty()
	{
		return mHasFirstAnnotationEmpty;
	}// end public boolean hasFirstAnnotationEmpty()

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(final Object obj)
	{
		// Is this value is a time annotation list
		boolean result = false;
		// Offsets and durations count as equal within 0.1. Two absent durations (-1 and -1) match,
		// while -1 against 0.05 does not.
		if (obj instanceof EDFAnnotationList)
		{
			result = true;
			EDFAnnotationList list = (EDFAnnotationList) obj;
			// Estimates the offset and the duration
			double offsetDelta = Math.abs(this.mOffset - list.mOffset);
			float durationDelta = Math.abs(this.mDuration - list.mDuration);

			// Check if the offset and the duration value are not far away.
			result &= offsetDelta < 0.1;
			result &= durationDelta < 0.1;

			// Subclass instances never equal base instances, even with the same values.
			result &= this.getClass().equals(list.getClass());
			result &= this.mAnnotations.length == list.mAnnotations.length;
			// Annotations are compared ignoring case.
			int counter = 0;
			while (counter < this.mAnnotations.length && result)
			{
				result &= this.mAnnotations[counter].compareToIgnoreCase(list.mAnnotations[counter]) == 0;
				counter++;
			}
		}
		return result;
	}// end public boolean equals(final Object obj)

	/**
	 * {@inheritDoc}
	 */
	public int hashCode()
	{
		// A constant hash keeps equal objects on equal hashes despite the tolerance in equals. The
		// assertion fires only when assertions are enabled.
		assert false : "hashCode not designed";
		return 42;
	}// end public int hashCode()
}
