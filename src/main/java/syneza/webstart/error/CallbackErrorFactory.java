/*
 * Creates CallbackError instances, either from a given code and trace or with a fixed unexpected
 * code and a trace built by LogUtil.
 */
package syneza.webstart.error;

import syneza.webstart.util.LogUtil;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class CallbackErrorFactory {
	
	/**
	 * Equals ApplicationError.UNEXPECTED_ERROR's code, so CallbackErrorMapper maps it to 500.
	 */
	public static final String UNEXPECTED_ERROR_CODE = "unexpectedError";
	
	private final LogUtil logUtil;
	
	public CallbackError createCallbackError(String errorCode, String errorStackTrace) {
		
		return new CallbackError(errorCode, errorStackTrace);
	}
	
	public CallbackError createUnexpectedError(Throwable t) {
		return new CallbackError(UNEXPECTED_ERROR_CODE, logUtil.getStackTrace(t));
	}

}
