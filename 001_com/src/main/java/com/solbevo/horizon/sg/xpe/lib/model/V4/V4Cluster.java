/*
 * Jackson maps a cluster list answer into nested holders: the list under data, then for each
 * cluster its ids, name and config, with the build version and functions.
 */
package com.solbevo.horizon.sg.xpe.lib.model.V4;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The v4 cluster list (clustermgmt config/clusters).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class V4Cluster {
    /**
     * Stays null when the answer has no data property.
     */
    private List<Cluster> data;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Cluster {
        private String extId;
        private String name;
        private Config config;

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Config {
            private BuildInfo buildInfo;
            private List<String> clusterFunction;

            @Data
            @NoArgsConstructor
            @AllArgsConstructor
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class BuildInfo {
                /**
                 * Kept as the text Prism sends; nothing here parses it.
                 */
                private String version;
            }
        }
    }
}
