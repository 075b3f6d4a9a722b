/*
 * Reports a download failure under error code "downloadError" with the given message.
 */
package syneza.cardtocloud.hst.common;

public class HSTDownloadException extends HSTExceptionBase {

    private static final String DOWNLOAD_ERROR_CODE = "downloadError";

    public HSTDownloadException(String message) {
        super(DOWNLOAD_ERROR_CODE, message);
    }
}
