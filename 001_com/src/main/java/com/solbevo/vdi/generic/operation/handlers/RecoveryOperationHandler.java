/*
 * Runs VM recovery for one pool on each pass of a handler chain, then always passes the pool on to
 * the next handler. It first marks VMs whose recovery has completed as succeeded. Then, if the
 * pool has error VMs and recovery is enabled, it puts each VM through a series of skip checks and
 * starts either a resync or a delete pending operation. Recovery state lives on each
 * VmInformation: a count that reads -1 before recovery begins, timers for the current action and
 * for the whole recovery, and a failed flag. VmRecoveryOpMonitor updates that state as the started
 * operation runs and finishes.
 */
package com.solbevo.vdi.generic.operation.handlers;

import com.solbevo.vdi.desktopcontroller.PendingOpCallback;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.generic.OrphanReplacementHelper;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.generic.pendingoperations.GenericDeleteVmPO;
import com.solbevo.vdi.generic.pendingoperations.GenericResyncVmPO;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

/**
 * Handler for VM recovery and error handling operations including:
 * - Processing recently recovered VMs
 * - Managing pool eligibility for recovery
 * - Coordinating VM recovery attempts
 * - Handling recovery timeouts and failures
 */
public class RecoveryOperationHandler implements IActionHandler {
    private static final Logger log = Logger.getLogger(RecoveryOperationHandler.class);

    /**
     * Minimum number of seconds (900, fifteen minutes) between recovery actions, measured against
     * the VM's action duration once recovery has begun.
     */
    public static final int RECOVERY_RETRY_INTERVAL = 900;
    /**
     * Limit on total recovery time in seconds (3 × 60 × 60 = 10800, three hours); past it the VM
     * is marked failed.
     */
    public static final int RECOVERY_MAX_DURATION = 3 * 60 * 60;

    /**
     * Optional; when null, the chain ends at this handler.
     */
    private IActionHandler nextHandler;
    private final GenericController controller;

    public RecoveryOperationHandler(GenericController controller) {
        this.controller = controller;
    }

    @Override
    public void setNextHandler(IActionHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    @Override
    public void handle(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {
        log.debug("Processing recovery operations for pool: {}", poolInfo.getName());

        // Runs before the eligibility check, so completed recoveries are recorded even in pools
        // that are disabled or have no error VMs.
        processRecentlyRecoveredVms(poolInfo, poolStats);

        if (!isPoolEligibleForRecovery(poolInfo, poolStats)) {
            log.trace("Pool {} is not eligible for recovery operations", poolInfo.getName());
        } else {
            processVmsNeedingRecovery(poolInfo, poolStats);
        }

        if (nextHandler != null) {
            nextHandler.handle(poolInfo, poolStats);
        }
    }

    private void processRecentlyRecoveredVms(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {
        final int recoveredCount = poolStats.getRecentlyRecoveredVMs();
        // The pool statistic acts as a cheap guard so the VM list is scanned only when at least
        // one recovery has completed.
        if (recoveredCount == 0) {
            log.trace("Pool {}: no recovered VMs found", poolInfo.getName());
            return;
        }

        for (VmInformation vm : poolInfo.getVms()) {
            if (vm.isRecoveryComplete()) {
                vm.setRecoverySucceeded();
                // Every completed VM is marked succeeded, but the completion event is logged only
                // when the VM is not being deleted.
                if (vm.getState() != VmInformation.VmState.DELETING) {
                    vm.logRecoveryEvent(EventType.BROKER_PROVISIONING_RECOVERY_COMPLETE);
                }
                log.debug("Pool {}: recovery complete for {} (state={})", poolInfo.getName(), vm.getName(), vm.getState());
            }
        }
    }

    /**
     * Returns true only when the pool has error VMs, is not disabled, and recovery is switched off
     * neither globally nor for this pool.
     */
    private boolean isPoolEligibleForRecovery(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {
        int errorCount = poolStats.getErrorVMs();
        if (errorCount == 0) {
            log.trace("Pool {} recovery: no error VMs found", poolInfo.getName());
            return false;
        }

        log.debug("Pool {} recovery: {} error VMs found", poolInfo.getName(), errorCount);

        if (poolInfo.isDisabled()) {
            log.debug("Skipping recovery of a disabled pool: {}", poolInfo.getName());
            return false;
        }

        if (CommonConfigCache.getInstance().isAutoRecoveryDisabled() ||
            poolInfo.isRecoveryDisabled()) {
            log.debug("Skipping recovery for pool {} as recovery is disabled", poolInfo.getName());
            return false;
        }

        return true;
    }

    /**
     * Exceptions are caught per VM, so a failure on one VM does not stop recovery of the rest. VMs
     * skipped because they are in the failed state, including ones failed during this pass, are
     * counted for the summary log.
     */
    private void processVmsNeedingRecovery(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {
        int recoveryFailedCount = 0;

        for (VmInformation vm : poolInfo.getVms()) {
            try {
                if (shouldSkipVmRecovery(vm, poolInfo)) {
                    if (vm.isRecoveryFailed()) {
                        recoveryFailedCount++;
                    }
                    continue;
                }

                // A count of -1 means recovery has not begun, so the start state and start event
                // are recorded once, on the first action for the VM.
                if (vm.getRecoveryCount() == -1) {
                    vm.setRecoveryStarted();
                    vm.logRecoveryEvent(EventType.BROKER_PROVISIONING_RECOVERY_START);
                    log.debug("Pool {}: beginning recovery for {}", poolInfo.getName(), vm.getName());
                }

                performVmRecovery(vm, poolInfo);

            } catch (Exception e) {
                log.debug("Pool {} recovery: exception during recovery of {}", poolInfo.getName(), vm.getName(), e);
            }
        }

        if (recoveryFailedCount > 0) {
            log.debug("Pool {} recovery: {} error VMs have exceeded maximum recovery time and will require manual cleanup.",
                    poolInfo.getName(), recoveryFailedCount);
        }
    }

    /**
     * Returns true when the VM must not get a recovery action on this pass, and may mark it failed
     * as a side effect. The order matters. Example: with count 0 and 600 seconds since the last
     * action, 600 < 900 so the VM waits. With 1000 seconds since the last action but 11000 seconds
     * in total, 11000 > 10800 so it fails.
     */
    private boolean shouldSkipVmRecovery(VmInformation vm, PoolInformation poolInfo) {
        // VMs that are neither in error nor in a cloning error are never touched.
        if (!vm.isInError() && !vm.isCloningError()) {
            return true;
        }

        // Orphans on the capacity provider are not recovered automatically
        if (!poolInfo.getMarkedForDelete() && vm.isCpeProvisioned() && OrphanReplacementHelper.isManualCleanupOrphan(vm)) {
            // The failure event and error log are emitted only on the first pass; later passes
            // just skip the VM.
            if (!vm.isRecoveryFailed()) {
                vm.setRecoveryFailed();
                vm.logRecoveryEvent(EventType.BROKER_PROVISIONING_RECOVERY_FAILED);
                log.error("Pool {} recovery: {} is an orphan that needs manual cleanup on the capacity provider; recovery skipped",
                        poolInfo.getName(), vm.getName());
            }
            return true;
        }

        if (vm.isRecoveryFailed()) {
            log.trace("Pool {} recovery: recovery already failed for {}", poolInfo.getName(), vm.getName());
            return true;
        }

        if (vm.isInTransition()) {
            log.debug("Pool {} recovery: waiting on current operation for {}", poolInfo.getName(), vm.getName());
            return true;
        }

        if (vm.isBusy()) {
            log.debug("Pool {} recovery: waiting for session to disconnect for {}", poolInfo.getName(), vm.getName());
            return true;
        }

        // A count of -1 (recovery not begun) bypasses the retry wait, so the first action is not
        // delayed.
        if (vm.getRecoveryCount() >= 0 && vm.getRecoveryActionDurSecs() < RECOVERY_RETRY_INTERVAL) {
            log.debug("Pool {} recovery: waiting for result of recovery action for {}", poolInfo.getName(), vm.getName());
            return true;
        }

        // The comparison is strict: at exactly 10800 seconds another attempt is still allowed.
        if (vm.getRecoveryTotalDurSecs() > RECOVERY_MAX_DURATION) {
            vm.setRecoveryFailed();
            vm.logRecoveryEvent(EventType.BROKER_PROVISIONING_RECOVERY_FAILED);
            log.error("Pool {} recovery: all recovery attempts failed for {}", poolInfo.getName(), vm.getName());
            return true;
        }

        if (shouldSkipDirtyVmRecovery(vm, poolInfo)) {
            log.debug("Pool {} recovery: no recovery for {} which is marked as dirty for new sessions",
                    poolInfo.getName(), vm.getName());
            return true;
        }

        return false;
    }

    /**
     * All four must hold: state ERROR, dirty for new sessions, a dirty policy of 0, and a
     * persistent pool.
     */
    private boolean shouldSkipDirtyVmRecovery(VmInformation vm, PoolInformation poolInfo) {
        return (vm.getState() == VmInformation.VmState.ERROR) &&
               vm.isDirtyForNewSessions() &&
               (poolInfo.getVmDirtyPolicy() == 0) &&
               poolInfo.isPersistent();
    }

    private void performVmRecovery(VmInformation vm, PoolInformation poolInfo) {
        // Runs before the count check below, so in a pool being deleted it can change which branch
        // is taken.
        if (poolInfo.getMarkedForDelete()) {
            vm.setRecoveryCountForPoolDeletion();
        }

        // The count rises by one each time a started operation finishes. Once it reaches 2, the VM
        // is marked failed instead of getting another action.
        if (vm.getRecoveryCount() < 2) {
            recoverVm(vm, poolInfo);
        } else {
            vm.setRecoveryFailed();
            log.error("Pool {} recovery: recovery failed for {} (resync inappropriate for this VM)",
                    poolInfo.getName(), vm.getName());
        }
    }

    /**
     * Whether or not resync is inappropriate for a VM.
     * If the VM has no MACs, it hasn't been provisioned on the CP, and resync
     * will lead to failure.
     *
     * @param vm the VM to check
     * @return true if resync is inappropriate, false otherwise
     */
    private boolean isResyncInappropriate(VmInformation vm) {
        final Map<String, String> macAddressMap = vm.getMacAddressMap();
        // A null map and an empty map are treated alike, both sending recovery down the delete
        // path.
        return macAddressMap == null || macAddressMap.isEmpty();
    }

    /**
     * Whether the VM may be deleted so that a replacement can be provisioned.
     * Always allowed when the pool is marked for deletion; otherwise only for
     * unassigned VMs in pools with provisioning enabled.
     *
     * @param vm       the VM
     * @param poolInfo the pool the VM belongs to
     * @return true if the VM can be deleted
     */
    private boolean isVmEligibleForDeletion(VmInformation vm, PoolInformation poolInfo) {
        if (poolInfo.getMarkedForDelete()) {
            // The whole pool is being deleted
            return true;
        }
        // Outside pool deletion, an assigned VM is never deleted, whatever the provisioning
        // setting.
        if (vm.isAssigned()) {
            return false;
        }
        return poolInfo.isProvisioningEnabled();
    }

    /**
     * Recovers the specified VM (some corrective action is applied based on its current state).
     *
     * @param vm the VM to recover
     * @param poolInfo the pool in which the VM resides
     */
    private void recoverVm(final VmInformation vm, final PoolInformation poolInfo) {
        // Chooses the action: delete when the VM has no MAC addresses, otherwise resync.
        if (isResyncInappropriate(vm)) {
            recoverVmDelete(vm, poolInfo);
        } else {
            final String vmStateMsg = String.format(" (state=%s, recoveryCount=%d)", vm.getState(), vm.getRecoveryCount());
            log.debug("Pool {} recovery: attempting to resync {}{}", poolInfo.getName(), vm.getName(), vmStateMsg);
            // The monitor ties the pending operation back to this VM's recovery timers and count.
            GenericResyncVmPO.startOperation(controller, vm, poolInfo, false,
                    false, new VmRecoveryOpMonitor(vm, EventType.BROKER_PROVISIONING_RECOVERY_VM_RESYNC));
        }
    }

    /**
     * Recovers the specified failed VM when resync cannot succeed. The VM is deleted
     * if it is eligible, so that a replacement can be provisioned.
     *
     * @param vm the VM to recover
     * @param poolInfo the pool in which the VM resides
     */
    private void recoverVmDelete(final VmInformation vm, final PoolInformation poolInfo) {
        // An ineligible VM is marked failed at once, so later passes skip it.
        if (!isVmEligibleForDeletion(vm, poolInfo)) {
            vm.setRecoveryFailed();
            log.error("Pool {} recovery: recovery failed for {} (resync cannot succeed and deletion inappropriate for this VM)",
                    poolInfo.getName(), vm.getName());
        } else {
            final String vmStateMsg = String.format(" (state=%s, recoveryCount=%d)", vm.getState(), vm.getRecoveryCount());
            log.debug("Pool {} recovery: clone failed before network assignment; deleting {}{} so a replacement can be provisioned",
                    poolInfo.getName(), vm.getName(), vmStateMsg);
            // The monitor updates the VM's recovery timer and count as the delete runs and
            // finishes.
            GenericDeleteVmPO.startOperation(controller, poolInfo, vm, false,
                    new VmRecoveryOpMonitor(vm, EventType.BROKER_PROVISIONING_RECOVERY_VM_DELETE));
        }
    }

    /**
     * Callback attached to each recovery operation. onRunning restarts the action timer that the
     * retry-interval check measures, and onFinished advances the count used by the two-action
     * limit.
     */
    private static final class VmRecoveryOpMonitor extends PendingOpCallback {
        private VmInformation vm;
        private EventType eventType;

        public VmRecoveryOpMonitor(final VmInformation theVm, final EventType eventTypeToLog) {
            vm = theVm;
            eventType = eventTypeToLog;
        }

        @Override
        public void onRunning(final PendingOperation op) {
            vm.setRecoveryActionStarted();
            // A null event type only suppresses the event; the action timer is still restarted.
            if (eventType != null) {
                vm.logRecoveryEvent(eventType);
            }
        }

        @Override
        public void onFinished(final PendingOperation op, final boolean success) {
            // Incremented whether or not the operation succeeded, so failed attempts also count
            // towards the limit.
            vm.incrementRecoveryCount();
        }
    }
}
