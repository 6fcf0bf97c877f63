package com.solbevo.daas.cloneprep.common.util;

import com.solbevo.daas.cloneprep.service.GuestCustomizationSpec;

/**
 * Reads choices out of service input specs.
 */
public final class InputSpecUtil {

    private InputSpecUtil() {
    }

    /**
     * True when the clones are customized by ClonePrep (which joins them to AD through computer
     * accounts the engine manages); false for SysPrep, none, or no spec.
     */
    public static boolean isClonePrepCustomization(GuestCustomizationSpec guestCustSpec) {
        return guestCustSpec != null
                && guestCustSpec.custType == GuestCustomizationSpec.CloneCustomizationType.CLONEPREP;
    }
}
