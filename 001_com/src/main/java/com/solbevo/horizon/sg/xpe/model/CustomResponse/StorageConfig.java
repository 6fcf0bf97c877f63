/*
 * Carries discovery's storage container report; each StorageContainerObject names a container and
 * the cluster it belongs to, by id and by name.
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
 * The storage containers of Prism Central, as discovery reports them.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StorageConfig {
    /**
     * Defaults to an empty list, so an unset report is empty rather than null.
     */
    private List<StorageContainerObject> storageContainers = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StorageContainerObject {
        private String id;
        private String name;
        private String clusterId;
        private String clusterName;
    }
}
