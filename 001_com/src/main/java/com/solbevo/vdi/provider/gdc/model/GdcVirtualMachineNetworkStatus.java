package com.solbevo.vdi.provider.gdc.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Observed network information for a GDC virtual machine.
 *
 */
public class GdcVirtualMachineNetworkStatus {

    /**
     * Null unless set; nothing here defaults it to an empty list.
     */
    @Getter
    @Setter
    private List<GdcVirtualMachineNetworkInterface> interfaces;
}
