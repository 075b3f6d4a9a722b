package syneza.diagnostics.service.ext;

import syneza.cardtocloud.hst.download.HSTDownloadApplet;
import syneza.cardtocloud.hst.download.HSTDownloadThread;

/**
 * Extension to {@link HSTDownloadApplet} to add a method so the status
 * can directly be requested from the page.
 */
public class HstDownloadManagerApplet extends HSTDownloadApplet {

    private static final long serialVersionUID = 1L;

    /**
     * Method that can be used directly from the page to ensure the downloadThread
     * is started and has not failed.
     *
     * @param successCallback The callback in case the thread is started.
     * @param failureCallback The callback in case the thread could not be started.
     */
    public void ensureDownloadStarted(String successCallback, String failureCallback) {
        // Device information is requested again only when no thread exists or the last one failed.
        // Otherwise the success callback gets the device of the thread already started.
        if (downloadThread == null || downloadThread.getStatus() == HSTDownloadThread.HSTDownloadThreadStatus.FAILED) {
            getDeviceInformation(successCallback, failureCallback);
        } else {
            javascriptInvoker.invokeCallback(successCallback, downloadThread.getDeviceInfo());
        }
    }
}
