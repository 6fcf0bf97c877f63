/*
 * Lists the recovery points found for a VM; each Snapshot keeps its id, name, type, status and
 * times as raw strings, plus the VmRecoveryPoint entries that tie it to VM ids.
 */
package com.solbevo.horizon.sg.xpe.model.Snapshot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The recovery points (snapshots) found for a VM.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class Snapshots {
    private List<Snapshot> snapshotList;

    /**
     * One recovery point (dataprotection v4); vmRecoveryPoints holds the VM part.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Snapshot {
        private String extId;
        private String name;
        private String creationTime;
        private String expirationTime;
        private String recoveryPointType;
        private String status;
        /**
         * Reuses the nested type from VmRecoveryPoints; each entry's vmExtId names the VM it
         * covers.
         */
        private List<VmRecoveryPoints.VmRecoveryPoint> vmRecoveryPoints;
    }
}
