package com.dorvedor.java.edf.annotations;

import com.dorvedor.java.edf.header.EDFHeaderProperties;

/**
 * Token kinds produced by EDFAnnotationLexer. OFFSET is never produced by the lexer, since an
 * offset comes out as an optional OPERATOR followed by a FLOAT. The byte constants below form the
 * reserved set that ends FLOAT and STRING tokens. K_UNSIGNED_FLOAT_AUTHORIZED_BYTES is only
 * checked for the first byte of a float.
 */
public enum EDFAnnotationTokenType
{
	/**
	 * The TAL list (usually get from the EDF file annotations 1).
	 */
	ANNOTATION_LIST_SEPARATOR,
	/**
	 * The separator sign (like the '@' in emails).
	 */
	ANNOTATION_SEPARATOR,
	/**
	 * The duration prefix sign which is necessary for the duration.
	 */
	DURATION_PREFIX,
	/**
	 * The offset of the TAL.
	 */
	OFFSET,
	/**
	 * A float (positive) value, like the duration or offset value.
	 */
	FLOAT,
	/**
	 * The '+' or '-' sign (they symbolize the offset/duration sign).
	 */
	OPERATOR,
	/**
	 * Other characters in US-ASCII (not only US-ASCII).
	 */
	STRING,
	/**
	 * When we reach the end of the buffer.
	 */
	EMPTY;
	
	/**
	 * The empty string marker.
	 */
	public static final String	K_ANNOTATION_EMPTY				= "";
	/**
	 * The positive value symbolized by this character.
	 */
	public static final byte	K_PLUS_BYTE						= "+".getBytes()[0];
	/**
	 * The negative value symbolized by this character.
	 */
	public static final byte	K_LESS_BYTE						= "-".getBytes()[0];
	/**
	 * The char that announces the duration.
	 */
	public static final byte	K_ANNOTATION_DURATION_PREFIX	= (byte) '\25';
	/**
	 * The separator between annotations.
	 */
	public static final byte	K_ANNOTATION_SEPARATOR			= (byte) '\24';
	/**
	 * The special char that is the symbol to stop the reading of the TAL. This character is equivalent to the '\0'
	 * string (ASCII value 0).
	 */
	public static final byte	K_ANNOTATION_LIST_SEPARATOR		= (byte) 0;
	/**
	 * The list of bytes which are authorized to be in a unsigned float.
	 */
	public static final byte[]	K_UNSIGNED_FLOAT_AUTHORIZED_BYTES = EDFHeaderProperties
															.buildByteBuffer("0123456789.");

}
