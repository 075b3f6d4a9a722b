/*
 * Finds the attached device and runs caller-supplied work against it for the JavaScript side.
 * withDeviceAction probes both the HID path and the volume path, and refuses the case where both
 * answer. It then hands an HSTDevice to a DeviceAction and releases the HID handle afterwards.
 * withSameDeviceAction adds a check that the device still matches identity data the JavaScript
 * side captured earlier. getDeviceInformation wraps the flow in a privileged block and sends the
 * result, or a privileged-action failure, to named callbacks.
 */
package syneza.cardtocloud.hst.common;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.CardException;
import syneza.cardtocloud.MultipleDevicesFoundException;
import syneza.cardtocloud.common.EcoAppletBase;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import netscape.javascript.JSObject;

public class HSTAppletBase extends EcoAppletBase {

    public HSTAppletBase(String startedCallback, String errorReadingCard) {
        super(startedCallback, errorReadingCard);
    }

    /**
     * A unit of work run against whichever device was found; withDeviceAction returns its result
     * unchanged.
     */
    protected interface DeviceAction<T> {
        T execute(HSTDevice device) throws CardException;
    }

    protected interface PrivilegedAction {
        void execute() throws PrivilegedActionException;
    }

    /**
     * Reads the live device's info and throws HSTDeviceChangedException before action runs if its
     * serial number or product name differs from the JavaScript object's, so the action only
     * reaches the expected unit.
     */
    protected <T> T withSameDeviceAction(final JSObject originalDeviceInfo, final DeviceAction<T> action) throws CardException {
        return withDeviceAction(new DeviceAction<T>() {
            @Override
            public T execute(HSTDevice device) throws CardException {
                AppletLog.log("Getting device info");
                HSTDeviceInformation info = device.getDeviceInfo();
                if (!info.isSameDevice(originalDeviceInfo)) {
                    AppletLog.log("Different device: " + originalDeviceInfo.toString());
                    throw new HSTDeviceChangedException("Different device: " + originalDeviceInfo.toString());
                }

                return action.execute(device);
            }
        });
    }

    /**
     * Both probes run every time so that two connected devices are refused with
     * MultipleDevicesFoundException instead of one being picked silently. If neither probe
     * answers, the result is HSTDeviceNotFoundException.
     */
    protected <T> T withDeviceAction(DeviceAction<T> action) throws CardException {
        AppletLog.log("Start fresh round of detection");
        boolean isApnealink = false;
        try {
            isApnealink = isApneaLinkPresent();
        } catch (HSTDeviceUnsupportedException e) {
            // An unsupported device or several HID devices is a definite answer, so these
            // propagate instead of falling through to the volume probe.
            throw e;
        } catch (MultipleDevicesFoundException e) {
            throw e;
        } catch (Exception e) {
            // Any other HID probe failure counts as absence, so the volume probe still gets its
            // chance.
            AppletLog.log("Moving on because Nox might be present");
        }
        boolean isNox = false;
        try {
            // Only PrivilegedActionException is swallowed here; a MultipleDevicesFoundException
            // from the volume locator propagates.
            isNox = isNoxPresent();
        } catch (PrivilegedActionException e) {
            AppletLog.log("Moving on because Apnealink could have been detected");
        }

        if (isNox && isApnealink) {
            throw new MultipleDevicesFoundException("");
        }
        if (isApnealink) {
            return tryApnealinkDownload(action);
        } else if (isNox) {
            return tryNoxDownload(action);
        } else {
            throw new HSTDeviceNotFoundException("");
        }
    }

    /**
     * Opens the HID device only to see whether one exists and closes it at once;
     * tryApnealinkDownload opens it again for the real work.
     */
    private boolean isApneaLinkPresent() throws CardException {
        CedarHIDAPI hidInterface = CedarHIDAPI.getInstance();
        HSTCedarDevice device = hidInterface.getDevice();
        if (device != null) {
            device.close();
            return true;
        }
        return false;
    }

    private boolean isNoxPresent() throws PrivilegedActionException, MultipleDevicesFoundException {
        return NoxDeviceUtils.cardVolumeLocator.locateNoxVolume() != null;
    }

    private <T> T tryApnealinkDownload(DeviceAction<T> action) throws CardException {
        HSTCedarDevice device = null;
        T retVal = null;
        try {
            device = CedarHIDAPI.getInstance().getDevice();
            retVal = action.execute(device);
        } finally {
            // Runs whether the action returned or threw, so the HID handle is released; device
            // stays null if getDevice itself threw.
            if (device != null) {
                device.close();
            }
        }
        return retVal;
    }

    /**
     * Locates the volume again and reads its device info. It takes the first character of the
     * canonical path as the drive letter, so a volume at E:\ gives 'E'.
     */
    private <T> T tryNoxDownload(DeviceAction<T> action) throws CardException {
        try {
            File noxVol = NoxDeviceUtils.cardVolumeLocator.locateNoxVolume();

            HSTDeviceInformation deviceInfo = NoxDeviceUtils.getNoxDeviceInfo(noxVol);

            char driveLetter = noxVol.getCanonicalPath().charAt(0);
            return action.execute(new NoxDevice(deviceInfo, driveLetter));
        } catch (PrivilegedActionException e) {
            // Any privileged action exception that reaches here is considered a HSTException.
            throw new HSTException("PrivilegedActionException");
        } catch (IOException e) {
            // An IOException, such as one from resolving the canonical path, is reported as no
            // device found.
            throw new HSTDeviceNotFoundException("");
        }
    }

    /**
     * Routes a PrivilegedActionException to handlePrivilegedActionException with the failure
     * callback name; other exceptions are not caught here.
     */
    protected void withPrivilegedActionExceptionHandler(String failureCallback, PrivilegedAction action) {
        try {
            action.execute();
        } catch (PrivilegedActionException e) {
            handlePrivilegedActionException(failureCallback, e);
        }
    }

    /**
     * A hook called with the open device right after its info is read in getDeviceInformation. The
     * base version does nothing, so subclasses can add work that needs the same connection.
     */
    protected void onDeviceInfoQuery(HSTDevice device) throws CardException {

    }

    /**
     * Passes the device information to the success callback.
     */
    public void getDeviceInformation(final String successCallback, final String failureCallback) {
        withPrivilegedActionExceptionHandler(failureCallback, new PrivilegedAction() {
            public void execute() throws PrivilegedActionException {
                // doPrivileged wraps the checked CardException thrown by run in a
                // PrivilegedActionException, which the surrounding handler turns into the failure
                // callback.
                HSTDeviceInformation info = AccessController.doPrivileged(new PrivilegedExceptionAction<HSTDeviceInformation>() {
                    @Override
                    public HSTDeviceInformation run() throws CardException {
                        return withDeviceAction(getDeviceInfoAction);
                    }

                    private DeviceAction<HSTDeviceInformation> getDeviceInfoAction = new DeviceAction<HSTDeviceInformation>() {
                        @Override
                        public HSTDeviceInformation execute(HSTDevice device) throws CardException {
                            HSTDeviceInformation info = device.getDeviceInfo();
                            onDeviceInfoQuery(device);
                            return info;
                        }
                    };
                });
                // Reached only when detection and the info read both succeeded.
                javascriptInvoker.invokeCallback(successCallback, info);
            }
        });
    }
}
