/*
 * Serves the inherited card resource endpoints under the /c2c path, passing the injected card
 * service to the superclass.
 */
package syneza.application.jaxrs;

import syneza.cardtocloud.jaxrs.CardResource;
import syneza.cardtocloud.service.CardService;

import javax.inject.Inject;
import javax.ws.rs.Path;

@Path("/c2c")
public class CardResourceWrapper extends CardResource {

    @Inject
    public CardResourceWrapper(CardService cardService) {
        super(cardService);
    }
    
}
