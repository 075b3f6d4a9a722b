/*
 * Checked exception for EDF compliance failures, carrying only a message.
 */
package com.dorvedor.java.edf.exceptions;

public class EDFComplianceException extends Exception {
	private static final long serialVersionUID = -7522425512235616745L;

	public EDFComplianceException(String message) {
		super(message);
	}
}
