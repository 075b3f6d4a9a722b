/*
 * Exposes HST diagnostics over JAX-RS. Each endpoint validates its query parameters with
 * HstInputValidator, then delegates to the device, initialization or download service and wraps
 * the result in a Response. Long-running work is polled: the status endpoints answer 202 Accepted
 * while the device is still busy, and 204 or 200 with a body once it is done.
 */
package syneza.diagnostics.jaxrs;

import syneza.diagnostics.service.HstDeviceService;
import syneza.diagnostics.service.HstDownloadService;
import syneza.diagnostics.service.HstInitializationService;

import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor = @__(@Inject))
@Path("/")
public class HstServerResource {
	private final HstDeviceService deviceService;
	private final HstInitializationService initializationService;
	private final HstDownloadService downloadService;
	private final HstInputValidator inputValidator;
	
	@Path("/deviceInformation")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDeviceInformation(@QueryParam("startDownload") boolean startDownload) throws Exception {
		// startDownload picks which applet reads the device. A missing query parameter binds to
		// false, since the parameter is a primitive boolean.
		return Response.ok(deviceService.getHstDeviceInformation(startDownload)).build();
	}
	
	@Path("/initialization")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public Response initialize(@QueryParam("serialNumber") String serialNumber,
			@QueryParam("productName") String productName) throws Exception {
		inputValidator.validateSerialNumAndProductName(serialNumber, productName);
		// 202 Accepted means initialization was started, not finished. Clients then poll
		// /initialization/status.
		return Response.status(HttpServletResponse.SC_ACCEPTED).
				entity(initializationService.startInitialization(serialNumber, productName)).build();
	}
	
	@Path("/nox/initialization")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public Response initializeNox(@QueryParam("serialNumber") String serialNumber,
			@QueryParam("productName") String productName, Map<String, Object> noxSetup) throws Exception {
		inputValidator.validateSerialNumAndProductName(serialNumber, productName);
		// The body is checked after the query parameters, so a missing productName is reported
		// before any nox setup problem.
		inputValidator.validateNoxSetup(noxSetup);
		return Response.status(HttpServletResponse.SC_ACCEPTED).
				entity(initializationService.startInitialization(serialNumber, productName, noxSetup)).build();
	}
	
	@Path("/initialization/status")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response checkInitializationStatus(@QueryParam("serialNumber") String serialNumber,
			@QueryParam("productName") String productName) throws Exception {
		inputValidator.validateSerialNumAndProductName(serialNumber, productName);
		
		// 204 No Content means done and 202 means still running, so callers repeat this request
		// until they get 204.
		if (initializationService.isInitializationComplete(serialNumber, productName)) {
			return Response.status(HttpServletResponse.SC_NO_CONTENT).build();
		} else {
			return Response.status(HttpServletResponse.SC_ACCEPTED).build();
		}
	}
	
	@Path("/nox/download/status")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getNoxDownloadStatus(@QueryParam("serialNumber") String serialNumber,
			@QueryParam("productName") String productName) throws Exception {
		inputValidator.validateSerialNumAndProductName(serialNumber, productName);
		
		Map<String, Object> result = downloadService.getNoxDownloadStatus(serialNumber, productName);
		// The service returns an empty map while the download is still running, which becomes 202
		// with no body. A non-empty map means it has finished and is returned with 200.
		if (result.isEmpty()) {
			return Response.status(Status.ACCEPTED).build();
		}
		return Response.ok(result).build();
	}
	
	@Path("/download/status")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAlcDownloadStatus(@QueryParam("serialNumber") String serialNumber,
			@QueryParam("productName") String productName) throws Exception {
		inputValidator.validateSerialNumAndProductName(serialNumber, productName);
		
		Map<String, Object> result = downloadService.getAlcDownloadStatus(serialNumber, productName);
		// Same rule as the nox status: an empty map gives 202, and a filled map gives 200 with the
		// ALC result.
		if (result.isEmpty()) {
			return Response.status(Status.ACCEPTED).build();
		}
		return Response.ok(result).build();
	}

	
	@Path("/nox/datafile")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getNoxDataFile(@QueryParam("serialNumber") String serialNumber,
			@QueryParam("productName") String productName, @QueryParam("dataFileName") String dataFileName,
			@QueryParam("sequenceNumber") Integer sequenceNumber) throws Exception {
		inputValidator.validateSerialNumAndProductName(serialNumber, productName);
		inputValidator.validateDataFileName(dataFileName);
		// sequenceNumber is boxed, so a missing parameter arrives as null and is rejected here.
		// Unboxing it into the service's int parameter would throw NullPointerException.
		inputValidator.validateSequenceNumber(sequenceNumber);
		Map<String, Object> noxData = downloadService.getNoxDataFile(serialNumber, productName, dataFileName, sequenceNumber);
		return Response.status(HttpServletResponse.SC_OK).
				entity(noxData).build();
	}
	
}
