package syneza.diagnostics.configuration;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.VersionUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import syneza.cardtocloud.hst.common.HSTDeviceInformation;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Provider;

import lombok.AllArgsConstructor;

/**
 * Provider for the ObjectMapper that adds serialization logic for the HSTDeviceInformation bean.
 */
@AllArgsConstructor(onConstructor = @__(@Inject))
public class ConfiguredObjectMapperProvider implements Provider<ObjectMapper> {

	private final ObjectMapper objectMapper;

	@Override
	public ObjectMapper get() {
		StdSerializer<HSTDeviceInformation> hstDeviceInformationSerializer =
				new StdSerializer<HSTDeviceInformation>(HSTDeviceInformation.class) {

					// serialize json from bean without extraneous quoting - the bean already includes
					// the json string.
					@Override
					public void serialize(final HSTDeviceInformation value, final JsonGenerator jgen,
										  final SerializerProvider provider) throws IOException {
						jgen.writeStartObject();
						final String json = value.toJson();
						// replace single quotation marks with double ones and drop the outer braces
						jgen.writeRaw(json.replaceAll("'", "\""), 1, json.length() - 2);
						jgen.writeEndObject();
					}
				};

		SimpleModule module = new SimpleModule("DiagnosticsModule",
				VersionUtil.versionFor(this.getClass()));
		module.addSerializer(hstDeviceInformationSerializer);
		// This registers the module on the injected mapper itself. HstModule scopes this provider
		// as a singleton, so the registration normally happens once.
		objectMapper.registerModule(module);
		return objectMapper;
	}
}
