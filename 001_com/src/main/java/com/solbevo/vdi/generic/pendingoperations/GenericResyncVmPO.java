/*
 * Resyncs a pool VM through the common provisioning service, or refreshes it when isRefresh is
 * set, as a pending operation. startOperation fills a new instance with the VM, pool, lock id,
 * callback and refresh flag, and calls Start only when canProceed allows it. runTheOp skips
 * orphaned VMs, puts the VM into internal maintenance, captures the pool's pending image for a
 * selective resync, and issues the request. Success rewrites the parent VM and snapshot attributes
 * and moves the VM to CUSTOMIZING. A failed request or any exception sends a failure event and
 * marks the VM ERROR, and for a resync it also applies the stop-on-error policy across the pool.
 * finishOperation runs in the finally block on every path.
 */
package com.solbevo.vdi.generic.pendingoperations;

import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.service.CloneProgress;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.desktopcontroller.PendingOpCallback;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.PoolConfigUtil;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.generic.operation.handlers.CpeOpHelper;
import com.solbevo.vdi.logger.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * GenericResyncVmPO resyncs (or, when requested, refreshes) a VM of a pool
 * through the common provisioning service.
 */
public class GenericResyncVmPO extends PendingOperation {
    private static final Logger log = Logger
            .getLogger(GenericResyncVmPO.class);

    /**
     * Taken from the service factory when the instance is built, and passed to CpeHelper.resyncVm.
     */
    private CommonProvisioningService cpeService = ServiceFactory
            .getInstance().getCommonProvisioningService();
    /**
     * Set by the caller. It selects the refresh variant of the request and the "Refresh" label for
     * the orphan check, clears the auto-refresh policy on failure, and skips the stop-on-error
     * policy.
     */
    private boolean isRefresh;
    /**
     * Set only for a selective resync that is not a refresh. When it carries a parent VM moid,
     * postResyncActions writes this image's parent and snapshot instead of the pool's current
     * ones.
     */
    private DesktopPool.Image resyncTargetPendingImage;

    public GenericResyncVmPO(GenericController theController) {
        super(theController);
    }

    // Use this function to initiate the pending operation
    public static boolean startOperation(GenericController theController,
            VmInformation vmInfo, PoolInformation poolInfo, boolean required,
            boolean isRefresh, PendingOpCallback callback) {
        GenericResyncVmPO op = new GenericResyncVmPO(theController);

        // The operation type is "Refitting" for both a resync and a refresh.
        op.operationType = "Refitting";
        op.moid = vmInfo.getMoid();
        op.lockId = vmInfo.getVmPath();
        op.vmInfo = vmInfo;
        op.poolInfo = poolInfo;
        op.required = required;
        op.isRefresh = isRefresh;
        op.callback = callback;
        // This is logged before canProceed is checked, so it also appears when the operation is
        // refused.
        log.info("Pool control for desktop {} is resynching VM {}", poolInfo.getName(), vmInfo.getName());
        if (op.canProceed()) {
            op.Start();
            return true;
        }
        return false;
    }

    // Invokes cpe libs to initiate the resync operation
    @Override
    protected void runTheOp() {
        // Every exception here, not only ClonePrepFault, is routed through handleResyncFailure.
        try {
            if (CpeOpHelper.rejectOrphanedVmResyncOrRefresh(vmInfo, isRefresh ? "Refresh" : "Resync")) {
                return;
            }
            preResyncActions();
            // The pending image is read before the request is sent, and postResyncActions uses
            // this captured value rather than reading the pool again afterwards.
            if (PoolConfigUtil.isSelectiveResync(poolInfo) && !isRefresh) {
                resyncTargetPendingImage = poolInfo.getPendingImage();
            }
            RequestProgress progress = CpeHelper.resyncVm(cpeService, poolInfo,
                    genericController, vmInfo, isRefresh);
            // States other than SUCCEEDED, FAILED and CANCELLED fall through with no VM changes.
            switch (progress.state) {
            case SUCCEEDED:
                postResyncActions(progress);
                break;
            case FAILED:
            case CANCELLED:
                Fault fault = CpeHelper.getFault(progress);
                Throwable problem = CpeHelper.getClonePrepFaultFromFault(fault, "Resync of VM " + vmInfo.getName() + " has failed: ");
                log.error(problem.getMessage());
                handleResyncFailure(problem);
                break;
            }
        } catch (Exception e) {
            log.debug("Resync of VM {} has failed.", vmInfo.getName(), e);
            handleResyncFailure(e);
        } finally {
            finishOperation();
        }
    }

    private void preResyncActions() throws Exception {
        vmInfo.publishStateChange(VmInformation.VmState.MAINTENANCE_INTERNAL);
        vmInfo.setDirtyForNewSessions(false);
        sendShutdownCmd();
        vmInfo.resetMessageSecurityKeys();
    }

    private void postResyncActions(RequestProgress progress) throws Exception {
        // Only the first entry is read; an empty array throws, and runTheOp's catch turns that
        // into a resync failure.
        CloneProgress cloneProgress = progress.cloneProgress[0];
        Map<String, Object> attrs = new HashMap<>();
        Date now = new Date();
        // Example: a selective resync to an image with a parent VM moid writes that moid, and
        // writes its snapshot moid to both pae-SVIVmSnapshot and pae-SVIVmSnapshotMOID. Otherwise
        // the pool's current parent VM and snapshot are written, and pae-SVIVmSnapshotMOID is left
        // out of the map.
        if (resyncTargetPendingImage != null && resyncTargetPendingImage.getParentVmMOID() != null) {
            String imageId = resyncTargetPendingImage.getParentVmMOID();
            String snapshotId = resyncTargetPendingImage.getParentVMSnapshotMOID();
            attrs.put("pae-SVIVmParentVM", imageId);
            attrs.put("pae-SVIVmSnapshot", snapshotId);
            attrs.put("pae-SVIVmSnapshotMOID", snapshotId);
        } else {
            attrs.put("pae-SVIVmParentVM", poolInfo.getCurrentParentVMMoid());
            attrs.put("pae-SVIVmSnapshot", poolInfo.getSviVmSnapshot());
        }
        // One Date is used for both the LDAP attribute and the in-memory last-refresh value.
        attrs.put("pae-SVIVmRefreshed", now);
        attrs.put("pae-SVIVmPendingAutoRefreshPolicy", null);
        vmInfo.updateSviPendingAutoRefreshPolicy(null);
        vmInfo.updateSviLastRefresh(now);
        vmInfo.updateMachineAttrInLdap(attrs);
        // After a resync the VM is recorded as powered on, not suspended and no longer in
        // transition.
        vmInfo.setPoweredOn(true);
        vmInfo.setVmSuspended(false);
        vmInfo.setInTransition(false);
        // The ADAM settings and the cleanup with status completed happen before the state change
        // below.
        postResyncAdamSetting();
        cleanupSviOperation(SVIConstants.SviOperationStatus.completed);
        log.info("Resynced VM {} successfully", vmInfo.getSviCloneId());
        // A VM that is being deleted keeps its DELETING state
        if (vmInfo.getVmState() == VM.VmState.DELETING) {
            log.debug("Not changing VM to CUSTOMIZING. It is already in DELETING state.");
        } else {
            vmInfo.publishStateChangeForced(VmInformation.VmState.CUSTOMIZING);
        }
    }

    /**
     * Steps run in order and the first exception skips the rest. That exception is logged and
     * swallowed, so runTheOp's finally still reaches finishOperation.
     */
    private void handleResyncFailure(Throwable problem) {
        try {
            String errorMessage = problem.getMessage();
            publishFailureEvent(errorMessage);
            if (vmInfo.isDisabledForMaintenance()) {
                vmInfo.changeMachineStatusForMaintenance(false);
            }
            vmInfo.publishStateChange(VmInformation.VmState.ERROR, errorMessage);
            updateFailureAttributes(errorMessage);
            // Stop-on-error handling applies only to resync, not to refresh
            if(!isRefresh) {
                handleStopOnErrorPolicy();
            }
        } catch (Exception e) {
            log.error("Failed setting error state for a VM: " + vmInfo.getVmPath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Sends a BROKER_PROVISIONING_ERROR_RESYNC_FAILED event with the machine cn and name, through
     * a new EventLogger.
     */
    private void publishFailureEvent(String errorMessage) {
        EventLogger events = new EventLogger();
        Event event = events.create(EventType.BROKER_PROVISIONING_ERROR_RESYNC_FAILED);
        event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
        event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
        events.send(event);
    }

    /**
     * Clears the queued-to-run-soon flag in LDAP and in memory and stores the error text. For a
     * refresh it also clears the pending auto-refresh policy.
     */
    private void updateFailureAttributes(String errorMessage) throws Exception {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("pae-SVIVmOperationLastError", errorMessage);
        attrs.put("pae-SVIVmPendingRefitQueuedToRunSoon", false);
        if (isRefresh) {
            vmInfo.updateSviPendingAutoRefreshPolicy(null);
            attrs.put("pae-SVIVmPendingAutoRefreshPolicy", null);
        }
        vmInfo.updateSviPendingRefitQueuedToRunSoon(false);
        vmInfo.updateMachineAttrInLdap(attrs);
        vmInfo.updateSviOperationError(errorMessage);
    }

    /**
     * Acts only on pool VMs scheduled with stop-on-error. Example: if A failed and A, B and C are
     * scheduled but D is not, A gets fault, B and C get holding with any maintenance disable
     * lifted, and D is untouched. An exception on one VM is logged and the loop continues.
     */
    private void handleStopOnErrorPolicy() {
        for (VmInformation vmInformation : poolInfo.getVms()) {
            if (!vmInformation.isScheduledWithStopOnError()) {
                continue;
            }
            try {
                if (isCurrentFailedVm(vmInformation)) {
                    setVmOperationStatus(vmInformation, SVIConstants.SviOperationStatus.fault);
                } else {
                    setVmOperationStatus(vmInformation, SVIConstants.SviOperationStatus.holding);
                    if (vmInformation.isDisabledForMaintenance()) {
                        vmInformation.changeMachineStatusForMaintenance(false);
                    }
                }
            } catch (Exception e) {
                log.debug("Failed to handle stop-on-error policy for VM {}", vmInformation.getName(), e);
            }
        }
    }

    private boolean isCurrentFailedVm(VmInformation vmInformation) {
        // VMs are matched by VM path, and Objects.equals treats two null paths as equal.
        return Objects.equals(vmInformation.getVmPath(), vmInfo.getVmPath());
    }

    private void setVmOperationStatus(VmInformation vmInformation, SVIConstants.SviOperationStatus status) throws Exception {
        // LDAP is written first; if that throws, the in-memory status stays unchanged.
        vmInformation.updateMachineAttrInLdap("pae-SVIVmOperationStatus", status.toString());
        vmInformation.updateSviOperationStatus(status);
    }
}
