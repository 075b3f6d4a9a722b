/*
 * Drives the HST download-manager applet, with a new callback context for each request. Both
 * status calls first have the applet ensure a download is running, then ask for the status of the
 * device map (serial number and product name). Their callbacks turn the applet's reply into the
 * context response: an empty map while still in progress, or a filled map with device information
 * plus nox file details or ALC device data. Nox data files are read one chunk at a time, by
 * sequence number.
 */
package syneza.diagnostics.service;

import syneza.diagnostics.service.callback.AppletCallbackContext;
import syneza.diagnostics.service.callback.AppletCallbackContextFactory;
import syneza.diagnostics.service.callback.CallbackFunction;
import syneza.diagnostics.service.callback.FailureCallback;
import syneza.diagnostics.service.dto.SimpleJSObjectFactory;
import syneza.diagnostics.service.ext.HstDownloadManagerApplet;
import syneza.webstart.error.CallbackErrorFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class HstDownloadService {
	private final AppletCallbackContextFactory contextFactory;
	private final SimpleJSObjectFactory objectFactory;
	private final CallbackErrorFactory callbackErrorFactory;
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> getNoxDownloadStatus(String serialNumber, String productName) throws Exception {
		AppletCallbackContext context =
				contextFactory.createContext(HstDownloadManagerApplet.class);
		// This callback is registered first because both ensureDownloadStarted and the status
		// check pass "failure" as their error callback name.
		context.addCallbackFunction("failure", new FailureCallback(callbackErrorFactory));
		Map<String, Object> originalDevice = new HashMap<String, Object>();
		originalDevice.put("serialNumber", serialNumber);
		originalDevice.put("productName", productName);
		
		// The status check runs only after ensureDownloadStarted has done its own checkError.
		ensureDownloadStarted(context, "failure");
		checkNoxDownloadStatus(context, originalDevice);
		// Each status callback stores a map, so this cast holds whichever one the applet calls.
		return (Map<String, Object>) context.getResponse();	
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> getAlcDownloadStatus(String serialNumber, String productName) throws Exception {
		AppletCallbackContext context =
				contextFactory.createContext(HstDownloadManagerApplet.class);
		context.addCallbackFunction("failure", new FailureCallback(callbackErrorFactory));
		Map<String, Object> originalDevice = new HashMap<String, Object>();
		originalDevice.put("serialNumber", serialNumber);
		originalDevice.put("productName", productName);

		ensureDownloadStarted(context, "failure");
		checkAlcDownloadStatus(context, originalDevice);
		return (Map<String, Object>) context.getResponse();
	}
	
	/**
	 * The empty callback only gives the applet a success name to call. It leaves the context
	 * response untouched for the status step that follows.
	 */
	private void ensureDownloadStarted(AppletCallbackContext context, String failureCallback) throws Exception {
		// the ensured-download-started callback produces no response
		context.addCallbackFunction("ensured-download-started", new CallbackFunction() {
			@Override
			public void invoke(AppletCallbackContext context, Object... params) {
			}
		});
		context.invokeAppletMethod("ensureDownloadStarted", "ensured-download-started", failureCallback);
		context.checkError();
	}
	
	private void checkNoxDownloadStatus(AppletCallbackContext context, Map<String, Object> originalDevice) throws Exception {
		context.addCallbackFunction("completed", new CallbackFunction() {

			@Override
			public void invoke(AppletCallbackContext context, Object... params) {
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("deviceInfo", params[0]);
				result.put("dataFileName", params[1]);
				// totalChunks is parsed from its string form into a Double, so "12" becomes 12.0.
				// A non-numeric value throws NumberFormatException inside the callback.
				result.put("totalChunks", Double.parseDouble(params[2].toString()));
				context.setResponse(result);
			}
		});
		
		context.addCallbackFunction("in_progress", new CallbackFunction() {
			@Override
			public void invoke(AppletCallbackContext context, Object... params) {
				// This empty map is the in-progress signal that the resource turns into 202
				// Accepted.
				context.setResponse(Collections.emptyMap());
			}
		});
		
		// The empty string sits where the ALC check passes save_file_content, so the nox status
		// registers no file-content callback.
		context.invokeAppletMethod("checkDownloadStatus", objectFactory.createJSObject(originalDevice), "completed", "", "in_progress", "failure");
		context.checkError();
	}
	
	private void checkAlcDownloadStatus(AppletCallbackContext context, Map<String, Object> originalDevice) throws Exception {
		context.addCallbackFunction("completed", new CallbackFunction() {
			@SuppressWarnings("unchecked")
			@Override
			public void invoke(AppletCallbackContext context, Object... params) {
				// completed and save_file_content can both run on one context, so each adds to the
				// existing response map instead of replacing it. Whichever runs first creates the
				// map. For example, save_file_content then completed leaves a map with both
				// deviceData and deviceInfo.
				Map<String, Object> existingContent = (Map<String, Object>) context.getResponse();
				if (existingContent == null) {
					existingContent = new HashMap<String, Object>();
				}
				existingContent.put("deviceInfo", params[0]);
				context.setResponse(existingContent);
			}
		});
		context.addCallbackFunction("save_file_content", new CallbackFunction() {
			@SuppressWarnings("unchecked")
			@Override
			public void invoke(AppletCallbackContext context, Object... params) {
				// A null file content is skipped, leaving any response already set unchanged.
				if(params[0] != null){
					Map<String, Object> existingContent = (Map<String, Object>) context.getResponse();
					if (existingContent == null) {
						existingContent = new HashMap<String, Object>();
					}
					existingContent.put("deviceData", params[0].toString());
					context.setResponse(existingContent);
				}
			}
		});
		context.addCallbackFunction("in_progress", new CallbackFunction() {
			@Override
			public void invoke(AppletCallbackContext context, Object... params) {
				context.setResponse(Collections.emptyMap());
			}
		});
		
		context.invokeAppletMethod("checkDownloadStatus", objectFactory.createJSObject(originalDevice), "completed", "save_file_content", "in_progress", "failure");
		context.checkError();
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> getNoxDataFile(String serialNumber, String productName, String dataFileName, int sequenceNumber)
			throws Exception {
		AppletCallbackContext context =
				contextFactory.createContext(HstDownloadManagerApplet.class);
		Map<String, Object> originalDevice = new HashMap<String, Object>();
		originalDevice.put("serialNumber", serialNumber);
		originalDevice.put("productName", productName);
		
		context.addCallbackFunction("postData", new CallbackFunction() {

			@Override
			public void invoke(AppletCallbackContext context, Object... params) {
				Map<String, Object> result = new HashMap<String, Object>();
				// params[0], the device information, is not used.
				result.put("dataFileName", params[1]);
				// sequenceNumber and chunkedData come from the applet's reply, not from this
				// method's arguments.
				result.put("sequenceNumber", params[2]);
				result.put("chunkedData", params[3]);
				context.setResponse(result);
			}
		});
		
		context.addCallbackFunction("failure", new FailureCallback(callbackErrorFactory));
		// Unlike the status calls, no ensureDownloadStarted step runs first; the named file chunk
		// is read directly.
		context.invokeAppletMethod("readHstNoxDataFile", objectFactory.createJSObject(originalDevice), dataFileName, sequenceNumber,
				"postData", "failure");
		context.checkError();
		return (Map<String, Object>) context.getResponse();
	}
}
