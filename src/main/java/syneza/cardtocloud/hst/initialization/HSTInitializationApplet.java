package syneza.cardtocloud.hst.initialization;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.CardException;
import syneza.cardtocloud.hst.common.HSTAppletBase;
import syneza.cardtocloud.hst.common.HSTDateTimeFormatter;
import syneza.cardtocloud.hst.common.HSTDevice;
import syneza.cardtocloud.hst.common.HSTDeviceInitializationStatus;
import syneza.cardtocloud.hst.common.HSTExceptionBase;
import syneza.cardtocloud.hst.common.HSTInitializationException;
import syneza.cardtocloud.hst.common.NoxDevice;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;

import netscape.javascript.JSObject;

/**
 * Applet that exposes two-step device initialization to page script: start it once, then poll the
 * status until it completes or fails.
 */
public class HSTInitializationApplet extends HSTAppletBase {
    @SuppressWarnings("FieldCanBeLocal")
    private static final String ERROR_INITIALIZING_DEVICE = "errorInitializingALCDevice";
    private static final String APPLET_STARTED_CALLBACK = "appletStartedCallback";

    public HSTInitializationApplet() {
        // The base class receives this applet's started-callback name and the error key it reports
        // initialization failures under.
        super(APPLET_STARTED_CALLBACK, ERROR_INITIALIZING_DEVICE);
    }
    
    /**
     * Start the device initialization on the connected HST device that was previously obtained that has the <code>originalDeviceInfo</code>.
     * After this has been called, the device's initialization status can be polled using {@link #checkInitializationStatus(JSObject, String, String, String)}.
     *
     * @param originalDeviceInfo The HST device information that was previously used to obtain a HST device object.
     * @param noxDeviceSetup The setup data applied when the device is a Nox device.
     * @param successCallback The success callback that will be called with the result.
     * @param failureCallback The failure callback.
     */
    public void startInitialization(final JSObject originalDeviceInfo, final JSObject noxDeviceSetup,
            final String successCallback, String failureCallback) {
        withPrivilegedActionExceptionHandler(failureCallback,
                new PrivilegedAction() {
                    public void execute() throws PrivilegedActionException {
                        // Device work runs inside doPrivileged so it uses this code's own
                        // permissions even when the call comes from page script. Checked
                        // exceptions from run arrive wrapped in PrivilegedActionException and
                        // propagate out of execute.
                        final Boolean allOk = AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
                            @Override
                            public Boolean run() throws CardException {
                                return withSameDeviceAction(originalDeviceInfo, new DeviceAction<Boolean>() {
                                    @Override
                                    public Boolean execute(HSTDevice device) throws HSTExceptionBase {
                                        // nox device initial setup
                                        if (device instanceof NoxDevice) {
                                            // Nox setup must come before startInitialization so
                                            // the setup is applied first. Other device types skip
                                            // it and ignore noxDeviceSetup.
                                            AppletLog.log("Nox Device Setup...");
                                            ((NoxDevice) device).deviceSetup(noxDeviceSetup, new Date());
                                        }
                                        device.startInitialization();
                                        // This always returns true, because every failure throws
                                        // instead. The success callback therefore only ever
                                        // receives true.
                                        return true;
                                    }
                                });
                            }
                        });
                        // if everything is ok up to this point, callback to success
                        javascriptInvoker.invokeCallback(successCallback, allOk);
                    }
                }
        );
    }

    /**
     * Checks the connected HST device's initialization status,
     * where the device that has originally been obtained from the <code>originalDeviceInfo</code>.
     * This should be called after the initialization of the device has been started using
     * {@link #startInitialization(JSObject, JSObject, String, String)}.
     *
     * @param originalDeviceInfo          The HST device information that was previously used to obtain a HST device object.
     * @param completedCallback           The callback invoked when initialization has completed.
     * @param stillInitializingCallback   The callback invoked while initialization is still in progress.
     * @param failureCallback             The failure callback.
     */
    public void checkInitializationStatus(final JSObject originalDeviceInfo, final String completedCallback, final String stillInitializingCallback,
                                          String failureCallback) {
        withPrivilegedActionExceptionHandler(failureCallback,
                new PrivilegedAction() {
                    public void execute() throws PrivilegedActionException {
                        // Nothing is returned here; the status callbacks are invoked from inside
                        // the device action.
                        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                            @Override
                            public Void run() throws CardException {
                                return withSameDeviceAction(originalDeviceInfo, new DeviceAction<Void>() {
                                    @Override
                                    public Void execute(final HSTDevice device) throws HSTExceptionBase {
                                        AppletLog.log("Getting device initialization status");
                                        HSTDeviceInitializationStatus status = device.getInitializationStatus();

                                        // IN_PROGRESS tells the page to poll again. COMPLETED
                                        // finishes the device before reporting. Any other status
                                        // throws, so the poll ends on the failure path.
                                        switch (status) {
                                            case IN_PROGRESS:
                                                AppletLog.log("Still initializing...");
                                                javascriptInvoker.invokeCallback(stillInitializingCallback);
                                                break;

                                            case COMPLETED:
                                                AppletLog.log("Initialization complete");

                                                // This runs before completedCallback, so if it
                                                // throws the page never hears of completion. It runs
                                                // again on every poll that sees COMPLETED.
                                                device.postInitialization(new HSTDateTimeFormatter(new Date()));
                                                javascriptInvoker.invokeCallback(completedCallback);
                                                break;

                                            default:
                                                AppletLog.log("Unexpected status: " + status);
                                                throw new HSTInitializationException("Received unexpected status");
                                        }

                                        // Void requires a null return.
                                        return null;
                                    }
                                });
                            }
                        });
                    }
                }
        );
    }
}
