/*
 * Groups the desired settings of a GDC virtual machine (compute, shielded boot, disks and running
 * state), each with Lombok accessors.
 */
package com.solbevo.vdi.provider.gdc.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Desired state for a GDC virtual machine.
 *
 */
public class GdcVirtualMachineSpec {

    @Getter
    @Setter
    private GdcVirtualMachineComputeSpec compute;

    @Getter
    @Setter
    private GdcVirtualMachineShieldConfig shieldConfig;

    @Getter
    @Setter
    private List<GdcVirtualMachineDiskAttachment> disks;

    /**
     * A free string; this class accepts any value.
     */
    @Getter
    @Setter
    private String runningState;
}
