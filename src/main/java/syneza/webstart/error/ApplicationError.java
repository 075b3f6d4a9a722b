/*
 * Pairs each error code string sent to clients with the HTTP status used for it. Device errors use
 * 404 and the rest use 500.
 */
package syneza.webstart.error;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum ApplicationError {

    DEVICE_NOT_FOUND("deviceNotFoundError", 404),
    DEVICE_CHANGED("deviceChanged", 404),
    DEVICE_UNSUPPORTED("deviceUnsupported", 404),
    MULTIPLE_DEVICE_ERROR("multipleDeviceError", 404),
    DOWNLOAD_ERROR("downloadError", 500),
    HID_ERROR("hidError", 500),
    LOAD_LIBRARY_ERROR("loadLibraryError", 500),
    INITIALIZATION_ERROR("initializationError", 500),
    ALC_INITIALIZATION_ERROR("errorInitializingALCDeviceError", 500),
    DOWNLOAD_ALC_ERROR("errorDownloadingALCDevice", 500),
    UNEXPECTED_ERROR("unexpectedError", 500);

    private String errorCode;
    private int httpCode;

    /**
     * Scans values() in declaration order and returns null for a null or unmatched code. Callers
     * must handle null, as CallbackErrorMapper does by falling back to 500.
     */
    public static ApplicationError getByErrorCode(String errCode) {
        if(errCode != null) {
            for (ApplicationError error : values()) {
                if (error.getErrorCode().equals(errCode)) {
                    return error;
                }
            }
        }
        return null;
    }
}
