package syneza.diagnostics.service.callback;

/**
 * Interface that needs to be used for registration with {@link AppletCallbackContext}.
 */
public interface CallbackFunction {

    /**
     * This function will be invoked if a callback is finished and references this {@link CallbackFunction} via name.
     *
     * @param context The context this callback was created for.
     * @param params Parameters from the callback.
     */
    public void invoke(AppletCallbackContext context, Object... params);
}
