/*
 * Turns a thrown CallbackError into a response whose body is the error itself and whose status
 * comes from its ApplicationError code. It echoes the request's Origin header as the allowed CORS
 * origin.
 */
package syneza.webstart.error;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import lombok.RequiredArgsConstructor;

@Provider
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class CallbackErrorMapper implements ExceptionMapper<CallbackError> {

    private static final int DEFAULT_HTTP_CODE = 500;

    private final Logger logger;

    /**
     * JAX-RS injects the current request here for each call.
     */
    @Context
    private HttpServletRequest request;
    
    @Override
    public Response toResponse(CallbackError error) {
        logger.log(Level.WARNING, "{0}:\n{1}", new Object[]{error.getMessage(), error.getErrorStackTrace()});

        // For example, "deviceNotFoundError" gives 404, while an unknown or null code gives
        // DEFAULT_HTTP_CODE, which is 500.
        ApplicationError appError = ApplicationError.getByErrorCode(error.getErrorCode());
        return Response.status(appError == null ? DEFAULT_HTTP_CODE : appError.getHttpCode())
                .entity(error)
                .header("Access-Control-Allow-Origin", request.getHeader("Origin"))
                .build();

    }
}
