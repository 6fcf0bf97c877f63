/*
 * Holds a v3 disk's size, given both in MiB and in bytes as separate fields that nothing here
 * keeps in step, plus references to its storage container and its VM.
 */
package com.solbevo.horizon.sg.xpe.model.Disk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solbevo.horizon.sg.xpe.model.EntityReference;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The resources of a v3 disk.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiskResources {
    private Long disk_size_mib;
    private Long disk_size_bytes;
    private EntityReference storage_container_reference;
    private EntityReference vm_reference;
}
