/*
 * Turns malformed JSON request bodies, reported by Jackson as JsonParseException, into a 400
 * response. The body is an unexpectedError CallbackError carrying the parser's trace, and the
 * event is logged at WARNING with the Origin echoed for CORS.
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

import org.codehaus.jackson.JsonParseException;

@Provider
public class JsonParseExceptionMapper implements ExceptionMapper<JsonParseException> {

    private final CallbackErrorFactory callbackErrorFactory;
    private final Logger logger;

    @Inject
    public JsonParseExceptionMapper(CallbackErrorFactory callbackErrorFactory,
                                    Logger logger) {
        this.callbackErrorFactory = callbackErrorFactory;
        this.logger = logger;
    }

    /**
     * JAX-RS injects the current request here.
     */
    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(JsonParseException exception) {
        logger.log(Level.WARNING, "Invalid Input:", exception);
        // The parser exception's message and trace, including the position in the input where
        // parsing failed, end up in the response body.
        return Response.status(Response.Status.BAD_REQUEST)
                .header("Access-Control-Allow-Origin", request.getHeader("Origin"))
                .entity(callbackErrorFactory.createUnexpectedError(exception))
                .build();
    }
}
