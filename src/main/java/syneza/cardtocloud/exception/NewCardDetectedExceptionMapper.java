/*
 * JAX-RS mapper that turns a NewCardDetectedException into a 400 Bad Request. Its body is a
 * callback error built from the exception message and its stack trace. The current request is
 * injected through @Context so its Origin header can be echoed in Access-Control-Allow-Origin,
 * which lets a cross-origin caller read the error.
 */
package syneza.cardtocloud.exception;

import syneza.webstart.error.CallbackErrorFactory;
import syneza.webstart.util.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NewCardDetectedExceptionMapper 
  implements ExceptionMapper<NewCardDetectedException> {

  private final Logger logger;
  private final LogUtil logUtil;
  private final CallbackErrorFactory callbackErrorFactory;
  @Context
  private HttpServletRequest request;

  @Inject
  public NewCardDetectedExceptionMapper(Logger logger, LogUtil logUtil, CallbackErrorFactory callbackErrorFactory) { 
    this.logger = logger;
    this.logUtil = logUtil;
    this.callbackErrorFactory = callbackErrorFactory;
  }

  public Response toResponse(NewCardDetectedException e) { 
    logger.log(Level.FINER, "NewCardDetectedExceptionMapper toResponse() " + e.getMessage() );
    // getHeader returns null when the request has no Origin header.
    return Response.status(Response.Status.BAD_REQUEST).
      header("Access-Control-Allow-Origin",request.getHeader("Origin")).
      entity(callbackErrorFactory.createCallbackError(e.getMessage(), logUtil.getStackTrace(e))).  
      build();
  }
}
