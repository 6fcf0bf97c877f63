/*
 * Powers off or suspends one pool VM as a pending operation. startOperation copies the
 * graceful-shutdown and suspend flags onto a new instance, sets the operation type to "Suspending"
 * or "Stopping", and calls Start only when canProceed allows it. runTheOp first asks for the VM to
 * be disabled and gives up if that is refused. Otherwise it sends the shutdown command and issues
 * the stop request, recording the power state on success and only logging a failed, cancelled or
 * faulted request. finishOperation runs on every path, including the refusal.
 */
package com.solbevo.vdi.generic.pendingoperations;

import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.controller.GenericController;

public class GenericStopVmPO extends PendingOperation
{
    /**
     * Assigned in the constructor and used only for the stopVm request.
     */
    private final CommonProvisioningService cpeService;
    /**
     * These defaults hold only for an instance built directly; startOperation always overwrites
     * both flags with the caller's values.
     */
    private boolean gracefulShutdown = true;
    private boolean suspend = false;

    public GenericStopVmPO(GenericController theController)
    {
        super(theController);
        cpeService = ServiceFactory.getInstance().getCommonProvisioningService();
    }

    public static void startOperation(GenericController theController, VmInformation vmInfo, PoolInformation poolInfo,
        boolean gracefulShutdown, boolean suspend, boolean required)
    {
        GenericStopVmPO op = new GenericStopVmPO(theController);
        op.vmPath = vmInfo.getVmPath();
        op.moid = vmInfo.getMoid();
        op.lockId = vmInfo.getVmPath();
        op.vmInfo = vmInfo;
        op.poolInfo = poolInfo;
        op.required = required;
        op.gracefulShutdown = gracefulShutdown;
        op.suspend = suspend;

        if (suspend)
        {
            op.operationType = "Suspending";
        } else
        {
            op.operationType = "Stopping";
        }
        if (op.canProceed())
        {
            log.debug("{} VM {} from pool {}", suspend ? "Suspending" : "Powering off", vmInfo.getName(), poolInfo.getName());
            op.Start();
        }
    }

    @Override protected void runTheOp() throws Exception
    {
        // Ask the agent to disable the VM before powering it off
        if (!requestDisable(false, false))
        {
            log.error("Unable to power off VM {} from pool {} as agent refused.", vmInfo.getName(), poolInfo.getName());
            // The refusal check sits outside the try, so the finally block does not cover this
            // return, and finishOperation has to be called here explicitly.
            finishOperation();
            return;
        }
        try
        {
            // The shutdown command goes out only after the disable succeeds, and before the stop
            // request.
            sendShutdownCmd();
            RequestProgress requestProgress =
                CpeHelper.stopVm(cpeService, poolInfo, vmInfo, genericController, gracefulShutdown, suspend);

            switch (requestProgress.state)
            {
                case SUCCEEDED:
                    // Power off and suspend both record the VM as powered off; only suspend records it as suspended.
                    vmInfo.setPoweredOn(false);
                    vmInfo.setVmSuspended(suspend);
                    log.debug("{} VM {} from pool {} successfully", suspend ? "Suspended" : "Powered off", vmInfo.getName(),
                        poolInfo.getName());
                    break;
                case FAILED:
                case CANCELLED:
                    ClonePrepFault cpf = CpeHelper.getClonePrepFaultFromFault(CpeHelper.getFault(requestProgress), "");
                    log.debug("Could not {} VM {} from pool {} successfully", suspend ? "suspend" : "power off",
                        vmInfo.getName(), poolInfo.getName(), cpf);
                    break;
            }
        } catch (ClonePrepFault cpf)
        {
            // A ClonePrepFault from the shutdown command or the stop request is only logged; other
            // exceptions propagate out of runTheOp after finishOperation.
            log.debug("Could not {} VM {} from pool {} successfully", suspend ? "suspend" : "power off", vmInfo.getName(),
                poolInfo.getName(), cpf);
        } finally
        {
            finishOperation();
        }
    }
}
