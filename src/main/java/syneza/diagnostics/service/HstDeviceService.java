/*
 * Reads device information from an HST applet through a callback context. It registers success and
 * failure callbacks, has the applet run getDeviceInformation, checks for an error and returns the
 * stored response. With startDownload set it uses the download-manager applet, otherwise the
 * initialization applet.
 */
package syneza.diagnostics.service;

import syneza.cardtocloud.hst.common.HSTAppletBase;
import syneza.cardtocloud.hst.common.HSTDeviceInformation;
import syneza.cardtocloud.hst.initialization.HSTInitializationApplet;
import syneza.diagnostics.service.callback.AppletCallbackContext;
import syneza.diagnostics.service.callback.AppletCallbackContextFactory;
import syneza.diagnostics.service.callback.FailureCallback;
import syneza.diagnostics.service.callback.SimpleSuccessCallback;
import syneza.diagnostics.service.ext.HstDownloadManagerApplet;
import syneza.webstart.error.CallbackErrorFactory;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class HstDeviceService {

	private final AppletCallbackContextFactory contextFactory;
	private final CallbackErrorFactory callbackErrorFactory;

	public HSTDeviceInformation getHstDeviceInformation(boolean startDownload) throws Exception {
		Class<? extends HSTAppletBase> appletClass = startDownload ?
				HstDownloadManagerApplet.class : HSTInitializationApplet.class;
		AppletCallbackContext context = contextFactory.createContext(appletClass);

		context.addCallbackFunction("success", new SimpleSuccessCallback());
		context.addCallbackFunction("failure", new FailureCallback(callbackErrorFactory));

		// The two names refer to the callbacks registered just above.
		context.invokeAppletMethod("getDeviceInformation", "success", "failure");
		// This runs before getResponse, so an error recorded by the failure callback is checked
		// before the result is cast.
		context.checkError();

		return (HSTDeviceInformation) context.getResponse();
	}
	
}
