/*
 * Provides one shared Jackson ObjectMapper that ignores unknown JSON fields when reading and
 * leaves out null fields when writing.
 */
package com.solbevo.vdi.provider.hpe.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class HpeJsonConfig {

    private HpeJsonConfig() {
    }

    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

}
