package com.dorvedor.java.edf.exceptions;

import com.dorvedor.java.edf.EDFFile;

public class EDFParseException extends Exception {
	private static final long serialVersionUID = 1;

	/**
	 * When true, the constructors that take an EDFFile append its toString() dump to the message.
	 */
	private final static boolean DUMP_EDF = true;
	
	public EDFParseException(String detailMsg) {
		super(detailMsg);
	}
	
	
	
	public EDFParseException(String detailMsg, Throwable cause)	{
		super(detailMsg, cause);
	}
	
	/**
	 * It'll provide the complete dump of the EDF which causes the exception.
	 * 
	 * @param detailMsg
	 * @param file
	 */
	public EDFParseException(String detailMsg,EDFFile file) {
		// A null file leaves the message unchanged.
		super(detailMsg + ((file!=null && DUMP_EDF) ? "\nDump: " + file.toString() : ""));
	}
	
	/**
	 * It'll provide the complete dump of the EDF which causes the exception.
	 * 
	 * @param file
	 * @param cause
	 */
	public EDFParseException(EDFFile file,Throwable cause) {
		// The message is only the dump, so it is empty when the file is null.
		super((file!=null && DUMP_EDF) ? "\nDump: " + file.toString() : "",cause);
	}
}
