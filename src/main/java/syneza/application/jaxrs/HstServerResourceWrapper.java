/*
 * Serves the inherited diagnostics resource under the /hst path, with its four services and input
 * validator supplied by constructor injection.
 */
package syneza.application.jaxrs;

import syneza.diagnostics.jaxrs.HstInputValidator;
import syneza.diagnostics.jaxrs.HstServerResource;
import syneza.diagnostics.service.HstDeviceService;
import syneza.diagnostics.service.HstDownloadService;
import syneza.diagnostics.service.HstInitializationService;

import javax.inject.Inject;
import javax.ws.rs.Path;

@Path("/hst")
public class HstServerResourceWrapper extends HstServerResource {

    /**
     * Each argument goes to the superclass constructor in the same position, so the order here
     * must match that constructor's parameters.
     */
    @Inject
    public HstServerResourceWrapper(HstDeviceService deviceService, HstInitializationService initializationService,
            HstDownloadService downloadService, HstInputValidator inputValidator) {
        super(deviceService, initializationService, downloadService, inputValidator);
    }

}
