/*
 * Describes one disk for a v4 VM request: a DiskAddress places it on a bus, and a DiskBackingInfo
 * gives its size and, through DiskDataSource and ImageReference, the image it is filled from. JSON
 * keys the classes don't know are skipped on read, so extra fields from Prism don't break parsing.
 */
package com.solbevo.horizon.sg.xpe.lib.model.V4;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A v4 VM disk: its bus address and what backs it (an image to copy, a size).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class V4VmDisk {

    public DiskAddress diskAddress;
    public DiskBackingInfo backingInfo;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DiskAddress {
        private String busType;
        private Integer index;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DiskBackingInfo {
        /**
         * Read and written under the JSON key "$objectType"; the builder fills in this type name
         * unless it is given another.
         */
        @JsonProperty("$objectType")
        @Builder.Default
        private String objectType = "vmm.v4.ahv.config.VmDisk";
        private Long diskSizeBytes;
        private DiskDataSource dataSource;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DiskDataSource {
        private ImageReference reference;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageReference {
        /**
         * Same "$objectType" handling as in DiskBackingInfo, with the image reference type name as
         * the builder default.
         */
        @JsonProperty("$objectType")
        @Builder.Default
        private String objectType = "vmm.v4.ahv.config.ImageReference";
        private String imageExtId;
    }
}
