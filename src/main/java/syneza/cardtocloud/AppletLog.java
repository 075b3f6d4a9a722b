/*
 * Gathers log messages in one static buffer shared by all callers and echoes each one to standard
 * output. Messages sent through log are kept only while the logging flag is on; the logAlways
 * variants keep them regardless, and getLog returns everything gathered so far.
 */
package syneza.cardtocloud;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class AppletLog {
    
    private static final StringBuilder logStr = new StringBuilder();
    /**
     * Off by default, so log calls are dropped until code in this package sets the flag.
     */
    protected static boolean loggingOn = false;
    
    private AppletLog() {        
    }

	public static void log(String message) {
        if (loggingOn) {
            logStr.append(message).append("\n");
            System.out.println(message);
        }
    }
	
	/**
	 * The stack trace is rendered to text first; both pieces then go through log, so neither is
	 * kept while logging is off.
	 */
	public static void log(String message, Throwable t) {
	    StringWriter sw = new StringWriter();
	    t.printStackTrace(new PrintWriter(sw));
        log(message);
        log(sw.toString());
	}
    
    public static void logAlways(String message) {
        logStr.append(message).append("\n");
        System.out.println(message);
    }

    public static void logAlways(String message, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        logAlways(message);
        logAlways(sw.toString());
    }

    public static String getLog() {
        return logStr.toString();
    }
	
}
