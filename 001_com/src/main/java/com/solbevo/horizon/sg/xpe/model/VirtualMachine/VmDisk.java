/*
 * Maps one VM disk or CD-ROM from JSON, with its device type, size, storage settings and the
 * entity it was created from. Unknown JSON properties are ignored.
 */
package com.solbevo.horizon.sg.xpe.model.VirtualMachine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solbevo.horizon.sg.xpe.model.EntityReference;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A v3 VM disk or CD-ROM.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VmDisk {
    private String uuid;
    private DeviceProperties device_properties;
    /**
     * Boxed, so a size missing from the JSON stays null rather than 0.
     */
    private Long disk_size_mib;
    private StorageConfig storage_config;
    private EntityReference data_source_reference;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeviceProperties {
        private String device_type;
        /**
         * Kept as a raw map, so whatever address keys the JSON holds pass through without a typed
         * model.
         */
        private Map<String, Object> disk_address;
    }
}
