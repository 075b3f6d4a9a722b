/*
 * Turns the error code and stack trace that an applet passes to a failure callback into a
 * CallbackError stored on the context, where checkError will throw it.
 */
package syneza.diagnostics.service.callback;

import syneza.webstart.error.CallbackErrorFactory;

import lombok.AllArgsConstructor;

/**
 * Transforms a callback error to a {@link syneza.webstart.error.CallbackError}.
 */
@AllArgsConstructor
public class FailureCallback implements CallbackFunction {

    private final CallbackErrorFactory callbackErrorFactory;

    @Override
    public void invoke(AppletCallbackContext context, Object... params) {

        String errorCode = "";
        String errorStackTrace = "";
        // Missing or null arguments keep the empty strings above, so a call with no parameters
        // still records an error.
        if (params.length > 0 && params[0] != null) {
            errorCode = params[0].toString();
        }
        if (params.length > 1 && params[1] != null) {
            errorStackTrace = params[1].toString();
        }
        context.setError(callbackErrorFactory.createCallbackError(errorCode, errorStackTrace));
    }
}
