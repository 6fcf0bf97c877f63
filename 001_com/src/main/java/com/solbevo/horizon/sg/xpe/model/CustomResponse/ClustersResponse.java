/*
 * Carries discovery's cluster report: one ClusterInfo per cluster, each with its list of
 * ClusterHost entries.
 */
package com.solbevo.horizon.sg.xpe.model.CustomResponse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The clusters of Prism Central with their hosts, as discovery reports them.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClustersResponse {
    /**
     * Starts as an empty list, so a no-argument instance, or JSON without this key, gives an empty
     * list rather than null; the all-arguments constructor or an explicit JSON null can still set
     * null.
     */
    private List<ClusterInfo> clusterInfoList = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ClusterInfo {
        private String clusterId;
        private String clusterName;
        private String clusterType;
        private String prismCentralVersion;
        /**
         * Has no default, so it is null until set.
         */
        private List<ClusterHost> hosts;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ClusterHost {
        private String hostId;
        private String hostName;
        private String hostType;
        private String hostVersion;
    }
}
