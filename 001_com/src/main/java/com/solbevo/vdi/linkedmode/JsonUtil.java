package com.solbevo.vdi.linkedmode;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.linkedmode.vipa.VipaException;

/**
 * JSON conversion of VIPA payloads. Numbers read back as Integer, Long or Double as their size
 * and form require; maps and lists as LinkedHashMap and ArrayList.
 */
public class JsonUtil {

    private static final ObjectMapper mapper = new ObjectMapper();

    private JsonUtil() {
    }

    /**
     * @param value the object to write (maps, lists, strings, numbers, booleans or beans)
     * @return its JSON text
     * @throws VipaException if it cannot be written
     */
    public static String toJson(Object value) throws VipaException {
        try {
            return mapper.writeValueAsString(value);
        } catch (Exception e) {
            throw new VipaException("Unable to serialize VIPA payload: " + e.getMessage());
        }
    }

    /**
     * @param json JSON text
     * @param type the class to read it as
     * @return the value, or null for JSON null
     * @throws VipaException if the text is not valid JSON of that type
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> T fromJson(String json, Class type) throws VipaException {
        if (json == null) {
            return null;
        }
        try {
            return (T) mapper.readValue(json, type);
        } catch (Exception e) {
            throw new VipaException("Unable to parse VIPA payload: " + e.getMessage());
        }
    }
}
