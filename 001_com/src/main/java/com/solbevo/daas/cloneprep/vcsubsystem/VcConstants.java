package com.solbevo.daas.cloneprep.vcsubsystem;

import java.util.Locale;

/**
 * Names shared with the guest agent and vCenter.
 */
public final class VcConstants {

    private VcConstants() {
    }

    /**
     * Keys of VM extra configuration; toString gives the key as stored ("guestinfo.agent...").
     */
    public enum ExtraConfigKey {
        GUESTINFO_AGENT_CUSTOMIZATION_FLAGS,
        /** The clone UUID the clone prep service made the VM with. */
        CLONEPREP_CLONE_UUID;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT).replace('_', '.');
        }
    }

    /** States the guest reports while it is customized. */
    public enum GUEST_CUSTOMIZATION_STATE {
        postSnapshotting
    }
}
