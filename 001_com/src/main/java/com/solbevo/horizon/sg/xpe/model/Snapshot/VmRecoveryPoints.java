/*
 * The outer class has no fields and only holds VmRecoveryPoint, the per-VM part of a recovery
 * point, which links its own id to the VM id and the consistency group id.
 */
package com.solbevo.horizon.sg.xpe.model.Snapshot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The VM recovery points of a recovery point.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VmRecoveryPoints {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VmRecoveryPoint {
        private String extId;
        private String vmExtId;
        private String consistencyGroupExtId;
    }
}
