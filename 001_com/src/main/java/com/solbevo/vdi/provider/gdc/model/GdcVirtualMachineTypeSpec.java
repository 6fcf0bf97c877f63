package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Desired configuration for a GDC VirtualMachineType.
 *
 */
public class GdcVirtualMachineTypeSpec {

    /**
     * Kept as the raw string; no unit parsing or conversion happens in this class.
     */
    @Getter
    @Setter
    private String memory;

    @Getter
    @Setter
    private Integer vcpus;
}
