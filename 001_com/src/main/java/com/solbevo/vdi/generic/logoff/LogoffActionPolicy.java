package com.solbevo.vdi.generic.logoff;

import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Static-only policy that splits a pool's logoff-pending machines into ones to refresh and ones to
 * delete, based on the pool's minimum and headroom counts.
 */
public final class LogoffActionPolicy {

    private static final Logger log = Logger.getLogger(LogoffActionPolicy.class);

    private LogoffActionPolicy() {
    }

    /**
     * Return {@code true} when <em>pool</em> uses CPE floating non-persistent, has no up-front provisioning and
     * enhanced logoff handling is not disabled. Callers should only treat machines marked dirty for new sessions
     * as pending logoff when this method returns {@code true}.
     *
     * @param pool pool snapshot
     * @return {@code true} if {@code pool} is not {@code null}, is CPE floating non-persistent, does not use
     *         up-front provisioning and enhanced logoff handling is enabled
     */
    public static boolean isApplicable(PoolInformation pool) {
        return pool != null
                && pool.isCpeFloatingNonPersistent()
                && !pool.isUpFrontProvisioning()
                && !CommonConfigCache.getInstance().isEnhancedLogoffHandlingDisabled();
    }

    /**
     * Handles pool cleanup for CPE floating non-persistent pools.
     * Only applicable when not up-front provisioned.
     *
     * @param poolInfo pool to process
     * @param stats pool statistics snapshot
     * @param deletionCount total machines currently being deleted in the pool
     * @param cloningCount total machines currently being cloned in the pool
     */
    public static void handlePendingLogoffs(PoolInformation poolInfo,
                                            PoolInformation.PoolStats stats,
                                            int deletionCount,
                                            int cloningCount) {
        // Machines are collected in pool order, and that order decides their path: the first
        // refreshCount are refreshed and the rest are deleted.
        List<VmInformation> pendingLogoffs = new ArrayList<>();
        for (VmInformation vm : poolInfo.getVms()) {

            if (isPendingLogoff(vm)) {
                pendingLogoffs.add(vm);
            }
        }

        int eligibleCount = pendingLogoffs.size();
        // An empty batch returns without logging or touching any machine.
        if (eligibleCount == 0) {
            return;
        }

        int deleteCount = computeDeleteCount(poolInfo, stats, eligibleCount, deletionCount, cloningCount);
        // computeDeleteCount clamps its result to 0..eligibleCount, so refreshCount is never
        // negative and both subList bounds stay valid.
        int refreshCount = eligibleCount - deleteCount;

        log.debug("CPE logoff: pool {} batch of {} \u2014 delete={} refresh={}",
                poolInfo.getName(), eligibleCount, deleteCount, refreshCount);

        // Split the list:
        // [0 .. refreshCount-1]    -> refresh
        // [refreshCount .. end]    -> delete
        List<VmInformation> toRefresh = pendingLogoffs.subList(0, refreshCount);
        List<VmInformation> toDelete = pendingLogoffs.subList(refreshCount, eligibleCount);

        int deleted = 0;
        int refreshed = 0;
        int failed = 0;

        // A failure is counted rather than thrown, so one bad machine does not stop the rest of
        // the batch. Refresh only catches RuntimeException, while deletion catches any Exception.
        for (VmInformation vm : toRefresh) {
            if (executeRefresh(vm, poolInfo)) {
                refreshed++;
            } else {
                failed++;
            }
        }

        for (VmInformation vm : toDelete) {
            if (executeDeletion(vm, poolInfo)) {
                deleted++;
            } else {
                failed++;
            }
        }

        log.info("CPE logoff: pool {} processed {} \u2014 deleted={} refreshed={} failed={}",
                poolInfo.getName(), eligibleCount, deleted, refreshed, failed);
    }

    /**
     * Determines whether a VM is pending logoff for new sessions.
     *
     * @param vm virtual machine info
     * @return true when VM is dirty for new sessions, ready, not held and has zero active/disconnected sessions
     */
    private static boolean isPendingLogoff(VmInformation vm) {
        return vm.isDirtyForNewSessions()
                && vm.isReady()
                && !vm.isMachineHeld()
                && vm.getActiveSessions() == 0
                && vm.getDisconnectedSessions() == 0;
    }

    /**
     * Computes how many machines to delete from the pending logoff batch.
     *
     * <p>The remaining {@code eligibleCount - deleteCount} machines are refreshed instead,
     * so each machine appears in exactly one path.
     *
     * @param poolInfo pool being reconciled (min count / headroom)
     * @param stats point-in-time pool counters for this round
     * @param eligibleCount size of the logoff-pending batch for this pool
     * @param deleting machines currently being deleted in the pool
     * @param cloning machines currently being cloned in the pool
     * @return number of pending-logoff machines to delete; 0 means refresh all
     */
    public static int computeDeleteCount(PoolInformation poolInfo,
                                         PoolInformation.PoolStats stats,
                                         int eligibleCount,
                                         int deleting,
                                         int cloning) {
        // A batch of zero or fewer machines gives 0 without reading pool settings.
        if (eligibleCount <= 0) {
            return 0;
        }

        int vmMinimumCount = poolInfo.getVmMinimumCount();
        int vmHeadroomCount = poolInfo.getVmHeadroomCount();
        // Machines already being deleted no longer count toward the pool total.
        int effectiveTotal = stats.getTotalCount() - deleting;
        // cloning and customizing machines are counted as available in addition to the currently available ones.
        int baselineAvailable = stats.getAvailableCount() + cloning + stats.getCustomizingVMs();

        // minimumCap keeps total at or above minimumCount after deletion.
        // Pools without a minimum count are only limited by the effective total.
        int minimumCap = vmMinimumCount > 0
                ? effectiveTotal - vmMinimumCount
                : effectiveTotal;

        // Deleting the batch must not push availability below headroomCount,
        // counting the whole batch as available.
        int spareCap = vmHeadroomCount > 0
                ? baselineAvailable + eligibleCount - vmHeadroomCount
                : eligibleCount;

        // Example: total 10, deleting 1, min 5 gives minimumCap 4. Available 2, cloning 1,
        // customizing 0, eligible 3 and headroom 4 give spareCap 2+1+0+3-4 = 2. The result is
        // delete 2 and refresh 1.
        int deleteCount = Math.min(minimumCap, spareCap);
        // A negative cap, such as a pool already below its minimum, becomes 0. A cap above the
        // batch size is cut down to eligibleCount.
        deleteCount = Math.max(0, Math.min(deleteCount, eligibleCount));

        log.debug("CPE logoff: pool {} total={} avail={} deleting={} cloning={} customizing={} eligible={} min={} spare={} -> delete={}",
                poolInfo.getName(), stats.getTotalCount(), stats.getAvailableCount(), deleting,
                cloning, stats.getCustomizingVMs(), eligibleCount, vmMinimumCount, vmHeadroomCount, deleteCount);

        return deleteCount;
    }

    /**
     * Marks the VM for deletion.
     *
     * @param vmInfo VM to delete
     * @param poolInfo owning pool
     * @return true when deletion was published successfully
     */
    private static boolean executeDeletion(VmInformation vmInfo, PoolInformation poolInfo) {
        try {
            // This only publishes the DELETING state. Success means the publish did not throw.
            vmInfo.publishStateChange(VmInformation.VmState.DELETING);
            return true;
        } catch (Exception ex) {
            String message = "CPE logoff: delete failed for VM " + vmInfo.getName() + " pool " + poolInfo.getName();
            log.error(message, ex);
            // A machine that fails is published as ERROR with the same message that was logged.
            markError(vmInfo, poolInfo, message);
            return false;
        }
    }

    /**
     * Refreshes the VM.
     *
     * @param vmInfo VM to refresh
     * @param poolInfo owning pool
     * @return true when refresh completed successfully
     */
    private static boolean executeRefresh(VmInformation vmInfo, PoolInformation poolInfo) {
        log.debug("CPE logoff: refresh VM {} pool {}", vmInfo.getName(), poolInfo.getName());
        try {
            vmInfo.refreshVM();
            return true;
        } catch (RuntimeException ex) {
            String message = "CPE logoff: refresh failed for VM " + vmInfo.getName() + " pool " + poolInfo.getName();
            log.error(message, ex);
            markError(vmInfo, poolInfo, message);
            return false;
        }
    }

    /**
     * Failure to set ERROR is logged and swallowed, so the caller's loop keeps going.
     */
    private static void markError(VmInformation vmInfo, PoolInformation poolInfo, String message) {
        try {
            vmInfo.publishStateChange(VmInformation.VmState.ERROR, message);
        } catch (Exception setErrorEx) {
            log.error("CPE logoff: cannot set VM {} pool {} to ERROR; manual intervention may be needed.",
                    vmInfo.getName(), poolInfo.getName(), setErrorEx);
        }
    }
}
