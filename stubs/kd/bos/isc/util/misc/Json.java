// Stand-in for the host platform: JSON text to plain Java values (Map, List, String, Number, Boolean); hands on to Jackson.
package kd.bos.isc.util.misc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static Object toObject(String json) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, Object.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getOriginalMessage(), e);
        }
    }
}
