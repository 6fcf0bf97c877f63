package com.solbevo.horizon.sg.xpe.lib.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The one Jackson mapper of the library: unknown properties in Prism answers are skipped and null
 * fields are left out of request bodies.
 */
public final class CustomObjectMapper {
    private static final ObjectMapper INSTANCE = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private CustomObjectMapper() {
    }

    public static ObjectMapper getInstance() {
        return INSTANCE;
    }
}
