/*
 * Runs a clone refresh of one pool VM as a pending operation. startOperation fills a new instance
 * with the VM, pool, lock id and operation type, and calls Start only when canProceed allows it,
 * returning that result to the caller. runTheOp skips orphaned VMs, puts the VM into internal
 * maintenance, sends the shutdown command, and then asks the common provisioning service to
 * refresh the clone. A succeeded request clears the pending auto-refresh and pending-operation
 * attributes and stamps the refresh time in memory and in LDAP. A failed or cancelled request
 * records the error and moves the VM to ERROR.
 */
package com.solbevo.vdi.generic.pendingoperations;

import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.generic.operation.handlers.CpeOpHelper;
import com.solbevo.vdi.logger.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GenericRefreshCloneVmPO extends PendingOperation
{
    /**
     * Taken from ServiceFactory.getInstance() when the instance is built, and passed to
     * CpeHelper.refreshCloneVm.
     */
    private final CommonProvisioningService cpeService = ServiceFactory.getInstance().getCommonProvisioningService();
    protected static final Logger log = Logger.getLogger(GenericRefreshCloneVmPO.class);

    public GenericRefreshCloneVmPO(GenericController theController)
    {
        super(theController);
    }

    /**
     * Returns true only when the operation was started; false means canProceed refused it and
     * Start was never called.
     */
    public static boolean startOperation(GenericController theController, VmInformation vmInfo, PoolInformation poolInfo,
        boolean required)
    {
        GenericRefreshCloneVmPO op = new GenericRefreshCloneVmPO(theController);
        op.moid = vmInfo.getMoid();
        // The lock id is the VM path, not the moid.
        op.lockId = vmInfo.getVmPath();
        op.vmInfo = vmInfo;
        op.poolInfo = poolInfo;
        op.required = required;
        op.operationType = "RefreshingVmClone";

        if (op.canProceed())
        {
            log.debug("Initiating the refresh clone process for VM {} in pool {}", vmInfo.getName(), poolInfo.getName());
            op.Start();
            return true;
        }
        return false;
    }

    @Override protected void runTheOp() throws Exception
    {
        try
        {
            // An orphaned VM ends the operation here, but the return still passes through the
            // finally block, so finishOperation runs.
            if (CpeOpHelper.rejectOrphanedVmResyncOrRefresh(vmInfo, "Refresh"))
            {
                return;
            }
            // Maintenance state, the shutdown command and the key reset all happen before the
            // refresh request is sent.
            preRefreshActions();
            RequestProgress requestProgress = CpeHelper.refreshCloneVm(cpeService, poolInfo, vmInfo, genericController);
            // Only SUCCEEDED, FAILED and CANCELLED are handled; any other state falls through the
            // switch and leaves the VM record unchanged.
            switch (requestProgress.state)
            {
                case SUCCEEDED:
                    log.debug("Refresh clone for the VM{} from pool {} has been successfully completed", vmInfo.getName(),
                        poolInfo.getName());
                    // After a refresh the VM is recorded as powered off and not suspended.
                    vmInfo.setPoweredOn(false);
                    vmInfo.setVmSuspended(false);
                    vmInfo.updateSviPendingAutoRefreshPolicy(null);
                    // One Date serves both the in-memory last-refresh value and the
                    // pae-SVIVmRefreshed attribute, so the two carry the same instant.
                    Date date = new Date();
                    vmInfo.updateSviLastRefresh(date);
                    Map<String, Object> attrs = new HashMap<>();
                    attrs.put("pae-SVIVmPendingAutoRefreshPolicy", null);
                    attrs.put("pae-SVIVmRefreshed", date);
                    attrs.put("pae-SVIVmPendingOperation", null);
                    attrs.put("pae-SVIVmPendingOperationPolicy", null);
                    vmInfo.updateMachineAttrInLdap(attrs);
                    // The customization start is stamped in epoch milliseconds, after the LDAP
                    // write has returned.
                    vmInfo.setCustomizationStartedTS(System.currentTimeMillis());
                    break;
                case FAILED:
                case CANCELLED:
                    Fault fault = CpeHelper.getFault(requestProgress);
                    // The message is prefixed with the VM name, and this full text becomes the
                    // stored error and the ERROR state message.
                    Throwable problem = CpeHelper.getClonePrepFaultFromFault(fault, "Refresh of VM " + vmInfo.getName() + " has failed: ");
                    log.error(problem.getMessage());
                    handleRefreshFailure(problem);
                    break;
            }
        } catch (ClonePrepFault cpf)
        {
            // A ClonePrepFault from any step above is only logged at debug level; no ERROR state
            // or error attribute is written. Other exceptions propagate out of runTheOp after the
            // finally block.
            log.debug("Could not complete the refresh clone for the VM {} from pool {} error {}", vmInfo.getName(), poolInfo.getName(), cpf);
        } finally
        {
            finishOperation();
        }
    }

    private void preRefreshActions() throws Exception
    {
        vmInfo.publishStateChange(VmInformation.VmState.MAINTENANCE_INTERNAL);
        vmInfo.setDirtyForNewSessions(false);
        sendShutdownCmd();
        vmInfo.resetMessageSecurityKeys();
    }

    /**
     * Lifts the maintenance disable if one is set, then stores the message in memory and as
     * pae-SVIVmOperationLastError, and publishes ERROR with it. An exception in any step skips the
     * remaining steps and is logged and swallowed, so runTheOp still reaches finishOperation.
     */
    private void handleRefreshFailure(Throwable problem)
    {
        try
        {
            if (vmInfo.isDisabledForMaintenance())
            {
                vmInfo.changeMachineStatusForMaintenance(false);
            }
            Map<String, Object> attrs = new HashMap<>();
            String errorMessage = problem.getMessage();
            vmInfo.updateSviOperationError(errorMessage);
            vmInfo.publishStateChange(VmInformation.VmState.ERROR, errorMessage);
            vmInfo.updateSviPendingAutoRefreshPolicy(null);
            attrs.put("pae-SVIVmOperationLastError", errorMessage);
            attrs.put("pae-SVIVmPendingAutoRefreshPolicy", null);
            vmInfo.updateMachineAttrInLdap(attrs);
            log.debug("Updated VM error and auto refresh policy for " + vmInfo.getVmPath());
        } catch (Exception e)
        {
            log.error("Failed setting error state for a VM: " + vmInfo.getVmPath() + ": " + e.getMessage(), e);
        }
    }
}
