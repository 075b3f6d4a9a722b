package syneza.diagnostics.service.callback;

/**
 * The simplest implementation of a {@link CallbackFunction}.
 */
public class SimpleSuccessCallback implements CallbackFunction {

    @Override
    public void invoke(AppletCallbackContext context, Object... params) {
        // Keeps only the first parameter. Called with no parameters, this throws
        // ArrayIndexOutOfBoundsException.
        context.setResponse(params[0]);
    }
}
