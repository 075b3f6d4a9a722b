package com.dorvedor.java.edf.annotations;

/**
 * A token is a byte range (start, size) in the lexer buffer plus its kind. The text is read back
 * from the buffer by callers.
 */
public class EDFAnnotationToken
{
	/** The type of the token*/
	private final EDFAnnotationTokenType	mTokenType;
	/** The start position in the buffer of the token*/
	private final int						mStartToken;
	/** The token size*/
	private final int						mTokenSize;

	/**
	 * Constructor.
	 *
	 * @param tokenType
	 *            The type of the new label.
	 * @param startToken
	 *            The start position of the token in the stream.
	 * @param tokenSize
	 *            The size of the token in the stream.
	 */
	public EDFAnnotationToken(
		final EDFAnnotationTokenType tokenType, final int startToken,
		final int tokenSize)
	{
		this.mTokenType = tokenType;
		this.mStartToken = startToken;
		this.mTokenSize = tokenSize;
	}// end public EDFAnnotationToken(final EDFAnnotationTokenType tokenType, final int startToken, final int tokenSize)

	/**
	 * Returns the type of the token type. In EDF files, the specification is
	 * well-known; that's why there is the enum EDFAnnotationTokenType which defines all
	 * the different kind of tokens in EDF: float, string, operator,
	 * separators, ...
	 *
	 * @return the type of the token type.
	 */
	public EDFAnnotationTokenType getTokenType()
	{
		return this.mTokenType;
	}// end public EDFAnnotationTokenType getTokenType()

	/**
	 * Returns the start position of the token in the stream.
	 *
	 * @return the start position of the token in the stream.
	 */
	public int getStartToken()
	{
		// This is an index into the lexer buffer, valid with the copy returned by getBuffer.
		return this.mStartToken;
	}// end public int getStartToken()

	/**
	 * Returns the size of the token in the stream.
	 *
	 * @return the size of the token in the stream.
	 */
	public int getTokenSize()
	{
		// This is 1 for single-byte tokens, including EMPTY past the end of the buffer.
		return this.mTokenSize;
	}// end public int getTokenSize()
	
}
