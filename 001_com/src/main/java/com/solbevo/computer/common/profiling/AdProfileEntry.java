package com.solbevo.computer.common.profiling;

public class AdProfileEntry extends ProfileEntry {
    /**
     * Marked as a noOp as it is the part of container profileEntry.
     *
     * @param adFqdn
     *            the fqdn to be profiled.
     * @param parentEntry
     *            parent entry that called this method.
     */
    public AdProfileEntry(String adFqdn, ProfileEntry parentEntry) {
        // NO_OP_ON_CREATE leaves both timers unstarted for the caller to start. The parent's
        // REQUEST_ID, TASK_ID and ACTION_NAME are copied when present.
        super(ProfileLevel.AD_API, ProfileBehavior.NO_OP_ON_CREATE, parentEntry);
        addProfileDetail(ProfileField.AD_FQDN, adFqdn);
    }
}
