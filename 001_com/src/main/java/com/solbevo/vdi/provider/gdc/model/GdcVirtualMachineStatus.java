/*
 * Carries the observed state of a GDC virtual machine: a state string, network interfaces,
 * conditions and transition times, each with Lombok accessors.
 */
package com.solbevo.vdi.provider.gdc.model;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Observed state for a GDC virtual machine.
 *
 */
public class GdcVirtualMachineStatus {

    @Getter
    @Setter
    private String state;

    @Getter
    @Setter
    private GdcVirtualMachineNetworkStatus network;

    @Getter
    @Setter
    private List<GdcStatusCondition> conditions;

    /**
     * Times are kept as plain strings and are not parsed here.
     */
    @Getter
    @Setter
    private Map<String, String> stateTransitionTime;
}
