/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSObject, which no JDK ships now.
 * It only lets the project compile with --release 8; at run time the JDK's own jdk.jsobject
 * module supplies this class. There is no browser window to reach, so getWindow always fails.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    protected JSObject() {
    }

    public abstract Object call(String methodName, Object... args) throws JSException;

    public abstract Object eval(String s) throws JSException;

    public abstract Object getMember(String name) throws JSException;

    public abstract void setMember(String name, Object value) throws JSException;

    public abstract void removeMember(String name) throws JSException;

    public abstract Object getSlot(int index) throws JSException;

    public abstract void setSlot(int index, Object value) throws JSException;

    public static JSObject getWindow(Applet applet) throws JSException {
        throw new JSException("No browser window: the Java plug-in that hosted applets is gone");
    }
}
