/*
 * Builds read-only JSObjects whose members are looked up in a map, either given directly or parsed
 * from JSON with Jackson.
 */
package syneza.diagnostics.service.dto;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import javax.inject.Inject;

import lombok.AllArgsConstructor;

/**
 * Factory to create a JSObject.
 */
@AllArgsConstructor(onConstructor = @__({@Inject}))
public class SimpleJSObjectFactory {

    private final ObjectMapper objectMapper;

    public SimpleJSObject createJSObject(final Map<String, Object> values) {
        return new SimpleJSObject() {

            @Override
            public Object getMember(String key) {
                // Reads the captured map on every lookup, so later changes to it show through; an
                // absent key gives null.
                return values.get(key);
            }
        };
    }

    public SimpleJSObject createJSObject(String json) throws Exception {
        // The JSON must be an object at the top level; nested objects and arrays arrive as
        // Jackson's default untyped maps and lists.
        Map<String, Object> values = objectMapper.readValue(json, new TypeReference<Map<String, Object>>(){});
        return createJSObject(values);
    }
}
