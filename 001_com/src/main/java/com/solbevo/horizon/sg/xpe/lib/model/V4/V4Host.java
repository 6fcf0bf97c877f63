/*
 * Jackson holders for a host list answer: data holds one entry per host with its id, name, type
 * and hypervisor details. Unknown properties are skipped at every level.
 */
package com.solbevo.horizon.sg.xpe.lib.model.V4;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The v4 host list of a cluster (clustermgmt config/clusters/{id}/hosts).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class V4Host {
    private List<Host> data;

    /**
     * The nested classes are static, so Jackson can create them without an outer instance.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Host {
        private String extId;
        private String hostName;
        private String hostType;
        private Hypervisor hypervisor;

        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Hypervisor {
            private String fullName;
            /**
             * Text as Prism sends it; no enum restricts the values.
             */
            private String type;
        }
    }
}
