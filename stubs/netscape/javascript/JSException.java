/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSException, which no JDK ships now.
 * It only lets the project compile with --release 8; at run time the JDK's own jdk.jsobject
 * module supplies this class.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSException() {
    }

    public JSException(String message) {
        super(message);
    }
}
