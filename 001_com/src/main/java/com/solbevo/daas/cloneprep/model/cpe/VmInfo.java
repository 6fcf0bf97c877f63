/*
 * Carries one VM as a provider reports it: identifiers, power state, guest OS family and network
 * adapters. The two nested enums and the Network class are plain values filled in by discovery.
 */
package com.solbevo.daas.cloneprep.model.cpe;

import java.util.List;

/**
 * A VM as reported by the provider.
 */
public class VmInfo {

    public enum PowerState {
        ON,
        OFF,
        SUSPENDED,
        UNKNOWN
    }

    public enum OSType {
        WINDOWS,
        LINUX,
        UNKNOWN
    }

    /**
     * One network adapter of the VM.
     */
    public static class Network {
        public String name;
        public String moid;
        public String mac;
    }

    public String name;
    public String moid;
    public String uuid;
    /**
     * Starts as UNKNOWN instead of null, so a VM whose provider reported no power state still has
     * a usable value.
     */
    public PowerState powerState = PowerState.UNKNOWN;
    /**
     * Defaults to UNKNOWN for the same reason as powerState.
     */
    public OSType osType = OSType.UNKNOWN;
    public List<Network> networks;

    @Override
    public String toString() {
        // Leaves out uuid and the network list, so log lines stay short.
        return "VmInfo{name=" + name + ", moid=" + moid + ", powerState=" + powerState + ", osType=" + osType + "}";
    }
}
