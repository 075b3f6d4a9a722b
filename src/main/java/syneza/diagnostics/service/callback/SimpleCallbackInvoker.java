/*
 * Routes callbacks raised by an applet to the CallbackFunction registered under the callback's
 * name, passing along the context this invoker was built with. Names map to functions in a
 * synchronized map that addFunction fills.
 */
package syneza.diagnostics.service.callback;

import syneza.cardtocloud.JavascriptInvoker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import netscape.javascript.JSObject;

/**
 * Invoker that dispatches callbacks to registered {@link CallbackFunction}s.
 */
public class SimpleCallbackInvoker extends JavascriptInvoker {

    private final Map<String, CallbackFunction> callbacks = Collections.synchronizedMap(new HashMap<String, CallbackFunction>());
    private final AppletCallbackContext context;

    public SimpleCallbackInvoker(AppletCallbackContext context) {
        super(null);
        this.context = context;
    }

    @Override
    public void invokeCallback(String functionName, Object... params) {
        CallbackFunction callback = callbacks.get(functionName);
        if (callback != null) {
            callback.invoke(context, params);
        } else {
            // An unregistered name raises an exception rather than being ignored, so each callback
            // name the applet uses must be registered before the applet method is invoked.
            throw new IllegalArgumentException(String.format("Could not find callback [%s].", functionName));
        }
    }

    @Override
    public JSObject getNestedMember(String memberName) {
        // No page objects exist here, so nested member lookups yield null and slot writes do
        // nothing.
        return null;
    }

    @Override
    public void setSlot(String memberName, int index, String value) {

    }

    @Override
    public void setToChunkedSubstrings(String member, StringBuffer s) {
        // Chunked string output arrives as a single callback: the name is the member name, and the
        // one argument is the whole buffer.
        invokeCallback(member, s);
    }

    public void addFunction(String functionName, CallbackFunction function) {
        callbacks.put(functionName, function);
    }

    public AppletCallbackContext getContext() {
        return context;
    }
}
