/*
 * Powers on or resumes one pool VM as a pending operation, depending on the resume flag.
 * startOperation fills a new instance, sets the operation type to "Resuming" or "Starting", and
 * calls Start only when canProceed allows it. runTheOp issues the start request through the
 * provisioning service. On success the VM is recorded as powered on and not suspended, and
 * requestEnable is called, with a warning if it returns false. Failures and a ClonePrepFault are
 * only logged, and finishOperation runs in the finally block on every path.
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

public class GenericStartVmPO extends PendingOperation
{
    /**
     * Copied from startOperation; passed to CpeHelper.startVm and used to pick the operation type
     * and the log wording.
     */
    protected boolean resume;
    private final CommonProvisioningService cpeService = ServiceFactory.getInstance().getCommonProvisioningService();

    public GenericStartVmPO(GenericController theController)
    {
        super(theController);
    }

    public static void startOperation(GenericController theController, VmInformation vmInfo, PoolInformation poolInfo,
        boolean resume, boolean required)
    {
        GenericStartVmPO op = new GenericStartVmPO(theController);
        // Both vmPath and lockId are set to the VM path.
        op.vmPath = vmInfo.getVmPath();
        op.moid = vmInfo.getMoid();
        op.lockId = vmInfo.getVmPath();
        op.vmInfo = vmInfo;
        op.poolInfo = poolInfo;
        op.required = required;
        op.resume = resume;

        if (resume)
        {
            op.operationType = "Resuming";
        } else
        {
            op.operationType = "Starting";
        }
        if (op.canProceed())
        {
            log.debug("{} VM {} from pool {}", resume ? "Resuming" : "Starting", vmInfo.getName(), poolInfo.getName());
            op.Start();
        }
    }

    @Override protected void runTheOp() throws Exception
    {
        try
        {
            RequestProgress requestProgress = CpeHelper.startVm(cpeService, poolInfo, vmInfo, genericController, resume);
            // States other than SUCCEEDED, FAILED and CANCELLED fall through with no VM changes.
            switch (requestProgress.state)
            {
                case SUCCEEDED:
                    log.debug("{} VM {} from pool {} successfully", resume ? "Resumed" : "Powered on", vmInfo.getName(),
                        poolInfo.getName());
                    vmInfo.setPoweredOn(true);
                    vmInfo.setVmSuspended(false);
                    // A false result does not fail the operation: the VM stays recorded as powered
                    // on and only a warning is logged.
                    if (!requestEnable())
                    {
                        log.warn("VM {} might be in disabled state, needs admin intervention", vmInfo.getName());
                    }
                    break;
                case FAILED:
                case CANCELLED:
                    ClonePrepFault cpf = CpeHelper.getClonePrepFaultFromFault(CpeHelper.getFault(requestProgress), "");
                    log.debug("Could not {} VM {} from pool {} successfully", resume ? "resume" : "power on", vmInfo.getName(),
                        poolInfo.getName(), cpf);
                    break;
            }
        } catch (ClonePrepFault cpf)
        {
            // A ClonePrepFault is only logged; other exceptions propagate out of runTheOp after
            // finishOperation.
            log.debug("Could not {} VM {} from pool {} successfully", resume ? "resume" : "power on", vmInfo.getName(),
                poolInfo.getName(), cpf);
        } finally
        {
            finishOperation();
        }
    }
}
