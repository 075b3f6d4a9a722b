package syneza.cardtocloud.common;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.CardException;
import syneza.cardtocloud.JavascriptInvoker;
import syneza.cardtocloud.Utils;

import java.security.PrivilegedActionException;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class EcoAppletBase extends JApplet {

    private static final long serialVersionUID = 1L;

    protected JavascriptInvoker javascriptInvoker;

    private String startedCallback;
    private String errorReadingCard;

    protected static final String NEW_CARD_DETECTED = "newCardDetected";

    public EcoAppletBase(final String startedCallback, final String errorReadingCard) {
        this.startedCallback = startedCallback;
        this.errorReadingCard = errorReadingCard;
    }

    /**
     * Creates the JavaScript invoker for the browser window, invokes the
     * started callback if one is configured, then runs post start-up.
     */
    @Override
    public void start() {
        javascriptInvoker = new JavascriptInvoker(JSObject.getWindow(this));

        String callbackFunction = getParameter(startedCallback);
        if (callbackFunction != null) {
            javascriptInvoker.invokeCallback(callbackFunction);
        }
        postStartUp();
    }

    /**
     * Sets the JavaScript invoker.
     */
    public void setJavascriptInvoker(JavascriptInvoker javascriptInvoker) {
        this.javascriptInvoker = javascriptInvoker;
    }

    protected void postStartUp() {
    }

    /**
     * Process an {@link PrivilegedActionException} in a consistent way.
     * <p>
     * Information is logged for more detail than would be provided by an
     * exception alone.
     */
    protected void handlePrivilegedActionException(
            final String failureCallback, final PrivilegedActionException e) {
        String errorCode = "";
        Exception wrappedException = e.getException();
        if (wrappedException instanceof CardException) {
            errorCode = ((CardException) wrappedException).getErrorCode();
        } else {
            errorCode = errorReadingCard;
        }
        AppletLog.log("Exception occurred : " + errorCode, e);
        javascriptInvoker.invokeCallback(failureCallback, errorCode, Utils.getStackTrace(e));
    }

}
