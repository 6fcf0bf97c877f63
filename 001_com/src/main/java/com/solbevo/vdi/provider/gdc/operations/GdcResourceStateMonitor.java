/*
 * Blocks a task thread while it re-reads a GDC VM, disk or image import, and stops once a
 * condition on that resource holds. Each await method builds a fresh polling builder bound to the
 * task context and provider UUID, then sets a timing from GdcOperationTimings, a condition lambda
 * and a timeout message, and calls poll(). The condition returns false to keep polling and true to
 * finish. A VM terminal state, or any GdcException other than 404 in the image and deletion waits,
 * is thrown out of the condition instead. The services are used here only for reads.
 */
package com.solbevo.vdi.provider.gdc.operations;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.common.task.TaskCancelledException;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.gdc.config.GdcConnectionConfig;
import com.solbevo.vdi.provider.gdc.exception.GdcException;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachine;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineDisk;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImageImport;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineDiskService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineImageImportService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineService;
import com.solbevo.vdi.provider.gdc.util.GdcOperationTimings;
import com.solbevo.vdi.provider.gdc.util.GdcOperationUtil;
import lombok.RequiredArgsConstructor;

import java.util.Set;

/**
 * Polls GDC resource states until the target condition is met or a timeout elapses.
 *
 * <p>All {@code await*} methods block the calling thread — they are designed to run
 * inside a {@link com.solbevo.vdi.provider.common.task.TaskManager} thread, not on
 * the REST caller's thread.
 */
@RequiredArgsConstructor
public final class GdcResourceStateMonitor {

    private static final Logger log = Logger.getLogger(GdcResourceStateMonitor.class);

    /**
     * VM states that end a power-transition wait at once. Matching uses Set.contains, so it is
     * exact and case-sensitive, and the set cannot be modified.
     */
    private static final Set<String> TERMINAL_VM_STATES = Set.of(
            "ErrorConfiguration", "ErrorUnschedulable", "DiskError");

    /**
     * Supplies the provider UUID that goes on every polling builder and on the terminal-state
     * ProviderException.
     */
    private final GdcConnectionConfig connectionConfig;
    private final GdcVirtualMachineService vmService;
    private final GdcVirtualMachineDiskService diskService;
    private final GdcVirtualMachineImageImportService imageImportService;

    /**
     * Returns a new builder on each call, so settings from one await never carry into another.
     */
    private GdcOperationUtil.PollingBuilder polling(TaskContext ctx) {
        return GdcOperationUtil.polling(ctx, connectionConfig.getProviderUuid());
    }

    /**
     * Waits for a VM to reach the target state defined by {@code operationType},
     * using the generic polling infrastructure.
     *
     * <p>Used for polling when powering a VM on or off.
     */
    void awaitVmTargetState(String namespace, String vmName, TaskContext ctx,
                            PowerOperationType operationType) throws TaskCancelledException {
        // The target comes from the enum: POWER_ON waits for "Running" and POWER_OFF waits for
        // "Stopped".
        String targetState = operationType.targetState;
        String operationName = operationType.operationName;

        log.debug("Waiting for VM '{}' in namespace '{}' to reach state '{}' ({})",
                vmName, namespace, targetState, operationName);

        polling(ctx)
                .withTiming(GdcOperationTimings.VM_POWER_STATE_CHANGE)
                .withCondition(() -> {
                    var vm = vmService.getVirtualMachine(namespace, vmName);
                    boolean reached = vm.hasStatusState(targetState);
                    // A missing status gives a null state, which the terminal check ignores, so
                    // polling just continues.
                    String state = vm.getStatus() != null ? vm.getStatus().getState() : null;
                    // Throwing here ends the wait at once with INVALID_STATE instead of running
                    // until the power-change timeout. It comes before the debug log, so the poll
                    // that hits a terminal state is not logged by that line.
                    failIfTerminalState(vmName, operationName, state);
                    log.debug("VM '{}' state poll: status.state={}, targetReached={}",
                            vmName, state, reached);
                    return reached;
                })
                .withTimeoutMessage("Timed out waiting for VM '%s' to reach state '%s' during %s"
                        .formatted(vmName, targetState, operationName))
                .poll();
    }

    /**
     * Null states and any state outside TERMINAL_VM_STATES pass silently; for example, "DiskError"
     * throws but "Starting" does not.
     */
    private void failIfTerminalState(String vmName, String operationName, String state) {
        if (state != null && TERMINAL_VM_STATES.contains(state)) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_STATE, ProviderType.GDC,
                    connectionConfig.getProviderUuid(),
                    "VM '%s' entered terminal state '%s' while waiting during %s"
                            .formatted(vmName, state, operationName));
        }
    }

    /**
     * Waits for a VM reboot to complete by comparing the {@code Running} state transition
     * time against a baseline captured before the restart was issued.
     *
     * <p>Polling for restart
     */
    void awaitVmRestart(String namespace, String vmName,
                        String baselineRunningTime, TaskContext ctx)
            throws TaskCancelledException {
        log.debug("Waiting for VM '{}' in namespace '{}' to complete restart "
                + "(baselineRunningTime={})", vmName, namespace, baselineRunningTime);

        polling(ctx)
                .withTiming(GdcOperationTimings.VM_POWER_STATE_CHANGE)
                .withCondition(() -> {
                    var vm = vmService.getVirtualMachine(namespace, vmName);
                    // The time of the last transition to Running is compared instead of the
                    // current state. A VM that reboots between two polls still shows Running, so
                    // its state alone cannot show that a reboot happened.
                    String runningTime = vm.getStateTransitionTime("Running");
                    // Example: with baseline "T1", a current value of "T1" keeps polling and "T2"
                    // ends the wait. A null current value always keeps polling, while a null
                    // baseline ends the wait at the first non-null time.
                    boolean rebooted = runningTime != null
                            && !runningTime.equals(baselineRunningTime);
                    log.debug("VM '{}' restart poll: state={}, runningTime={}, rebooted={}",
                            vmName, vm.getStatus() != null ? vm.getStatus().getState() : "null",
                            runningTime, rebooted);
                    return rebooted;
                })
                .withTimeoutMessage("Timed out waiting for VM '%s' to complete restart"
                        .formatted(vmName))
                .poll();
    }

    /**
     * Waits for a disk to reach Ready by polling with the disk creation timing.
     */
    void awaitDiskReady(String namespace, String diskName, TaskContext ctx)
            throws TaskCancelledException {
        log.debug("Waiting for disk '{}' in namespace '{}' to become Ready", diskName, namespace);

        polling(ctx)
                .withTiming(GdcOperationTimings.DISK_CREATION)
                .withCondition(() -> {
                    var disk = diskService.getVirtualMachineDisk(namespace, diskName);
                    // The phase is read only for the log line; readiness itself comes from
                    // isReady().
                    String phase = disk.getStatus() != null ? disk.getStatus().getPhase() : null;
                    log.debug("Disk '{}' poll: phase={}, ready={}", diskName, phase, disk.isReady());
                    return disk.isReady();
                })
                .withTimeoutMessage("Timed out waiting for disk '%s' to become Ready"
                        .formatted(diskName))
                .poll();
    }

    /**
     * Waits for a VirtualMachineImageImport to become Ready by polling the GDC
     * API with the image import timing.
     *
     * <p>A 404 is treated as the import not being visible yet and the poll is retried.
     */
    void awaitImageReady(String namespace, String imageName, TaskContext ctx)
            throws TaskCancelledException {
        log.debug("Waiting for VirtualMachineImageImport '{}' in namespace '{}' to become Ready",
                imageName, namespace);

        polling(ctx)
                .withTiming(GdcOperationTimings.IMAGE_IMPORT)
                .withCondition(() -> {
                    try {
                        // The name polled here is the import resource's name, which the template
                        // handler passes as its possibly truncated import request name.
                        var current = imageImportService.getImageImport(namespace, imageName);
                        boolean ready = current.isReady();
                        log.debug("ImageImport '{}' poll: ready={}", imageName, ready);
                        return ready;
                    } catch (GdcException e) {
                        // A 404 right after creation means the import cannot be read yet, so
                        // returning false keeps polling. Other status codes are rethrown out of
                        // the condition.
                        if (e.getStatusCode() == 404) {
                            log.warn("Image import {} not yet visible, will retry: {}", imageName,
                                    e.getMessage());
                            return false;
                        }
                        throw e;
                    }
                })
                .withTimeoutMessage("Timed out waiting for VirtualMachineImageImport %s to become Ready"
                        .formatted(imageName))
                .poll();
    }

    /**
     * Polls until the disk no longer exists (404) in GDC, or the deletion timeout elapses.
     */
    void awaitDiskDeleted(String namespace, String diskName, TaskContext ctx)
            throws TaskCancelledException {
        // Disk deletion reuses the generic wait with the disk getter; the fetched disk itself is
        // discarded.
        awaitResourceDeleted(namespace, diskName, ctx, diskService::getVirtualMachineDisk,
                "Disk");
    }

    /**
     * Polls until the VM no longer exists in GDC, or the deletion timeout elapses.
     */
    void awaitVmDeleted(String namespace, String vmName, TaskContext ctx)
            throws TaskCancelledException {
        awaitResourceDeleted(namespace, vmName, ctx, vmService::getVirtualMachine,
                "VM");
    }

    /**
     * Existence is probed by calling the getter. A normal return means the resource still exists,
     * a 404 means it is gone, and any other GdcException is rethrown.
     */
    private void awaitResourceDeleted(String namespace, String resourceName, TaskContext ctx,
                                      ResourceFunction resourceFunc,
                                      String resourceType)
            throws TaskCancelledException {
        log.debug("Waiting for " + resourceType + " '{}' in namespace '{}' to be deleted",
                resourceName, namespace);

        // Disks and VMs both use the VM_DELETION timing here.
        polling(ctx)
                .withTiming(GdcOperationTimings.VM_DELETION)
                .withCondition(() -> {
                    try {
                        resourceFunc.apply(namespace, resourceName);
                        log.debug(resourceType + " '{}' still exists", resourceName);
                        // Returning false keeps polling while the getter still succeeds.
                        return false;
                    } catch (GdcException e) {
                        if (e.getStatusCode() == 404) {
                            log.debug(resourceType + " '{}' no longer exists", resourceName);
                            return true;
                        }
                        throw e;
                    }
                })
                .withTimeoutMessage("Timed out waiting for " + resourceType + " '%s' to be deleted"
                        .formatted(resourceName))
                .poll();
    }

    /**
     * Lets the disk and VM getters share one deletion loop. Their return values are ignored
     * because only success versus a GdcException matters.
     */
    @FunctionalInterface
    private interface ResourceFunction {
        void apply(String namespace, String resourceName) throws GdcException;
    }
}
