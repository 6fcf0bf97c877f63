/*
 * Maps the provider API's VM description (name, id, power state, OS type and networks) onto the
 * clone prep VmInfo model. Two switch helpers turn the provider enums into the model's smaller
 * enum sets, and any value they do not map becomes UNKNOWN.
 */
package com.solbevo.daas.cloneprep.providersubsystem.generic;

import com.solbevo.daas.cloneprep.model.cpe.VmInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts provider plug-in responses into clone prep model objects.
 */
public final class ResponseBuilder {

    private ResponseBuilder() {
    }

    /**
     * A null provider VM gives an empty VmInfo rather than null, so callers such as discovery
     * listings can add the result without a null check.
     */
    public static VmInfo buildVmInfo(com.solbevo.vdi.provider.api.model.response.VmInfo providerVmInfo) {
        VmInfo vmInfo = new VmInfo();
        if (providerVmInfo == null) {
            return vmInfo;
        }
        vmInfo.name = providerVmInfo.getName();
        vmInfo.moid = providerVmInfo.getId();
        vmInfo.powerState = toPowerState(providerVmInfo.getPowerState());
        vmInfo.osType = toOsType(providerVmInfo.getOsType());
        // When the provider reports no network list, networks keeps whatever default a new VmInfo
        // has; an empty provider list gives an empty list.
        if (providerVmInfo.getNetworks() != null) {
            List<VmInfo.Network> networks = new ArrayList<>();
            for (com.solbevo.vdi.provider.api.model.response.VmInfo.Network providerNetwork : providerVmInfo.getNetworks()) {
                VmInfo.Network network = new VmInfo.Network();
                network.name = providerNetwork.getName();
                network.moid = providerNetwork.getId();
                network.mac = providerNetwork.getMac();
                networks.add(network);
            }
            vmInfo.networks = networks;
        }
        return vmInfo;
    }

    /**
     * Running and starting count as ON, stopped as OFF; stopping and transient states are not yet
     * a final state and map to UNKNOWN.
     */
    static VmInfo.PowerState toPowerState(com.solbevo.vdi.provider.api.enums.VmPowerState powerState) {
        // A null power state is treated like any unmapped state.
        if (powerState == null) {
            return VmInfo.PowerState.UNKNOWN;
        }
        return switch (powerState) {
            case RUNNING, STARTING -> VmInfo.PowerState.ON;
            case STOPPED -> VmInfo.PowerState.OFF;
            case SUSPENDED -> VmInfo.PowerState.SUSPENDED;
            default -> VmInfo.PowerState.UNKNOWN;
        };
    }

    static VmInfo.OSType toOsType(com.solbevo.vdi.provider.api.enums.OperatingSystemType osType) {
        // Null and every OS other than Windows or Linux become UNKNOWN.
        if (osType == null) {
            return VmInfo.OSType.UNKNOWN;
        }
        return switch (osType) {
            case WINDOWS -> VmInfo.OSType.WINDOWS;
            case LINUX -> VmInfo.OSType.LINUX;
            default -> VmInfo.OSType.UNKNOWN;
        };
    }
}
