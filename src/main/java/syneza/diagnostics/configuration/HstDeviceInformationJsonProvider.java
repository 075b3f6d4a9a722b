package syneza.diagnostics.configuration;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import syneza.cardtocloud.hst.common.HSTDeviceInformation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

/**
 * Writes HSTDeviceInformation with the ObjectMapper that JacksonConfig supplies. Every other body
 * is left to the JSON provider that reads the org.codehaus annotations.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class HstDeviceInformationJsonProvider extends JacksonJsonProvider {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return false;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return HSTDeviceInformation.class.isAssignableFrom(type) && super.isWriteable(type, genericType, annotations, mediaType);
    }
}
