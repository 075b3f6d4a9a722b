/*
 * Starts device initialization on the HST initialization applet and polls whether it has finished.
 * startInitialization sends a device map of serial number and product name, plus an optional nox
 * setup object. Once checkError passes, it reports success as a fixed allOk map.
 * isInitializationComplete registers one callback for each outcome, each storing an
 * OperationProgress, and returns that value's completed flag.
 */
package syneza.diagnostics.service;

import syneza.cardtocloud.hst.initialization.HSTInitializationApplet;
import syneza.diagnostics.service.callback.AppletCallbackContext;
import syneza.diagnostics.service.callback.AppletCallbackContextFactory;
import syneza.diagnostics.service.callback.CallbackFunction;
import syneza.diagnostics.service.callback.FailureCallback;
import syneza.diagnostics.service.callback.SimpleSuccessCallback;
import syneza.diagnostics.service.dto.SimpleJSObject;
import syneza.diagnostics.service.dto.SimpleJSObjectFactory;
import syneza.webstart.error.CallbackErrorFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class HstInitializationService {

	private final AppletCallbackContextFactory contextFactory;
	private final SimpleJSObjectFactory objectFactory;
	private final CallbackErrorFactory callbackErrorFactory;

	public Map<String, Object> startInitialization(String serialNumber, String productName)
			throws Exception {
		return invokeInitialization(serialNumber, productName, null);
	}
	
	public Map<String, Object> startInitialization(String serialNumber, String productName, Map<String, Object> noxSetupMap)
			throws Exception {
		return invokeInitialization(serialNumber, productName, noxSetupMap);
	}

	private Map<String, Object> invokeInitialization(String serialNumber, String productName, Map<String, Object> noxSetupMap)
			throws Exception {
		AppletCallbackContext context =
				contextFactory.createContext(HSTInitializationApplet.class);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("serialNumber", serialNumber);
		values.put("productName", productName);
		
		context.addCallbackFunction("success", new SimpleSuccessCallback());
		context.addCallbackFunction("failure", new FailureCallback(callbackErrorFactory));

		// Only a non-null setup map is converted, so the plain initialization passes null in this
		// argument position to the applet.
		SimpleJSObject noxSetup = null;
		if (noxSetupMap != null) {
			noxSetup = objectFactory.createJSObject(noxSetupMap);
		}
		
		// The argument order is device object, nox setup, success name, failure name.
		context.invokeAppletMethod("startInitialization", objectFactory.createJSObject(values),
				noxSetup, "success", "failure");
		context.checkError();

		// The reply carries no applet data. On success the result is always allOk=true, and a
		// recorded failure is handled by checkError just above. The map returned cannot be
		// changed.
		return Collections.singletonMap("allOk", Boolean.TRUE);
	}

	public boolean isInitializationComplete(String serialNumber, String productName)
			throws Exception {
		AppletCallbackContext context =
				contextFactory.createContext(HSTInitializationApplet.class);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("serialNumber", serialNumber);
		values.put("productName", productName);

		// completed and stillInProgress are the outcome names passed to checkInitializationStatus
		// below, alongside failure.
		context.addCallbackFunction("completed", new CallbackFunction() {

			@Override
			public void invoke(AppletCallbackContext context, Object... params) {
				context.setResponse(OperationProgress.COMPLETED);
			}
		});

		context.addCallbackFunction("stillInProgress", new CallbackFunction() {
			@Override
			public void invoke(AppletCallbackContext context, Object... params) {
				context.setResponse(OperationProgress.STILL_IN_PROGRESS);
			}
		});

		context.addCallbackFunction("failure", new FailureCallback(callbackErrorFactory));

		context.invokeAppletMethod("checkInitializationStatus", objectFactory.createJSObject(values),
				"completed", "stillInProgress", "failure");
		context.checkError();
		// The cast needs one of the two outcome callbacks to have stored a value. COMPLETED gives
		// true, which the resource answers with 204. STILL_IN_PROGRESS gives false, which becomes
		// 202.
		return ((OperationProgress) context.getResponse()).isCompleted();
	}

}
