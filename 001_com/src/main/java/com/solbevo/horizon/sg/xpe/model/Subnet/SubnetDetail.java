/*
 * Describes a v4 subnet: its type, whether its IP addresses are managed, and an IpUsage count of
 * MACs, free IPs and assigned IPs.
 */
package com.solbevo.horizon.sg.xpe.model.Subnet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One subnet as the v4 networking API describes it, with its IP usage.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubnetDetail {
    private String extId;
    private String name;
    private String subnetType;
    /**
     * A primitive boolean, so it reads as false when the JSON omits it, unlike the nullable
     * Integer counts in IpUsage.
     */
    private boolean ipamManaged;
    private IpUsage ipUsage;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IpUsage {
        private Integer numMacs;
        private Integer numFreeIPs;
        private Integer numAssignedIPs;
    }
}
