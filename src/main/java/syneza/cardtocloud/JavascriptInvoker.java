package syneza.cardtocloud;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class JavascriptInvoker
{
	private JSObject window;

	// SLEEP_TIME_INTERVAL and SLEEP_MAX_RETRIES are used to help determine
	// how long to wait for JavaScript to accept a callback before timing out.
	public static final int SLEEP_TIME_INTERVAL = 100;
	public static final int SLEEP_MAX_RETRIES = 20;
	private static final int MAX_LOG_LENGTH = 300;
	
	// Simple helper class to invoke the JavaScript callbacks from the applet.
	public JavascriptInvoker(JSObject window)
	{
		this.window = window;
	}

	// Do not use join on functionName, escape it properly.
	public void invokeCallback(String functionName, Object... params)
	{
		// functionName goes into the statement as is. Only the params are quoted and escaped by
		// join.
		String call = functionName + "(" + join(params) + ");";
		
		// Long statements, such as those carrying data, are not logged.
		if(call.length() < MAX_LOG_LENGTH)
			AppletLog.log("Invoking the following JavaScript statement: " + call);
		
		pollForCallbackToComplete(call);
	}
	
	public JSObject getNestedMember(String memberName)
	{
		JSObject obj = window;
		
		// Example: "hexdecStreamCopy.chunks" splits into ["hexdecStreamCopy", "chunks"]
		// This is done because obj.getMember("hexdecStreamCopy.chunks") will return null,
		// whereas obj.getMember("hexdecStreamCopy").getMember("chunks") will not.
		String[] properties = memberName.split("\\."); 
		
		for(String property : properties)
			obj = (JSObject)obj.getMember(property);
		
		return obj;
	}

	public void setSlot(String memberName, int index, String value)
	{		
		getNestedMember(memberName).setSlot(index, value);
	}
	
	// Limits the amount of data transferred across JavaScript in a single slot.
	public static final int DATA_TRANSFER_LIMIT = 131072; // 2^17
	public void setToChunkedSubstrings(String member, StringBuffer s)
	{
		int len = s.length(), k;

		// Example: 300000 chars fill slots 0, 1 and 2 with 131072, 131072 and 37856 chars. Empty
		// input sets no slot, and slots past the new count keep their earlier values.
		for(k = 0; k * DATA_TRANSFER_LIMIT < len; k++)
		{
			int startIndex = k * DATA_TRANSFER_LIMIT;
			int endIndex = Math.min(startIndex + DATA_TRANSFER_LIMIT, len);
			
			setSlot(member, k, s.substring(startIndex, endIndex));
		}
	}
	
	
	private void pollForCallbackToComplete(String call)
	{
		// Sleeps before every attempt, up to 20 × 100 ms = 2 s. On timeout the call is logged and
		// dropped, and nothing is thrown.
		for(int i = 0; i < SLEEP_MAX_RETRIES; i++)
		{
			sleepForTimeInterval();

			if(attemptedSuccessfulCallback(call))
				return;
		}

		AppletLog.log("Could not call javascript method after repeated polling : " + call);
	}

	private void sleepForTimeInterval() 
	{
		try 
		{
			Thread.sleep(SLEEP_TIME_INTERVAL); 
		}
		catch(InterruptedException e) 
		{
			// Polling carries on after an interruption.
			AppletLog.log("Interruption in polling occurred");
		}
	}

	private boolean attemptedSuccessfulCallback(String call)
	{
		try
		{
			// Only JSException leads to a retry. Any other exception propagates to the caller.
			window.eval(call);
			return true;
		}
		catch(JSException e)
		{
			AppletLog.log("JSException occurred during callback attempt, will try again : " + e.getMessage());
			return false;
		}
	}

	/** Converts a list of objects to a string that is correct & safe to pass to Javascript.
	 * @param objects Objects to pass to join().
	 * @return A string consisting of objects passed to this function delimited by commas. Surrounding
	 * quotation marks will automatically be added to strings.
	 */
	private String join(Object[] objects)
	{
		if(objects == null || objects.length == 0)
			return "";

		StringBuilder builder = new StringBuilder(prepareJavaScriptObject(objects[0]));
		String separator = ", ";

		for(int i = 1; i < objects.length; i++)
			builder.append(separator).append(prepareJavaScriptObject(objects[i]));

		return builder.toString();
	}

	private static String prepareJavaScriptObject(Object object)
	{
		// JsonObject values are inserted raw as object literals. Everything else is converted with
		// toString and quoted.
		if(object instanceof JsonObject)
			return ((JsonObject) object).toJson();
		else
			return prepareJavascriptString(object.toString());
	}

	public static String prepareJavascriptString(final String value)
	{
		// Backslashes are escaped first, so the backslashes added for quotes and control
		// characters are not doubled.
		return "\"" + value.replace("\\", "\\\\").replace("'", "\\\'").replace("\"", "\\\"").
				replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
	}
}
