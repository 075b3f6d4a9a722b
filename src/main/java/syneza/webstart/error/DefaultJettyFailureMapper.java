/*
 * Maps RESTEasy Failure exceptions to a plain-text response. Each failure is logged at WARNING
 * with its stack trace, and the request Origin is echoed into Access-Control-Allow-Origin.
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

import org.jboss.resteasy.spi.Failure;

@Provider
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class DefaultJettyFailureMapper implements ExceptionMapper<Failure> {

    private final Logger logger;

    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(Failure failure) {
        logger.log(Level.WARNING, "Invalid Request:", failure);
        // The status is whatever code the Failure carries, so this mapper adds no status of its
        // own.
        return Response.status(failure.getErrorCode())
                .header("Access-Control-Allow-Origin", request.getHeader("Origin"))
                .header("content-type", "text/plain")
                .entity(failure)
                .build();
    }
}
