/*
 * Holds one image with its source and checksum. Each nested type carries its own $objectType tag,
 * which names the variant.
 */
package com.solbevo.horizon.sg.xpe.lib.model.V4;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A v4 image (vmm content/images): a disk image imported from a URL source.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class V4Image {
    private String extId;
    private String name;
    private String type;
    private Source source;
    private Checksum checksum;
    /**
     * Held in bytes as a Long, so images larger than 2147483647 bytes fit.
     */
    private Long sizeBytes;

    /**
     * objectType has no default here, so a built Source carries whatever the caller sets, or null
     * if nothing is set.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Source {
        @JsonProperty("$objectType")
        private String objectType;
        private String url;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Checksum {
        @JsonProperty("$objectType")
        private String objectType;
        private String hexDigest;
    }
}
