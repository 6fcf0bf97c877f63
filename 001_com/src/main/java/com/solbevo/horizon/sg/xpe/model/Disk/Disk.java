/*
 * Models a v3 disk entity; spec and status are typed with DiskResources, so their resources parse
 * into that class instead of the untyped map that Cluster and Subnet get from Spec<?>.
 */
package com.solbevo.horizon.sg.xpe.model.Disk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solbevo.horizon.sg.xpe.model.Metadata;
import com.solbevo.horizon.sg.xpe.model.Spec;
import com.solbevo.horizon.sg.xpe.model.Status;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A v3 disk entity.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Disk {
    private Metadata metadata;
    private Spec<DiskResources> spec;
    private Status<DiskResources> status;
}
