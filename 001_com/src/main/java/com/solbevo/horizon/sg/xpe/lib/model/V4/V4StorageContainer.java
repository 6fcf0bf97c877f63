/*
 * Jackson holders for a storage container list: each entry names its container and the cluster it
 * belongs to, both by id and by name.
 */
package com.solbevo.horizon.sg.xpe.lib.model.V4;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The v4 storage container list (clustermgmt config/storage-containers).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class V4StorageContainer {
    private List<StorageContainer> data;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StorageContainer {
        private String containerExtId;
        private String name;
        private String clusterExtId;
        private String clusterName;
        /**
         * A Long, because capacities in bytes pass the int limit of 2147483647.
         */
        private Long maxCapacityBytes;
    }
}
