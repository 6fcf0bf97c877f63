package com.solbevo.vdi.generic.operation.handlers;

import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.generic.controller.LogoffNotifier;
import com.solbevo.vdi.generic.controller.OperationTypeHandler;
import com.solbevo.vdi.generic.pendingoperations.GenericFinalizeCloneVmPO;
import com.solbevo.vdi.generic.pendingoperations.GenericRefreshCloneVmPO;
import com.solbevo.vdi.generic.pendingoperations.GenericResyncVmPO;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Starts pending scheduled operations (refresh, finalize, pushImage) on a pool's VMs, notifying
 * logged-on users first when required, then passes the pool to the next handler.
 */
public class ScheduledOperationHandler implements IActionHandler {
    private static Logger log = Logger.getLogger(ScheduledOperationHandler.class);

    private IActionHandler nextHandler;
    private GenericController controller;

    public ScheduledOperationHandler(GenericController controller) {
        this.controller = controller;
    }

    @Override
    public void setNextHandler(IActionHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    @Override
    public void handle(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {

        Date currentTime = new Date();

        // Setup the forced logoff message
        String logoffMsg = "Your desktop is scheduled for an important update and will be restarted in 5 " +
                           "minutes. Please save any unsaved work now.";
        // This default of 300000 ms (5 minutes) and the default message are used only when the
        // common configuration cannot be read.
        long gracefulTime = 300000; // 5 mins in milliseconds
        boolean showLogoffMessage = true;
        boolean hasRefitVmCapacity = true;
        // This budget is shared by logoff notifications, maintenance marks, the rolling-refit
        // limit and pushImage resyncs.
        int notificationCapacity =
                OperationTypeHandler.OperationType.REFIT.getAllowedOperations(controller.getPendingOperationSet(), controller.getProviderConfig());
        boolean rollingRefitDisabled = true;

        // Try to fetch the common configuration
        CommonConfiguration commonConfig = Utility.getCommonConfig();
        if (commonConfig == null) {
            log.error("Failed to retrieve CommonConfig object.");
        } else {
            rollingRefitDisabled = commonConfig.getRollingRefitDisabled();

            showLogoffMessage = commonConfig.isShowForcedLogoffMessage();
            logoffMsg = commonConfig.getForcedLogoffMessage();
            // The configured timeout is in minutes; for example, 5 becomes 5 * 60 * 1000 = 300000
            // ms.
            gracefulTime = commonConfig.getForcedLogoffTimeout() * 60 * 1000; // to millisecs
        }

        // VMs whose users must be told about the coming logoff are collected here
        // and notified in one batch after the loop
        List<VmInformation> vmsToNotify = new LinkedList<>();

        int minNumReadyVMs = poolInfo.getSviRollingRefitMinReadyVM();
        boolean applyRollingRefit = minNumReadyVMs > 0;
        // Example: 10 ready, 1 disabled, minimum 3 gives 10 - 1 - 3 = 6. The result can be zero or
        // negative, which stops ready VMs from being refit.
        int refitVMforRolling = poolInfo.getVmCountByState(VmInformation.VmState.READY) - poolInfo.getDisabledVmCount() - minNumReadyVMs;
        if (!rollingRefitDisabled && applyRollingRefit) {
            // The rolling limit can only lower the budget, never raise it.
            notificationCapacity = Math.min(notificationCapacity, refitVMforRolling);
        }
        for (VmInformation vmInfo : poolInfo.getVms()) {
            if (!vmInfo.isVmEligibleForScheduledOps()) {
                continue;
            }
            // Check if there is a pending operation
            if (vmInfo.localSviPendingOperation() != null) {
                try {
                    VM vm = vmInfo.getAdamVm();
                    vmInfo.setVmSviOperationStatus(vm.getSviOperationStatus());
                    VM.VmState theVmState = vm.getState();

                    SVIConstants.SviOperationPolicy autoRefreshPolicy = vm.getSviPendingAutoRefreshPolicy();
                    if (vm != null && vm.isVmEligibleForScheduledOps()) {
                        // A schedule time is honoured only when no auto-refresh policy is set.
                        if (isOperationScheduledForLater(vm, currentTime)) {
                            continue;
                        }

                        // Check REFIT capacity via OperationTypeHandler
                        // Update capacity flag if we have one left
                        if (hasRefitVmCapacity) {
                            // Once this turns false it is not rechecked for the rest of this pass.
                            hasRefitVmCapacity = OperationTypeHandler.OperationType.REFIT.hasCapacity(controller.getPendingOperationSet(), controller.getProviderConfig());
                        }

                        // Processing stops only when both REFIT capacity and notification room are
                        // used up; otherwise notifications or finalize can still proceed.
                        if (!hasRefitVmCapacity && notificationCapacity == vmsToNotify.size()) {
                            // No REFIT capacity left and no room for more notifications: stop processing
                            break;
                        }

                        // VMs with sessions either wait for the next logoff or, when the policy
                        // says run now, go through the logoff notification flow.
                        if (!vmInfo.isEmptyOrNoSessions()) {
                            // The VM has sessions: either wait for logoff or notify the users first

                            if (autoRefreshPolicy != SVIConstants.SviOperationPolicy.nextLogoff && (autoRefreshPolicy != null
                                    || vm.getSviPendingOperationPolicy() == SVIConstants.SviOperationPolicy.immediate)) {
                                // The operation should run now: notify the users if required

                                if (showLogoffMessage) {
                                    // A queued VM waits until it is marked for logoff; a marked VM
                                    // falls through and the operation runs.
                                    if (vmInfo.isInNotificationQueue()) {
                                        if (!vmInfo.isMarkedForLogoff()) {
                                            // still waiting for the users to be notified
                                            continue;
                                        }
                                    } else {
                                        // we are not in notification queue.
                                        if (!vmInfo.isMarkedForLogoff()) {
                                            // Keep track of the VM in our notification array
                                            // We will notify them once this loop has finished running through
                                            // the VM list
                                            if (notificationCapacity > vmsToNotify.size()) {
                                                // A VM added here gets its operation in a later
                                                // pass, after its users have been notified.
                                                vmsToNotify.add(vmInfo);
                                                continue;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // if nextLogoff policy is set and feature allowed then mark machine for maintenance
                                if (CommonConfigCache.getInstance().isDisableRDSHostForMaintenanceFeatureEnabled()) {
                                    if (notificationCapacity > 0) {
                                        vmInfo.changeMachineStatusForMaintenance(true);
                                        // Each maintenance mark uses one unit of the shared
                                        // budget.
                                        notificationCapacity--;
                                    }
                                }
                                // The operation waits for the next logoff
                                continue;
                            }
                        }

                        // Everything below runs the pending operation on the VM
                        if (!rollingRefitDisabled && applyRollingRefit) {
                            // Keep the pool's minimum number of ready VMs during a rolling refit
                            if (vmInfo.getSviOperationId() != null) {
                                // Only ready VMs count against the rolling refit limit
                                if (theVmState == VM.VmState.READY) {
                                    // Make sure we don't go over our REFIT capacity
                                    if (notificationCapacity <= 0) {
                                        // Only ready VMs with an operation id are held back; VMs
                                        // in other states are not limited.
                                        log.debug("Rolling refit limit exceeded for pool: {}. Resume when more VMs become ready.", poolInfo.getName());
                                        continue;
                                    }
                                }
                            }
                        }

                        SVIConstants.SviOperation operation = vm.getSviPendingOperation();
                        if (operation != null) {
                            // Make sure we don't go over our refit capacity
                            // Finalize operations are allowed without it
                            if (!hasRefitVmCapacity && operation != SVIConstants.SviOperation.finalize) {
                                // Finalize bypasses this check and may run even with no REFIT
                                // capacity left.
                                continue;
                            }

                            switch (operation) {
                                // Resync is tried first when snapshots are unsupported; if it does
                                // not start, the else branch falls back to refresh.
                                case refresh:
                                    // Without snapshot support, resync instead of refresh
                                    if (CpeHelper.isSnapshotUnsupported(controller) &&
                                        GenericResyncVmPO.startOperation(controller, vmInfo,
                                            poolInfo, false, true, null)) {
                                        log.debug("Invoking Resync of VM {} on user logoff", vmInfo.getName());
                                    } else if (GenericRefreshCloneVmPO.startOperation(controller, vmInfo, poolInfo, false)) {
                                        log.debug("Invoking Refresh of VM {} on user logoff", vmInfo.getName());
                                    }
                                    break;

                                case finalize:
                                    // Invoke finalize operation
                                    log.debug("Invoking Finalize on VM {}", vmInfo.getName());
                                    GenericFinalizeCloneVmPO.startOperation(controller, vmInfo, poolInfo, false);
                                    break;

                                case pushImage:
                                    // invoke a resync operation
                                    log.debug("Invoking Resync on VM {}", vmInfo.getName());
                                    GenericResyncVmPO.startOperation(controller, vmInfo, poolInfo,
                                            true, false, null);
                                    // Only pushImage takes from the budget; refresh and finalize
                                    // do not.
                                    notificationCapacity--;
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    log.debug("Error processing VM for scheduled operations: " + vmInfo.getNormalizedItemDn(), e);
                }
            }
        } // End of foreach (VM)

        // Notify any vms that require it
        if (!vmsToNotify.isEmpty()) {
            // All collected VMs are notified in one call, using the same grace time and message.
            LogoffNotifier.getInstance().addVmsToNotify(vmsToNotify, gracefulTime, logoffMsg);
        }

        if (nextHandler != null) {
            nextHandler.handle(poolInfo, poolStats);
        }
    }

    private boolean isOperationScheduledForLater(VM vm, Date currentTime) {
        // A set auto-refresh policy makes the schedule time irrelevant, so the operation is never
        // deferred.
        if (vm.getSviPendingAutoRefreshPolicy() == null) {
            Date scheduledTime = vm.getSviOperationSchedule();
            if (scheduledTime != null && scheduledTime.after(currentTime)) {
                return true;
            }
        }
        return false;
    }
}
