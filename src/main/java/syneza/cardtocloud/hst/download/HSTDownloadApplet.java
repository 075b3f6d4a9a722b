package syneza.cardtocloud.hst.download;

import syneza.cardtocloud.AppletLog;
import syneza.cardtocloud.CardException;
import syneza.cardtocloud.hst.common.HSTAppletBase;
import syneza.cardtocloud.hst.common.HSTDevice;
import syneza.cardtocloud.hst.common.HSTDownloadException;
import syneza.cardtocloud.hst.common.HSTHIDException;
import syneza.cardtocloud.hst.common.NoxDevice;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import netscape.javascript.JSObject;

/**
 * Applet that downloads the data of the connected HST device. Querying the device information
 * starts the download on its own thread; the page then polls the status and, for a Nox device,
 * reads the data file chunk by chunk. Callbacks run on the caller's thread.
 */
public class HSTDownloadApplet extends HSTAppletBase {
    private static final long serialVersionUID = 1L;
    private static final String ERROR_DOWNLOADING_DEVICE = "errorDownloadingALCDevice";
    private static final String APPLET_STARTED_CALLBACK = "appletStartedCallback";
    private static final String DEVICE_CHANGED_ERROR = "deviceChanged";

    protected HSTDownloadThread downloadThread;

    public HSTDownloadApplet() {
        super(APPLET_STARTED_CALLBACK, ERROR_DOWNLOADING_DEVICE);
    }

    /**
     * Starts a new download of the queried device, while it is still open.
     */
    @Override
    protected void onDeviceInfoQuery(HSTDevice device) throws CardException {
        HSTDownloadThread thread = new HSTDownloadThread(device.getDeviceInfo(), device instanceof NoxDevice, getDriveRoot(device));
        AppletLog.log("Starting download of device " + thread.getDeviceInfo().getSerialNumber());
        thread.start();
        downloadThread = thread;
    }

    /**
     * The root of the device's drive, e.g. 'E' gives "E:".
     */
    protected File getDriveRoot(HSTDevice device) throws HSTHIDException {
        return new File(device.getDriveLetter() + ":");
    }

    /**
     * Reports the download of the device the page saw: in progress, failed, or completed with the
     * Nox data file's name and chunk count, or with the HID device's data in saveFileContentCallback.
     */
    public void checkDownloadStatus(final JSObject originalDevice, final String completedCallback,
            final String saveFileContentCallback, final String inProgressCallback, final String failureCallback) {
        withPrivilegedActionExceptionHandler(failureCallback, new PrivilegedAction() {
            public void execute() throws PrivilegedActionException {
                AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                    @Override
                    public Void run() throws CardException {
                        HSTDownloadThread thread = getDownloadThread(originalDevice);
                        switch (thread.getStatus()) {
                            case RUNNING:
                                javascriptInvoker.invokeCallback(inProgressCallback);
                                break;
                            case FAILED:
                                throw thread.getError();
                            default:
                                if (thread.isNoxDevice()) {
                                    javascriptInvoker.invokeCallback(completedCallback, thread.getDeviceInfo(),
                                            thread.getDataFileName(), thread.getTotalChunks());
                                } else {
                                    javascriptInvoker.setToChunkedSubstrings(saveFileContentCallback, new StringBuffer(thread.getContent()));
                                    javascriptInvoker.invokeCallback(completedCallback, thread.getDeviceInfo());
                                }
                        }
                        return null;
                    }
                });
            }
        });
    }

    /**
     * Passes chunk number sequenceNumber (from 0) of the completed Nox data file to postDataCallback.
     */
    public void readHstNoxDataFile(final JSObject originalDevice, final String dataFileName, final int sequenceNumber,
            final String postDataCallback, String failureCallback) {
        withPrivilegedActionExceptionHandler(failureCallback, new PrivilegedAction() {
            public void execute() throws PrivilegedActionException {
                AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                    @Override
                    public Void run() throws CardException {
                        HSTDownloadThread thread = getDownloadThread(originalDevice);
                        if (thread.getStatus() != HSTDownloadThread.HSTDownloadThreadStatus.COMPLETED || !thread.isNoxDevice()
                                || !thread.getDataFileName().equals(dataFileName)) {
                            throw new HSTDownloadException("No downloaded data file " + dataFileName);
                        }
                        if (sequenceNumber < 0 || sequenceNumber >= thread.getTotalChunks()) {
                            throw new HSTDownloadException("No chunk " + sequenceNumber + " in " + dataFileName);
                        }
                        javascriptInvoker.invokeCallback(postDataCallback, thread.getDeviceInfo(), dataFileName,
                                sequenceNumber, thread.getChunk(sequenceNumber));
                        return null;
                    }
                });
            }
        });
    }

    private HSTDownloadThread getDownloadThread(JSObject originalDevice) throws CardException {
        HSTDownloadThread thread = downloadThread;
        if (thread == null) {
            throw new HSTDownloadException("No download started");
        }
        if (!thread.getDeviceInfo().isSameDevice(originalDevice)) {
            AppletLog.log("Different device: " + originalDevice);
            throw new CardException(DEVICE_CHANGED_ERROR, "Different device: " + originalDevice);
        }
        return thread;
    }
}
