/*
 * Carries an error code and a stack-trace string as the response body. Because it extends Error,
 * catch (Exception) blocks do not catch it.
 */
package syneza.webstart.error;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class CallbackError extends Error {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private final String errorCode;

    @JsonProperty
    private final String errorStackTrace;

    public CallbackError(String errorCode, String errorStackTrace) {
        this.errorCode = errorCode;
        this.errorStackTrace = errorStackTrace;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    /**
     * Returning the code makes log lines show errorCode rather than a null message.
     */
    @Override
    public String getMessage() {
        return errorCode;
    }

}
