package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Observed status of a GDC VirtualMachineType.
 *
 */
public class GdcVirtualMachineTypeStatus {

    /**
     * Only Boolean.TRUE marks a type supported; null and false both hide it from compute profiles.
     */
    @Getter
    @Setter
    private Boolean supported;
}
