package com.dorvedor.java.edf.annotations;

import javax.swing.text.BadLocationException;

/**
 * Lexer for EDF annotation records (TALs). Because the annotations can have different lengths and types, the lexer
 * parses the buffer in order to get tokens of the types defined in EDFAnnotationTokenType. The class allows the user
 * (a parser most of the time) to go backward to a previously stored mark when it's needed.
 */
public class EDFAnnotationLexer
{
	/**
	 * The buffer source.
	 */
	private final byte[]	mBuffer;
	/**
	 * The position of the cursor in the buffer
	 */
	private int				mCursor;
	/**
	 * The last mark position.
	 */
	private int				mMark;

	/**
	 * The buffer is copied, so later changes to the caller's array cannot shift what the token
	 * offsets point at.
	 */
	public EDFAnnotationLexer(final byte[] buffer)
	{
		this.mBuffer = buffer.clone();
		this.mCursor = 0;
		this.mMark = 0;
	}

	/**
	 * Reads and returns the next token. When the buffer source is terminated, it returns the TokenType.EMPTY.
	 * 
	 * @return The token read.
	 */
	public synchronized EDFAnnotationToken getNextToken()
	{
		EDFAnnotationToken result = null;
		// If we reach the end of the buffer
		if (this.mCursor >= this.mBuffer.length)
		{
			// Past the end, every call returns EMPTY and still advances the cursor, so the cursor
			// can exceed the buffer length. setMark() with no argument then marks the end of the
			// buffer.
			result = new EDFAnnotationToken(EDFAnnotationTokenType.EMPTY, this.mCursor, 1);
			this.mCursor++;
		} // end if (this.mCursor >= this.mBuffer.length)
		// If we read an operator char
		else if (this.mBuffer[this.mCursor] == EDFAnnotationTokenType.K_LESS_BYTE || this.mBuffer[this.mCursor] == EDFAnnotationTokenType.K_PLUS_BYTE)
		{
			// Operators are tested before floats, so a sign is never part of a FLOAT token. The
			// sign is returned as its own one-byte token.
			result = new EDFAnnotationToken(EDFAnnotationTokenType.OPERATOR, this.mCursor, 1);
			this.mCursor++;
		} // end else if (this.mBuffer[this.mCursor] == '-' || this.mBuffer[this.mCursor] == '+')
		// If we read an annotation separator
		else if (this.mBuffer[this.mCursor] == EDFAnnotationTokenType.K_ANNOTATION_SEPARATOR)
		{
			result = new EDFAnnotationToken(EDFAnnotationTokenType.ANNOTATION_SEPARATOR, this.mCursor, 1);
			this.mCursor++;
		} // end else if (this.mBuffer[this.mCursor] == '\24')
		// If we read a duration prefix
		else if (this.mBuffer[this.mCursor] == EDFAnnotationTokenType.K_ANNOTATION_DURATION_PREFIX)
		{
			result = new EDFAnnotationToken(EDFAnnotationTokenType.DURATION_PREFIX, this.mCursor, 1);
			this.mCursor++;
		} // end else if (this.mBuffer[this.mCursor] == '\25')
		// If we read an annotation list separator
		else if (this.mBuffer[this.mCursor] == EDFAnnotationTokenType.K_ANNOTATION_LIST_SEPARATOR)
		{
			result = new EDFAnnotationToken(EDFAnnotationTokenType.ANNOTATION_LIST_SEPARATOR, this.mCursor, 1);
			this.mCursor++;
		} // end else if (this.mBuffer[this.mCursor] == 0)
		// If we read a float
		else if (contain(EDFAnnotationTokenType.K_UNSIGNED_FLOAT_AUTHORIZED_BYTES, this.mBuffer[this.mCursor]))
		{
			// A float only has to start with a digit or '.'. It then runs to the next reserved
			// byte, so "12.5x" becomes one FLOAT token of size 5.
			int tmpCursor = this.mCursor + 1; // To not read the fist char to skip it directly
			while (tmpCursor < this.mBuffer.length && isNotReservedChar(this.mBuffer[tmpCursor]))
			{
				tmpCursor++;
			} // end while (tmpCursor < this.mBuffer.length && isNotReservedChar(this.mBuffer[tmpCursor]))

			result = new EDFAnnotationToken(EDFAnnotationTokenType.FLOAT, this.mCursor, tmpCursor - this.mCursor);
			this.mCursor = tmpCursor;
		} // end else if (contain(EDFAnnotationTokenType.K_UNSIGNED_FLOAT_AUTHORIZED_BYTES, this.mBuffer[this.mCursor]))
		// If we read a string
		else
		{
			// The first byte is never reserved, because every reserved byte is handled above. A
			// STRING therefore has a size of at least 1 and the cursor always moves.
			int tmpCursor = this.mCursor;
			while (tmpCursor < this.mBuffer.length && isNotReservedChar(this.mBuffer[tmpCursor]))
			{
				tmpCursor++;
			}// end while (cursor < this.mBuffer.length && isNotReservedChar(this.mBuffer[tmpCursor]))

			result = new EDFAnnotationToken(EDFAnnotationTokenType.STRING, this.mCursor, tmpCursor - this.mCursor);
			this.mCursor = tmpCursor;
		}// end else (contain(EDFAnnotationTokenType.K_UNSIGNED_FLOAT_AUTHORIZED_BYTES, this.mBuffer[this.mCursor]))
		return result;
	}

	/**
	 * Check if the byte given is authorized in a label.
	 * 
	 * @param byteVal
	 *            The byte to check.
	 * @return true is the character belongs the authorised chars.
	 */
	private boolean isNotReservedChar(final byte byteVal)
	{
		// The reserved set is exactly the single-byte token kinds. A '+' or '-' inside text ends
		// the STRING there.
		return byteVal != EDFAnnotationTokenType.K_LESS_BYTE && byteVal != EDFAnnotationTokenType.K_PLUS_BYTE
				&& byteVal != EDFAnnotationTokenType.K_ANNOTATION_SEPARATOR
				&& byteVal != EDFAnnotationTokenType.K_ANNOTATION_DURATION_PREFIX && byteVal != EDFAnnotationTokenType.K_ANNOTATION_LIST_SEPARATOR;
	}

	/**
	 * Initialize the cursor at its previous position stored before with a mark. This method is thread-safe.
	 */
	public synchronized void goBackMark()
	{
		// The mark starts at 0, so calling this without a prior setMark rewinds to the start of
		// the buffer.
		this.mCursor = this.mMark;
	}

	/**
	 * Stores a new marker at the given position: this position could be used later with the {@link goBackMark} method.
	 * This method is set synchronized to be thread-safe.
	 * 
	 * @param position
	 *            The position to store.
	 * @throws BadLocationException
	 *             When you give a position that is out of the buffer size.
	 */
	public synchronized void setMark(final int position) throws BadLocationException
	{
		// position == length is accepted, so a mark can sit just after the last byte, where the
		// next token is EMPTY.
		if (position >= 0 && position <= this.mBuffer.length)
		{
			this.mMark = position;
		}// end if (position >= 0 && position <= this.mBuffer.length)
		else
		{
			throw new BadLocationException("You tried to add a mark at a bad position", position);
		}// end else if (position >= 0 && position <= this.mBuffer.length)
	}

	/**
	 * Stores a new marker at the current cursor position: this position could be used later with the {@link goBackMark}
	 * method. This method is set synchronized to be thread-safe.
	 */
	public synchronized void setMark()
	{
		try
		{
			this.setMark(Math.min(this.mCursor, this.mBuffer.length));
		}// end try
		catch (BadLocationException e)
		{
			// The position is always in range, so this is not reached.
			e.printStackTrace();
		}// end catch (BadLocationException e)
	}

	/**
	 * Check if the given byte could be found in the values passed.
	 * 
	 * @param values
	 *            The different values authorized.
	 * @param value
	 *            The byte to test.
	 * @return true if its contains the byte given.
	 */
	private boolean contain(final byte[] values, final byte value)
	{
		// This is a linear scan that stops at the first match.
		boolean result = false;
		int counterValue = 0;
		while (counterValue < values.length && !result)
		{
			result = values[counterValue] == value;
			counterValue++;
		}// end while (counterValue < values.length && !result)
		return result;
	}

	/**
	 * Returns the value of the record buffer. It's useful because the user can get the value when its parse the content.
	 * 
	 * @return The value of the record buffer.
	 */
	public byte[] getBuffer()
	{
		// A copy is returned, but it holds the same bytes the token offsets index.
		return this.mBuffer.clone();
	}

	/**
	 * Returns the object human readable.
	 * 
	 * @return the object human readable.
	 */
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("Cursor\t");
		result.append(this.mCursor);
		result.append("\n");
		result.append("Mark\t");
		result.append(this.mMark);
		result.append("\n");
		result.append("Buffer\t");
		// Decodes with the platform default charset.
		result.append(new String(this.mBuffer, 0, this.mBuffer.length));
		return result.toString();
	}
}
