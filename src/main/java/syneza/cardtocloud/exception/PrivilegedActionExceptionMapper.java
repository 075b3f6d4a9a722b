/*
 * JAX-RS mapper that turns a PrivilegedActionException into a 403 Forbidden whose body is a
 * callback error, with the caller's Origin echoed in Access-Control-Allow-Origin. The error code
 * starts as CardToCloudApplet.ERROR_READING_CARD and is replaced by the CardException's own code
 * when that is what the privileged action threw. The stack trace sent along is that of the outer
 * exception.
 */
package syneza.cardtocloud.exception;

import syneza.cardtocloud.CardException;
import syneza.cardtocloud.CardToCloudApplet;
import syneza.webstart.error.CallbackErrorFactory;
import syneza.webstart.util.LogUtil;

import java.security.PrivilegedActionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class PrivilegedActionExceptionMapper 
  implements ExceptionMapper<PrivilegedActionException> {

  private final Logger logger;
  private final LogUtil logUtil;
  private final CallbackErrorFactory callbackErrorFactory;
  @Context
  private HttpServletRequest request;

  @Inject
  public PrivilegedActionExceptionMapper(Logger logger, LogUtil logUtil, CallbackErrorFactory callbackErrorFactory) { 
    this.logger = logger;
    this.logUtil = logUtil;
    this.callbackErrorFactory = callbackErrorFactory;
  }

  public Response toResponse(PrivilegedActionException e) { 
    logger.log(Level.FINER, "PrivilegedActionExceptionMapper toResponse() " + e.getMessage() );

    String errorCode = CardToCloudApplet.ERROR_READING_CARD; //default error code
    // getException returns the checked exception the privileged action threw; an exception of any
    // other type keeps the default code.
    Exception wrappedException = e.getException();
    if (wrappedException instanceof CardException) 
    {
      CardException ce = (CardException)wrappedException;
      errorCode = ce.getErrorCode(); //error code from CardException
    }
    return Response.status(Response.Status.FORBIDDEN).
      header("Access-Control-Allow-Origin",request.getHeader("Origin")).
      entity(callbackErrorFactory.createCallbackError(errorCode, logUtil.getStackTrace(e))).  
      build();
  }
}
