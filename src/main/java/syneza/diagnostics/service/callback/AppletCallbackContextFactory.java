package syneza.diagnostics.service.callback;

import syneza.cardtocloud.common.EcoAppletBase;
import syneza.diagnostics.service.EcoAppletCache;
import syneza.webstart.error.CallbackErrorFactory;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

/**
 * Generates new {@link AppletCallbackContext} objects.
 */
@AllArgsConstructor(onConstructor = @__(@Inject))
public class AppletCallbackContextFactory {

    private final CallbackErrorFactory callbackErrorFactory;
    private final EcoAppletCache hstAppletCache;

    /**
     * Generates a new {@link AppletCallbackContext} object
     *
     * @param appletClass Class of the applet to take from the applet cache.
     * @param <T> Type of the applet.
     * @return The applet context.
     * @throws Exception If any problems occured.
     */
    public <T extends EcoAppletBase> AppletCallbackContext createContext(Class<T> appletClass) throws Exception  {

        // Every call builds a new context around whatever applet the cache returns. Constructing
        // it registers the context's invoker on that applet.
        T applet = hstAppletCache.getApplet(appletClass);
        return new AppletCallbackContext(applet, callbackErrorFactory);
    }
}
