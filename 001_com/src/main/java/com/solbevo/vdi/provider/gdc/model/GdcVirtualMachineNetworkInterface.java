package com.solbevo.vdi.provider.gdc.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Network interface entry inside a GDC virtual machine network status.
 *
 */
public class GdcVirtualMachineNetworkInterface {

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private String macAddress;

    /**
     * An interface can report several addresses, hence a list rather than one string.
     */
    @Getter
    @Setter
    private List<String> ipAddresses;
}
