/*
 * Restarts or resets one VM of a pool as a pending operation, choosing between them by the
 * operationType string. startOperation fills the inherited fields from the VM and starts the
 * operation when canProceed allows it. runTheOp calls sendShutdownCmd and then the matching
 * CpeHelper call. On success it marks the VM powered on and not suspended and calls requestEnable;
 * failures are only logged. finishOperation sits in a finally block, so it runs even when an
 * exception is thrown.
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

public class GenericReStartVmPO extends PendingOperation {
    /**
     * Obtained from the ServiceFactory singleton each time an operation object is created.
     */
    private final CommonProvisioningService cpeService = ServiceFactory.getInstance().getCommonProvisioningService();

    public GenericReStartVmPO(GenericController theController) {
        super(theController);
    }

    public static void startOperation(GenericController theController, VmInformation vmInfo, PoolInformation poolInfo,
        boolean resume, boolean required, String operationType) {

        GenericReStartVmPO op = new GenericReStartVmPO(theController);
        op.vmPath = vmInfo.getVmPath();
        op.moid = vmInfo.getMoid();
        // The lock id is the VM path, unlike the image operations, which use the image's lock id.
        op.lockId = vmInfo.getVmPath();
        op.vmInfo = vmInfo;
        op.poolInfo = poolInfo;
        op.required = required;
        op.operationType = operationType;

        if (op.canProceed()) {
            log.debug("VM '{}' from pool '{}' is {}...", vmInfo.getName(), poolInfo.getName(), operationType);
            op.Start();
        }

    }

    @Override
    protected void runTheOp() throws Exception {
        // Only a case-insensitive "Restarting" selects restart; any other value, null included,
        // selects reset, and the same test chooses the CpeHelper call below.
        String operation = "Restarting".equalsIgnoreCase(operationType) ? "Restart" : "Reset";
        RequestProgress requestProgress;

        try {
            sendShutdownCmd();

            if ("Restarting".equalsIgnoreCase(operationType)) {
                requestProgress = CpeHelper.restartVm(cpeService, poolInfo, vmInfo, genericController, operationType);
            } else {
                requestProgress = CpeHelper.resetVM(cpeService, poolInfo, vmInfo, genericController);
            } 
            switch (requestProgress.state) {
                case SUCCEEDED:
                log.debug("{} operation for the VM '{}' from pool '{}' has been completed",
                        operation, vmInfo.getName(), poolInfo.getName());

                vmInfo.setPoweredOn(true);
                vmInfo.setVmSuspended(false);

                // When requestEnable returns false, only a warning is logged and the operation
                // still completes.
                if (!requestEnable()) {
                    log.warn("VM " + vmInfo.getName() + " might be in disabled state, needs admin intervention");
                }
                break;

                case FAILED:
                case CANCELLED:
                    // Failure is logged at debug level only, and the VM's power and suspend flags
                    // are left unchanged.
                    ClonePrepFault cpf = CpeHelper.getClonePrepFaultFromFault(CpeHelper.getFault(requestProgress), "");
                    log.debug("Could not {} VM '{}' from pool '{}' due to error: {}",
                        operation, vmInfo.getName(), poolInfo.getName(), cpf);
                    break;
                default:
                    break;
            }
        } catch (ClonePrepFault cpf) {
            log.debug("Could not {} VM '{}' from pool '{}' due to error: {}",
                operation, vmInfo.getName(), poolInfo.getName(), cpf);
        } finally {
            finishOperation();
        }
    }

}
