/*
 * Names the storage container of a v3 VM disk by kind, uuid and name. It shares its simple name
 * with CustomResponse.StorageConfig, so each import must pick the right package.
 */
package com.solbevo.horizon.sg.xpe.model.VirtualMachine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a v3 VM disk is stored.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StorageConfig {
    private StorageContainerReference storage_container_reference;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StorageContainerReference {
        private String kind;
        private String uuid;
        private String name;
    }
}
