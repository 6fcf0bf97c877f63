/*
 * Nested Jackson holders for cloud-init guest customization: the outer object holds a config, and
 * the config holds the user-data script and the metadata.
 */
package com.solbevo.horizon.sg.xpe.lib.model.V4;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * v4 guest customization with cloud-init: the Base64 user data and, optionally, Base64 metadata.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class V4Customization {
    private V4CloudInitConfig config;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class V4CloudInitConfig {
        /**
         * The type tag is filled in here for the no-args constructor and for Jackson. The all-args
         * constructor takes the tag as its first argument, so a caller of that constructor must
         * pass it.
         */
        @JsonProperty("$objectType")
        private String objectType = "vmm.v4.ahv.config.CloudInit";
        private V4CloudInit cloudInitScript;
        private String metadata;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class V4CloudInit {
        @JsonProperty("$objectType")
        private String objectType = "vmm.v4.ahv.config.Userdata";
        /**
         * Stored as given; nothing in this class encodes or checks it.
         */
        private String value;
    }
}
