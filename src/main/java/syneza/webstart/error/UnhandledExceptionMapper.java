/*
 * Catch-all mapper for Exception. JAX-RS chooses the mapper whose type is closest to the thrown
 * class, so IllegalArgumentException and JsonParseException go to their own mappers and this
 * handles the rest. CallbackError extends Error, so it never reaches this mapper.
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

@Provider
public class UnhandledExceptionMapper implements ExceptionMapper<Exception> {

    private final CallbackErrorFactory callbackErrorFactory;
    private final Logger logger;

    @Inject
    public UnhandledExceptionMapper(CallbackErrorFactory callbackErrorFactory,
                                    Logger logger) {
        this.callbackErrorFactory = callbackErrorFactory;
        this.logger = logger;
    }

    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(Exception exception) {
        logger.log(Level.WARNING, "Unexpected Error:", exception);
        // Every exception this mapper receives gets status 500 with the unexpectedError code and
        // its trace as the body.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .header("Access-Control-Allow-Origin", request.getHeader("Origin"))
                .entity(callbackErrorFactory.createUnexpectedError(exception))
                .build();
    }
}
