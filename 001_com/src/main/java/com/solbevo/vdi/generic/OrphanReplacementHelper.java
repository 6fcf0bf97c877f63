package com.solbevo.vdi.generic;

import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;

import java.util.Collection;

import org.apache.commons.lang3.Strings;

/**
 * Static checks for orphan-cleanup signals on VMs, faults and messages, plus pool counts that
 * leave out such orphans.
 */
public final class OrphanReplacementHelper {

    // Orphan cleanup marker carried by capacity provider faults.
    private static final String CPE_ORPHAN_CLEANUP_MARKER = "CAPACITY_PROVIDER_FAULT_CLEANUP_REQ";
    public static final String ORPHAN_CLEANUP_MARKER = ProviderErrorType.ORPHAN_VM_CLEANUP_REQUIRED.name();
    // Legacy orphan cleanup token that may be stored in a VM's clone error.
    private static final String XPE_ORPHAN_CLEANUP_TOKEN = "ORPHAN_CLEANUP_NEEDED_ON_PC";

    private OrphanReplacementHelper() {
    }

    public static boolean isReplacementEnabled() {
        return CommonConfigCache.getInstance().isOrphanReplacementEnabled();
    }

    // Matches (case-insensitively) any of the known ways an orphan/cleanup-required signal is encoded:
    //   CPE_ORPHAN_CLEANUP_MARKER  — capacity provider fault marker.
    //   ORPHAN_CLEANUP_MARKER      — name of ProviderErrorType.ORPHAN_VM_CLEANUP_REQUIRED.
    //   XPE_ORPHAN_CLEANUP_TOKEN   — legacy token.
    //   the description of ProviderErrorType.ORPHAN_VM_CLEANUP_REQUIRED.
    public static boolean hasOrphanCleanupError(String error) {
        return Strings.CI.contains(error, CPE_ORPHAN_CLEANUP_MARKER)
                || Strings.CI.contains(error, ORPHAN_CLEANUP_MARKER)
                || Strings.CI.contains(error, XPE_ORPHAN_CLEANUP_TOKEN)
                || Strings.CI.contains(error, ProviderErrorType.ORPHAN_VM_CLEANUP_REQUIRED.getDescription());
    }

    /**
     * A null fault is not an orphan fault. Both the message and the fault type name are checked.
     */
    public static boolean hasOrphanCleanupFault(Fault fault) {
        return fault != null && (hasOrphanCleanupError(fault.message)
                || fault.type != null && hasOrphanCleanupError(fault.type.name()));
    }

    // A VM is an orphan needing manual cleanup only when it is in error (or cloning error) and its
    // clone error or last SVI operation error carries one of the orphan cleanup markers.
    public static boolean isManualCleanupOrphan(VmInformation vm) {
        if (vm == null || (!vm.isInError() && !vm.isCloningError())) {
            return false;
        }

        return hasOrphanCleanupError(vm.getVmCloneError()) || hasOrphanCleanupError(vm.localSviOperationLastError());
    }

    public static boolean hasOrphanMarker(VmInformation vm) {
        return vm != null && (hasOrphanCleanupError(vm.getVmCloneError()) || hasOrphanCleanupError(vm.localSviOperationLastError()));
    }

    /**
     * Adds the marker only once. For example, "disk lost" becomes "ORPHAN_VM_CLEANUP_REQUIRED:
     * disk lost", and that result is returned unchanged if passed in again.
     */
    public static String withOrphanMarker(String message) {
        if (hasOrphanCleanupError(message)) {
            return message;
        }

        return String.format("%s: %s", ORPHAN_CLEANUP_MARKER, message);
    }

    /**
     * With replacement on, orphans awaiting manual cleanup are not counted. For example, 10 in
     * LDAP with 3 orphans gives 7. The result is clamped at 0 when orphans outnumber the LDAP
     * total.
     */
    public static int effectiveTotalVmCount(PoolInformation pool, int ldapTotalVms) {
        if (!isReplacementEnabled() || pool == null) {
            return ldapTotalVms;
        }

        Collection<VmInformation> vms = pool.getVms();
        long orphanCount = vms.stream()
                .filter(OrphanReplacementHelper::isManualCleanupOrphan)
                .count();
        return Math.max(0, ldapTotalVms - (int) orphanCount);
    }
    public static boolean shouldKeepProvisioningEnabled(String message) {
        return isReplacementEnabled() && hasOrphanCleanupError(message);
    }
}
