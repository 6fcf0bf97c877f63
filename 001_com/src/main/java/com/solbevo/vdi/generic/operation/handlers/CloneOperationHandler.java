/*
 * Decides how many VMs to clone for a pool that is CPE-provisioned and whose parent image is
 * READY, starts those clones, and then passes the pool to the next handler whether or not anything
 * was done. Pre-provisioned VMs are handled first. After that, if the pool has a name prefix, the
 * handler clones up to the shortfall against the minimum size, or, when that gives nothing, up to
 * the shortfall against the headroom. Each count is reduced by the pool's outstanding provisioning
 * operations and capped by the PROVISION allowance taken from the pending-operation set and the
 * provider config. cloneVms allocates names and creates tracker entries before starting each
 * GenericCloneVmPO.
 */
package com.solbevo.vdi.generic.operation.handlers;

import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.GenericVMNameAllocator;
import com.solbevo.vdi.generic.OrphanReplacementHelper;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.generic.controller.OperationTypeHandler;
import com.solbevo.vdi.generic.pendingoperations.GenericCloneVmPO;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CloneOperationHandler implements IActionHandler {
    private static Logger log = Logger.getLogger(CloneOperationHandler.class);
    /**
     * Null means the chain ends at this handler.
     */
    private IActionHandler nextHandler;
    private GenericController controller;

    public CloneOperationHandler(GenericController controller) {
        this.controller = controller;
    }

    @Override
    public void setNextHandler(IActionHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    @Override
    public void handle(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {
        if (isPoolPrimed(poolInfo)) {
            int preProvisionedVmsCount = getPreProvisionedVmsCount(poolInfo);
            if (preProvisionedVmsCount > 0) {
                handlePreProvisionedPool(poolInfo, poolStats, preProvisionedVmsCount);
            }
            // A pool with a blank name prefix gets no count-based cloning; only its
            // pre-provisioned VMs are started.
            if (!isSpecifiedNaming(poolInfo)) {
                // A result of zero or less covers two cases: the minimum size is already met, or
                // the shortfall is covered by pending operations or by the limit. In both cases
                // the headroom check still runs.
                int numberToCreate = calculateMachinesToCloneByMinPoolSize(poolInfo, poolStats);
                if (numberToCreate > 0) {
                    cloneVms(poolInfo, numberToCreate);
                } else {
                    provisionSpareMachines(poolInfo, poolStats);
                }
            }
        }

        // Forwarding happens even when the pool is not primed, so later handlers always see the
        // pool.
        if (nextHandler != null) {
            nextHandler.handle(poolInfo, poolStats);
        }
    }

    // Whether the pool is CPE-provisioned and its parent image is ready.
    private static boolean isPoolPrimed(PoolInformation poolInfo) {
        return poolInfo.getPoolType().isCpeProvisioned()
                && poolInfo.getCurrentImage().getParentImageState() == DesktopPool.ImageState.READY;
    }

    // Specified naming is in use when the pool has no VM name prefix.
    private static boolean isSpecifiedNaming(PoolInformation poolInfo) {
        return StringUtils.isBlank(poolInfo.getVmNamePrefix());
    }

    // Returns the number of pre-provisioned VMs in the pool.
    private int getPreProvisionedVmsCount(PoolInformation poolInfo) {
        int vmCount = (int) poolInfo.getVms().stream()
                .filter(VmInformation::isPreProvisioned)
                .count();

        log.debug("Pre-provisioned VM count = {} for pool {}", vmCount, poolInfo.getName());
        return vmCount;
    }

    // Starts provisioning operations for the pre-provisioned VMs of the pool.
    private void handlePreProvisionedPool(PoolInformation poolInfo, PoolInformation.PoolStats poolStats,
            int preProvisionedVmsCount) {
        log.debug("Provisioning pre-provisioned pool: name='{}'", poolInfo.getName());

        // Example: 5 pre-provisioned VMs, 2 outstanding provision operations, 1 customizing VM and
        // an allowance of 10 give 5-2=3, then 3-1=2, then min(2,10)=2. The first two
        // pre-provisioned VMs in list order are started.
        int numberToCreate = preProvisionedVmsCount
                - controller.getPendingOperationSet().outstandingGenericProvisionOps(poolInfo);

        log.trace("Initial number of machines to create: {} for pool", numberToCreate, poolInfo.getName());

        numberToCreate -= poolStats.getCustomizingVMs();

        log.trace("Number of vm to clones after factoring in customizing ops: {}", numberToCreate);

        numberToCreate = Math.min(numberToCreate,
                OperationTypeHandler.OperationType.PROVISION.getAllowedOperations(
                        controller.getPendingOperationSet(),
                        controller.getProviderConfig()));

        log.debug("Total number of machines to clone after factoring to provisioning limit: {}", numberToCreate);

        // This guard is required. With zero or a negative count, the decrement in the loop would
        // never reach exactly 0, so every pre-provisioned VM would be started.
        if (numberToCreate <= 0) {
            return;
        }
        for (VmInformation vm : poolInfo.getVms()) {
            if (!vm.isPreProvisioned()) {
                continue;
            }

            log.debug("Initiating provisioning of pre-provisioned VM: {}", vm.getName());

            GenericCloneVmPO.startOperation(controller, poolInfo, vm, true);
            // The counter drops only for VMs that were actually started, so non-pre-provisioned
            // VMs do not use up the budget.
            if (--numberToCreate == 0)
                break;
        }
    }

    // Calculates the number of machines to clone based on the minimum pool size.
    private int calculateMachinesToCloneByMinPoolSize(PoolInformation poolInfo, PoolInformation.PoolStats stats) {
        int vmMinimumCount = poolInfo.getVmMinimumCount();

        // Compares the minimum against the total as adjusted by OrphanReplacementHelper, not
        // against the raw total.
        int effectiveTotalCount = OrphanReplacementHelper.effectiveTotalVmCount(poolInfo, stats.getTotalCount());

        // A minimum of zero or less switches off minimum-size cloning.
        if (vmMinimumCount <= 0 || effectiveTotalCount >= vmMinimumCount) {
            return 0; // No fleet-size shortfall
        }

        log.debug(
                "Provisioning for pool {} triggered by vmMinimumCount as effectiveTotalVMs({}) < vmMinimumCount({})",
                poolInfo.getNormalizedItemDn(), effectiveTotalCount, vmMinimumCount);

        // Example: minimum 10, effective total 6, 1 pending operation and an allowance of 2 give
        // 4, then 3, then min(3,2)=2. The result can be zero or negative once pending operations
        // are subtracted.
        int numberToCreate = vmMinimumCount - effectiveTotalCount;

        log.trace("Initial number of machines to create: {}", numberToCreate);

        numberToCreate -= controller.getPendingOperationSet().outstandingGenericProvisionOps(poolInfo);

        log.trace("Total number of machines to clone after factoring in pending provisioning ops: {}",
                numberToCreate);

        numberToCreate = Math.min(numberToCreate,
                OperationTypeHandler.OperationType.PROVISION.getAllowedOperations(
                        controller.getPendingOperationSet(),
                        controller.getProviderConfig()));

        log.debug("Total number of machines to clone after factoring to provisioning limit: {}", numberToCreate);
        return numberToCreate;
    }

    // Provisions spare machines to maintain the desired pool state.
    private void provisionSpareMachines(PoolInformation poolInfo, PoolInformation.PoolStats stats) {
        // The available count stands for the spare VMs that are compared against the headroom.
        int vmSpareCount = stats.getAvailableCount();

        int vmHeadroomCount = poolInfo.getVmHeadroomCount();

        // A headroom of zero or less switches off spare provisioning.
        if (vmHeadroomCount <= 0 || vmSpareCount >= vmHeadroomCount) {
            return; // No headroom shortfall
        }

        // Effective total VM count, used for logging and the clamp to the maximum.
        int effectiveTotalCount = OrphanReplacementHelper.effectiveTotalVmCount(poolInfo, stats.getTotalCount());

        log.debug(
                "Spare provisioning for pool {} triggered by vmHeadroomCount as vmSpareCount({}) < vmHeadroomCount({}); effectiveTotalVMs={}",
                poolInfo.getNormalizedItemDn(), vmSpareCount, vmHeadroomCount, effectiveTotalCount);

        // Example: headroom 5, available 2, 1 pending operation, 0 customizing, maximum 20 and
        // effective total 19 give 3, then 2, then 2, then min(20-19, 2)=1, so one spare is cloned
        // if the allowance permits.
        int numberToCreate = vmHeadroomCount - vmSpareCount;

        log.trace("Initial number of spare machines to create: {}", numberToCreate);

        numberToCreate -= controller.getPendingOperationSet().outstandingGenericProvisionOps(poolInfo);

        log.trace("Spare clones after factoring in pending provisioning ops: {}",
                numberToCreate);

        numberToCreate -= stats.getCustomizingVMs();

        log.trace("Spare clones after factoring in customizing ops: {}",
                numberToCreate);

        // A maximum of zero or less means no cap. When the effective total already reaches the
        // maximum, the count becomes zero or less and nothing is cloned.
        if (poolInfo.getVmMaximumCount() > 0) {
            // Add the spare machines only if we have capacity to do so.
            numberToCreate = Math.min(poolInfo.getVmMaximumCount() - effectiveTotalCount,
                    numberToCreate);

            log.trace("Spare creates after clamp to maximum: {}", numberToCreate);
        }
        numberToCreate = Math.min(numberToCreate,
                OperationTypeHandler.OperationType.PROVISION.getAllowedOperations(
                        controller.getPendingOperationSet(),
                        controller.getProviderConfig()));

        log.debug("Total number of spare machines to create after factoring in the provisioning limit: {}",
                numberToCreate);

        // Only a positive count reaches cloneVms. Its own guard logs an error for zero or less.
        if (numberToCreate > 0) {
            cloneVms(poolInfo, numberToCreate);
        }
    }

    // Clones a specified number of VMs for the pool.
    private void cloneVms(PoolInformation poolInfo, int numberToClone) {
        if (numberToClone <= 0) {
            log.error("Attempting to create {} machines in pool {}.", numberToClone,
                    poolInfo.getName());
            return;
        }
        // When provisioning is disabled, the method returns before any names are allocated.
        if (!poolInfo.isProvisioningEnabled()) {
            log.debug("Provisioning is disabled for pool {}, can't create {} machines", poolInfo.getName(),
                    numberToClone);
            return;
        }

        // Every VM path is the pool name followed by a slash, for example "pool1/" plus the
        // allocated VM name.
        String vmPathPrefix = String.format("%s/", poolInfo.getName());

        try {
            GenericVMNameAllocator vmNameAllocator = new GenericVMNameAllocator(controller, poolInfo);
            List<String> vmNames = vmNameAllocator.allocateVmName(vmPathPrefix, numberToClone);
            // Allocation is all or nothing. A null or short list stops the method before any clone
            // starts.
            if (vmNames == null || vmNames.size() != numberToClone) {
                log.error("Failed to allocate machine names for {} machines in pool {}",
                        numberToClone, poolInfo.getName());
                return;
            }
            for (int index = 0; index < numberToClone; index++) {
                String vmName = vmNames.get(index);
                // Generate the VM path from the pool prefix and the VM name
                String vmPath = String.format("%s%s", vmPathPrefix, vmName);
                // create the VmInformation object
                VmInformation vmInfo = DesktopTracker.getInstance().createNewVmInfo(poolInfo, vmName, vmPath);
                // Create the clone
                GenericCloneVmPO.startOperation(controller, poolInfo, vmInfo, true);

                // The error check runs after each start, so at least one clone is started even
                // when the pool is already in one of these error states.
                String[] poolErrorStates = { "disk", "config", "resource" };
                if (poolInfo.isInError(poolErrorStates)) {
                    // Logs how many clones are skipped. For example, 5 requested with a break at
                    // index 1 gives 5-1-1=3 skipped.
                    log.warn("Pool is in error state. Limiting {} provisioning operations.",
                            numberToClone - index - 1);
                    break;
                }
            }

        } catch (Exception e) {

            // Any exception stops the remaining clones. Clones already started in this loop are
            // left running.
            log.error("Failed to create {} machines in pool {}.",
                    numberToClone, poolInfo.getName(), e);
        }
    }
}
