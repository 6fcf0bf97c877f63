package com.solbevo.daas.cloneprep.service;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * vCenter compute policies the clone engine honours when placing clones.
 */
public enum ComputePolicy {
    VM_HOST_AFFINITY,
    VM_HOST_ANTI_AFFINITY,
    VM_VM_AFFINITY,
    VM_VM_ANTI_AFFINITY,
    DISABLE_DRS_VMOTION;

    /**
     * Parses a comma separated list of policy names (case is ignored, unknown names are skipped).
     * Null or empty text gives no policies.
     */
    public static Set<ComputePolicy> getComputePolicies(String policies) {
        Set<ComputePolicy> result = EnumSet.noneOf(ComputePolicy.class);
        if (policies == null || policies.isBlank()) {
            return result;
        }
        for (String name : policies.split(",")) {
            try {
                result.add(valueOf(name.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                // not a policy this engine knows
            }
        }
        return result;
    }
}
