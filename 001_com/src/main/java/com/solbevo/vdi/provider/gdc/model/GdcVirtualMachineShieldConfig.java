package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Shielded VM security configuration for a GDC virtual machine.
 *
 */
public class GdcVirtualMachineShieldConfig {

    @Getter
    @Setter
    private String bootType;

    /**
     * Boxed Boolean, so an unset value (null) stays distinct from an explicit false.
     */
    @Getter
    @Setter
    private Boolean enableSecureBoot;

    @Getter
    @Setter
    private Boolean enableVtpm;
}
