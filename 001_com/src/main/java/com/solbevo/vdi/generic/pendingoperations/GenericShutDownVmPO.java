/*
 * Shuts down one pool VM as a pending operation. startOperation fills a new instance with the VM,
 * pool and lock id, and calls Start only when canProceed allows it; it returns nothing, so the
 * caller cannot tell whether the operation started. runTheOp sends the shutdown command and then
 * asks the provisioning service to shut the VM down. On success the VM is recorded as powered off
 * and not suspended. A failed or cancelled request, or a ClonePrepFault, is only logged and leaves
 * the VM record unchanged. finishOperation runs in the finally block on every path.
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

public class GenericShutDownVmPO extends PendingOperation
{
    private final CommonProvisioningService cpeService = ServiceFactory.getInstance().getCommonProvisioningService();

    public GenericShutDownVmPO(GenericController theController)
    {
        super(theController);
    }

    public static void startOperation(GenericController theController, VmInformation vmInfo, PoolInformation poolInfo,
        boolean resume, boolean required)
    {
        GenericShutDownVmPO op = new GenericShutDownVmPO(theController);
        op.moid = vmInfo.getMoid();
        op.lockId = vmInfo.getVmPath();
        op.vmInfo = vmInfo;
        op.poolInfo = poolInfo;
        op.required = required;

        op.operationType = "ShuttingDown";
        if (op.canProceed())
        {
            log.debug("Initiating the shutdown process for VM {} in pool {}", vmInfo.getName(), poolInfo.getName());
            op.Start();
        }
    }

    @Override protected void runTheOp() throws Exception
    {
        try
        {
            // The shutdown command is sent before the provisioning request, with no disable
            // request first.
            sendShutdownCmd();
            RequestProgress requestProgress = CpeHelper.shutDownVm(cpeService, poolInfo, vmInfo, genericController);
            // States other than SUCCEEDED, FAILED and CANCELLED fall through with no VM changes.
            switch (requestProgress.state)
            {
                case SUCCEEDED:
                    log.debug("VM {} from pool {} has been successfully shut down:", vmInfo.getName(), poolInfo.getName());
                    vmInfo.setPoweredOn(false);
                    vmInfo.setVmSuspended(false);
                    break;
                case FAILED:
                case CANCELLED:
                    ClonePrepFault cpf = CpeHelper.getClonePrepFaultFromFault(CpeHelper.getFault(requestProgress), "");
                    log.debug("Could not Shut down {} VM from pool {} error {}", vmInfo.getName(), poolInfo.getName(), cpf);
                    break;
            }

        } catch (ClonePrepFault cpf)
        {
            // Exceptions other than ClonePrepFault propagate out of runTheOp after finishOperation
            // has run.
            log.debug("Could not Shut down {} VM from pool {} error {}", vmInfo.getName(), poolInfo.getName(), cpf);
        } finally
        {
            finishOperation();
        }
    }
}
