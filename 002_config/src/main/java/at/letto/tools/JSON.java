package at.letto.tools;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Conversion between objects and JSON text. Unknown properties in the text are ignored.
 */
public class JSON {

    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Object of that class read from the JSON text; null for null or unreadable text */
    public static <T> T jsonToObj(String json, Class<T> c) {
        if (json == null) return null;
        try {
            return mapper.readValue(json, c);
        } catch (Exception e) {
            return null;
        }
    }

    /** JSON text of the object; null if it cannot be written */
    public static String objToJson(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (Exception e) {
            return null;
        }
    }
}
