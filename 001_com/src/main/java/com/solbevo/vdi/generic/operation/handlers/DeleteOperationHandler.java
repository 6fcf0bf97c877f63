package com.solbevo.vdi.generic.operation.handlers;

import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.OrphanReplacementHelper;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.generic.controller.OperationTypeHandler;
import com.solbevo.vdi.generic.pendingoperations.GenericDeleteVmPO;
import com.solbevo.vdi.logger.Logger;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Chain handler that schedules deletions for one pool: first VMs marked for deletion, then surplus
 * VMs over the pool maximum. It then passes the pool to the next handler.
 */
public class DeleteOperationHandler implements IActionHandler {
    private static Logger log = Logger.getLogger(DeleteOperationHandler.class);
    private IActionHandler nextHandler;
    private GenericController controller;

    public DeleteOperationHandler(final GenericController controller) {
        this.controller = controller;
    }

    @Override
    public void setNextHandler(final IActionHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    @Override
    public void handle(final PoolInformation poolInfo, final PoolInformation.PoolStats poolStats) {
        poolInfo.lockForRead();
        // Sorting copies the VMs into a new set, so the removals below do not touch the pool's own
        // collection.
        final var vms = sortBySchedulingPriority(poolInfo.getVms());
        poolInfo.releaseReadLock();

        // By-status runs first and removes the VMs it schedules from vms, so by-count cannot pick
        // them again.
        deleteMachinesByStatus(poolInfo, vms);
        deleteMachinesByCount(poolInfo, poolStats, vms);

        if (nextHandler != null) {
            nextHandler.handle(poolInfo, poolStats);
        }
    }

    /**
     * Search vms that are in the deleting state, or belong to a pool marked for deletion,
     * and schedule their deletion. Scheduled VMs are removed from vms.
     *
     * @param poolInfo root pool object
     * @param vms the pool's VMs
     * @return the number of machines scheduled for deletion
     */
    private int deleteMachinesByStatus(final PoolInformation poolInfo, final Set<VmInformation> vms) {
        int machinesDeleted = 0;
        // Per-pass limit on new deletes. Zero or less means this pass schedules no delete by
        // status.
        int numToDelete = OperationTypeHandler.OperationType.DELETE.getAllowedOperations(controller.getPendingOperationSet(),
                controller.getProviderConfig());
        if (numToDelete <= 0) {
            return 0;
        }

        final Iterator<VmInformation> pos = vms.iterator();

        // Only VMs in DELETING state, or every VM of a pool marked for delete, are scheduled. VMs
        // that are in transition, busy or in a non-retryable failure are left for a later pass.
        while (numToDelete > 0 && pos.hasNext()) {
            final VmInformation theVm = pos.next();

            if (theVm.isInTransition()) {
                // Scheduled operation in progress. Skip it
                continue;
            } else if (theVm.isBusy()) {
                // Client session open. Skip it
                continue;
            } else if (isNonRetryableDeleteFailure(theVm)) {
                // Previous delete failed with a parameter-validation fault; do not retry.
                log.debug("Skipping retry of delete for VM {} after non-retryable parameter validation fault",
                        theVm.getName());
                continue;
            } else if (theVm.getState() == VmInformation.VmState.DELETING || poolInfo.getMarkedForDelete()) {
                // A VM that is being deleted or an entire pool that was marked for deletion.
                // The VM is not busy, so a delete action can be initiated on it.
                log.debug(
                        "deleteMachinesByStatus is attempting deletion of {} machine in pool {}. Machine was marked for deletion.",
                        theVm.getVmPath(),
                        poolInfo.getNormalizedItemDn());

                GenericDeleteVmPO.startOperation(controller, poolInfo, theVm, false, null);
                // Removal must go through the iterator. The comparator never reports equality, so
                // a lookup-based remove would not find the VM.
                pos.remove(); // Can't schedule any other action for this VM
                numToDelete--;
                machinesDeleted++;
                continue;
            }
        }
        if (machinesDeleted > 0) {
            log.debug("deleteMachinesByStatus scheduled {} machines for deletion.", machinesDeleted);
        }
        return machinesDeleted;
    }

    /**
     * From the remaining vms - search for deletion candidates. Candidates are taken in
     * this order: error, customizing, unassigned and powered off, unassigned and
     * suspended, unassigned and not busy.
     *
     * @param poolInfo Root pool object
     * @param stats the pool statistics
     * @param vms the remaining VMs
     */
    private void deleteMachinesByCount(final PoolInformation poolInfo, final PoolInformation.PoolStats stats,
            final Set<VmInformation> vms) {
        int numToDelete = computeMachinesToDeleteByMaxPoolSize(poolInfo, stats);
        if (numToDelete <= 0) {
            return;
        }

        // Define the deletion strategies in order of priority
        List<DeletionStrategy> strategies = List.of(
                new DeletionStrategy(this::filterErrorVMs, "Cloning Error"),
                new DeletionStrategy(this::filterCustomizingVMs, "Customizing"),
                new DeletionStrategy(this::filterUnassignedPoweredOffVMs, "Unassigned and powered off"),
                new DeletionStrategy(this::filterUnassignedSuspendedVMs, "Unassigned and suspended"),
                new DeletionStrategy(this::filterUnassignedNotBusyVMs, "Unassigned and not busy"));

        // Apply each deletion strategy in order of priority
        for (DeletionStrategy strategy : strategies) {
            if (numToDelete <= 0) {
                break;
            }
            Set<VmInformation> filteredVMs = strategy.filter.apply(vms);
            // Each strategy spends from the remaining count, so earlier categories are used up
            // before later ones are tried.
            numToDelete = deleteVMs(filteredVMs, numToDelete, poolInfo, strategy.reason);
        }
    }

    /**
     * Sort the vms by ascending scheduling priority. VMs with equal priority are all kept.
     */
    private static Set<VmInformation> sortBySchedulingPriority(final Set<VmInformation> vms) {
        final Comparator<VmInformation> comparator = Comparator
                .comparingInt(VmInformation::getSchedulingPriority)
                .thenComparing((o1, o2) -> 1);
        final Set<VmInformation> sortedVms = new TreeSet<>(comparator);
        sortedVms.addAll(vms);
        return sortedVms;
    }

    /**
     * Determine the number of machines that need to be deleted based on the extra
     * machines over max pool utilization.
     *
     * @param poolInfo the pool
     * @param stats the pool statistics
     * @return the number of machines to delete, 0 or less if none
     */
    private int computeMachinesToDeleteByMaxPoolSize(final PoolInformation poolInfo,
            final PoolInformation.PoolStats stats) {
        final int vmMaximumCount = poolInfo.getVmMaximumCount();
        final int effectiveTotalCount = OrphanReplacementHelper.effectiveTotalVmCount(poolInfo, stats.getTotalCount());

        // A maximum of 0 or less means no limit, so nothing is deleted by count.
        if (vmMaximumCount > 0 && effectiveTotalCount > vmMaximumCount) {
            log.debug("Delete for pool {} triggered by vmMaximumCount as effectiveTotalVMs({}) > vmMaximumCount({})",
                    poolInfo.getNormalizedItemDn(),
                    effectiveTotalCount,
                    vmMaximumCount);

            // Delete as many as needed
            int numberToDelete = effectiveTotalCount - vmMaximumCount;
            log.trace("Initial number of machines to delete: {}", numberToDelete);

            // Subtract the pending delete operations to arrive at the net number of vms
            // that can be scheduled for deletion.
            numberToDelete -= controller.getPendingOperationSet().outstandingDeletes(poolInfo);
            log.trace("Total number of machines to delete after factoring in pending delete ops: {}", numberToDelete);

            // Limit to the number of delete operations currently allowed.
            numberToDelete = Math.min(numberToDelete,
                    OperationTypeHandler.OperationType.DELETE.getAllowedOperations(controller.getPendingOperationSet(),
                            controller.getProviderConfig()));

            log.debug("Final number of machines to delete: {}", numberToDelete);
            return numberToDelete;
        }

        return 0;
    }

    // Helper class to define strategies for VM deletion
    private static class DeletionStrategy {
        private final Function<Set<VmInformation>, Set<VmInformation>> filter;
        private final String reason;

        public DeletionStrategy(
                final Function<Set<VmInformation>, Set<VmInformation>> filter,
                final String reason) {
            this.filter = filter;
            this.reason = reason;
        }
    }

    /**
     * Returns the count still left to delete. Scheduled VMs stay in vms, so the caller's set is
     * not reduced.
     */
    private int deleteVMs(final Collection<VmInformation> vms,
            int numberToDelete,
            final PoolInformation poolInfo,
            final String reason) {
        final Iterator<VmInformation> pos = vms.iterator();
        while (pos.hasNext() && numberToDelete > 0) {
            final VmInformation theVm = pos.next();
            if (isNonRetryableDeleteFailure(theVm)) {
                // Previous delete failed with a parameter-validation fault; do not retry.
                log.debug("Skipping retry of delete for VM {} after non-retryable parameter validation fault",
                        theVm.getName());
                continue;
            }
            // VMs that require manual orphan cleanup are not deleted by count.
            if (OrphanReplacementHelper.isManualCleanupOrphan(theVm)) {
                log.debug("Skipping quota deletion of orphan VM {} in pool {}: manual orphan VM cleanup is required",
                        theVm.getName(), poolInfo.getName());
                continue;
            }
            log.debug("DeleteMachinesByCount is attempting deletion of machine {} in pool {}. Reason: {}",
                    theVm.getName(),
                    poolInfo.getNormalizedItemDn(),
                    reason);
            GenericDeleteVmPO.startOperation(controller, poolInfo, theVm, false, null);
            numberToDelete--;
        }
        return numberToDelete;
    }

    /**
     * Identifies whether a VM is in the error state after a {@code GENERIC_PARAM_VALIDATION_FAULT},
     * which is not retried.
     */
    private static boolean isNonRetryableDeleteFailure(final VmInformation vm) {
        boolean isNonRetryableDeleteFailure = false;
        if (vm != null && vm.getState() == VmInformation.VmState.ERROR) {
            // The locally held error takes precedence over the stored one. The fault is found by
            // substring match.
            String err = vm.localSviOperationLastError();
            if (err == null) {
                err = vm.getSviOperationError();
            }
            isNonRetryableDeleteFailure = err != null && err.contains("GENERIC_PARAM_VALIDATION_FAULT");
        }
        return isNonRetryableDeleteFailure;
    }

    // Helper methods to filter VMs
    private Set<VmInformation> filterErrorVMs(final Set<VmInformation> vms) {
        return vms.stream()
                .filter(vm -> vm.isInErrorState() && !vm.isInTransition())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private Set<VmInformation> filterCustomizingVMs(final Set<VmInformation> vms) {
        return vms.stream()
                .filter(vm -> vm.isCustomizing() && !vm.isInTransition())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private Set<VmInformation> filterUnassignedPoweredOffVMs(final Set<VmInformation> vms) {
        return vms.stream()
                .filter(vm -> !vm.isAssigned() && vm.isReady() && !vm.isInTransition() && !vm.isPoweredOn()
                        && !vm.isSuspended())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private Set<VmInformation> filterUnassignedSuspendedVMs(final Set<VmInformation> vms) {
        return vms.stream()
                .filter(vm -> !vm.isAssigned() && vm.isReady() && !vm.isInTransition() && vm.isSuspended())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private Set<VmInformation> filterUnassignedNotBusyVMs(final Set<VmInformation> vms) {
        return vms.stream()
                .filter(vm -> !vm.isAssigned() && vm.isReady() && !vm.isInTransition() && !vm.isBusy())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

}
