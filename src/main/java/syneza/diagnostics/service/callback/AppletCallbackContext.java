/*
 * Calls a method on an applet by name through reflection and gathers what the applet reports back
 * through callbacks. The constructor installs a SimpleCallbackInvoker on the applet. Functions
 * registered with addCallbackFunction are run by that invoker, and they write into this context
 * through setResponse, setError or the attributes. A caller registers its functions first, then
 * calls invokeAppletMethod, then reads the outcome with checkError and getResponse.
 */
package syneza.diagnostics.service.callback;

import syneza.cardtocloud.common.EcoAppletBase;
import syneza.webstart.error.CallbackError;
import syneza.webstart.error.CallbackErrorFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains all relevant methods to handle callbacks.
 */
public class AppletCallbackContext {

    /**
     * Set by failure callbacks or by an exception from the invoked applet method; nothing here
     * clears it, so it stays until overwritten.
     */
    private CallbackError error = null;
    private Object response = null;
    /**
     * Wrapped in a synchronized map, so single puts and gets from callback threads and the caller
     * are serialized.
     */
    private Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());

    private final EcoAppletBase applet;
    private final SimpleCallbackInvoker callbackInvoker;
    private final CallbackErrorFactory callbackErrorFactory;

    public AppletCallbackContext(EcoAppletBase applet, CallbackErrorFactory callbackErrorFactory) {
        this.applet = applet;
        this.callbackInvoker = new SimpleCallbackInvoker(this);
        this.callbackErrorFactory = callbackErrorFactory;
        // Installing the invoker on the applet routes the applet's callbacks to the functions
        // registered on this context.
        applet.setJavascriptInvoker(callbackInvoker);
    }

    public void addCallbackFunction(String functionName, CallbackFunction function) {
        callbackInvoker.addFunction(functionName, function);
    }

    public void invokeAppletMethod(String methodName, Object... params) throws IllegalAccessException {

        // Scans the applet class's public methods, inherited ones included, and invokes only the
        // first one whose name matches and whose parameters each accept the given arguments.
        methodLoop:
        for (Method method : applet.getClass().getMethods()) {
            if (method.getName().equals(methodName)) {

                //-- Check parameters
                int matchedParams = 0;
                Class<?>[] paramTypes = method.getParameterTypes();
                if (paramTypes.length == params.length) {
                    for (int i = 0; i < paramTypes.length; i++) {
                        // A null argument matches any parameter type, and primitive parameters are
                        // compared through their wrapper class. Example: arguments ("id", 5) match
                        // run(String, int) because Integer is assignable to wrapPrimitive(int) =
                        // Integer, but they do not match run(String, long), since an Integer is
                        // not a Long.
                        if (params[i] == null || wrapPrimitive(paramTypes[i]).isAssignableFrom(params[i].getClass())) {
                            matchedParams++;
                        } else {
                            continue methodLoop;
                        }
                    }
                }

                //-- If no match, continue method loop
                if (paramTypes.length != params.length || matchedParams != params.length) {
                    // Also reached when the counts differ, because the loop never ran; with zero
                    // arguments, a no-arg method passes both checks.
                    continue methodLoop;
                }

                try {
                    // Reflection unboxes wrapper arguments for primitive parameters, and an
                    // IllegalAccessException propagates to the caller as declared.
                    method.invoke(applet, params);
                } catch (InvocationTargetException e) {
                    // An exception thrown by the applet method itself is recorded as an unexpected
                    // error for checkError to raise, not rethrown here.
                    setError(callbackErrorFactory.createUnexpectedError(e.getTargetException()));
                }
                // getMethods returns methods in no fixed order, so when two overloads both accept
                // the arguments, either may be the one invoked.
                return;
            }
        }
        throw new IllegalArgumentException(
                String.format("Applet [%s] does not have any method with the name of [%s] and the given parameters: %s",
                        applet.getClass().getSimpleName(),
                        methodName,
                        Arrays.toString(params)
                )
        );
    }

    public void setError(CallbackError error) {
        this.error = error;
    }

    public CallbackError getError() {
        return this.error;
    }

    /**
     * Check if any exception occurred and throw it.
     */
    public void checkError() {
        if (error != null) {
            // The error is not cleared, so calling checkError again throws the same object.
            throw error;
        }
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Map<String, Object> getAttributes() {
        // A read-only view backed by the live map, so later setAttribute calls show through it.
        return Collections.unmodifiableMap(attributes);
    }

    /**
     * Maps a primitive type to its wrapper so it can be compared with the runtime class of a boxed
     * argument; reference types come back unchanged.
     */
    private Class<?> wrapPrimitive(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }

        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == long.class) return Long.class;
        if (c == short.class) return Short.class;
        if (c == void.class) return Void.class;
        return c;
    }
}
