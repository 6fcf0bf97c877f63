/*
 * Finalizes a cloned VM through the provisioning service, run as a pending operation whose lock id
 * is the VM path and throttled by the provider's limiter when one exists. On success it marks the
 * SVI operation completed, stores the returned snapshot ID in memory and in LDAP as the initial
 * snapshot, stamps the customization start time and finishes. On failure, cancellation or an
 * exception it marks the SVI operation as fault, moves the VM to ERROR with the fault message and
 * finishes with finishOperation(false).
 */
package com.solbevo.vdi.generic.pendingoperations;

import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.ModificationItem;

public class GenericFinalizeCloneVmPO extends PendingOperation {

    private static final Logger log = Logger.getLogger(GenericFinalizeCloneVmPO.class);
    private final CommonProvisioningService cpeService = ServiceFactory.getInstance().getCommonProvisioningService();

    public GenericFinalizeCloneVmPO(GenericController theController) {
        super(theController);
    }

    /**
     * Static function to start a pending operation.
     */
    public static void startOperation(GenericController theController, VmInformation vmInfo, PoolInformation poolInfo,
                                      boolean required) {
        GenericFinalizeCloneVmPO op = new GenericFinalizeCloneVmPO(theController);
        op.vmPath = vmInfo.getVmPath();
        op.moid = vmInfo.getMoid();
        op.lockId = vmInfo.getVmPath();
        op.vmInfo = vmInfo;
        op.poolInfo = poolInfo;
        op.required = required;
        // operationType is set before canProceed and is also the key used for the limiter lookup
        // in runTheOp.
        op.operationType = "FinalizingVmClone";
        // The log line and Start happen only when canProceed allows the operation.
        if (op.canProceed()) {
            log.debug("Finalizing VM {} from pool {}", vmInfo.getName(), poolInfo.getName());
            op.Start();
        }

    }

    @Override
    protected void runTheOp() throws Exception {

        // Permit is taken per provider id and operation type; with no limiter, finalizeClone runs
        // unthrottled.
        PendingOperationLimiter opsLimiter = getPendingOperationLimiter(
                genericController.getProviderConfig().getId(), operationType);
        // if ops limiter is not null, acquire permit
        if (opsLimiter != null) {
            opsLimiter.acquire();
        }

        finalizeClone();

    }

    private void finalizeClone() {

        try {
            
          RequestProgress requestProgress = CpeHelper.finalizeClone(cpeService, poolInfo, genericController, vmInfo);
          
            switch (requestProgress.state) {
                case SUCCEEDED:
                    log.debug("Finalized VM {} from pool {} successfully", vmInfo.getName(), poolInfo.getName());
                  cleanupSviOperation(SVIConstants.SviOperationStatus.completed);
                    // The snapshot ID comes from the first cloneProgress entry's finalize context
                    // and is written both in memory and to pae-VMInitialSnapshotMOID.
                    vmInfo.setVmInitialSnapshotMoid(requestProgress.cloneProgress[0].cloneContext.finalizeCloneCxt.snapshotId);
              vmInfo.updateMachineAttrInLdap("pae-VMInitialSnapshotMOID",
                    requestProgress.cloneProgress[0].cloneContext.finalizeCloneCxt.snapshotId);
                    // Customization start is recorded as epoch milliseconds at the time
                    // finalization succeeded.
                    vmInfo.setCustomizationStartedTS(System.currentTimeMillis());
                    // On success the operation finishes here with finishOperation(); the failure
                    // paths finish through failFinalize instead.
                    finishOperation();
                    break;

                case FAILED:
                case CANCELLED:
                    // The empty prefix makes the fault message alone become the ERROR text.
                    ClonePrepFault cpf =  CpeHelper.getClonePrepFaultFromFault(CpeHelper.getFault(requestProgress), "");
                    log.debug("Failed to finalize VM {} from pool {}", vmInfo.getName(), poolInfo.getName(), cpf);
                    failFinalize(cpf);
                    break;
            }

        } catch (Exception e) {
            // Exceptions from the finalize call or from the success-branch updates both end in
            // failFinalize.
            log.debug("Failed to finalize VM {} from pool {} successfully", vmInfo.getName(), poolInfo.getName(), e);
            failFinalize(e);

        }
    }

    /**
     * Sets the SVI status to fault both in the LDAP modifications and in memory, then publishes
     * ERROR with the exception message. finishOperation(false) runs in finally, even if publishing
     * fails.
     */
    private void failFinalize(Exception cpf) {
        try {
            List<ModificationItem> mods = new ArrayList<>();
            vmInfo.prepareModification("pae-SVIVmOperationStatus", SVIConstants.SviOperationStatus.fault.toString(),
                    mods);
            vmInfo.updateSviOperationStatus(SVIConstants.SviOperationStatus.fault);
            vmInfo.publishStateChange(mods, VmInformation.VmState.ERROR, cpf.getMessage());
        } catch (Exception e) {
            log.debug("Failed to set VM state to error {}", vmName, e);
        } finally {
            finishOperation(false);
        }
    }


}
