/*
 * Holds machine states keyed by DN and exposes their key set alongside the map. Both getters
 * return the stored objects directly, and a null map gives null for both.
 */
package com.solbevo.vdi.desktoptracker;

import java.util.Map;
import java.util.Set;

public class TrackerState {
    private final Map<String, MachineState> machineStates;
    private final Set<String> dNs;

    public TrackerState(Map<String, MachineState> machineStates) {
        this.machineStates = machineStates;
        if (machineStates != null) {
            // This is the map's backing key set, not a copy.
            dNs = machineStates.keySet();
        } else {
            dNs = null;
        }
    }

    public Map<String, MachineState> getMachineStates() {
        return machineStates;
    }

    public Set<String> getDNs() {
        return dNs;
    }

}
