/*
 * Attaches or detaches a fixed forensic-hold tag on one VM's clone through the clone-prep service,
 * as a pending operation. doStart copies the VM, pool and lock details from the VmInformation and
 * starts the operation only if canProceed allows it; runTheOp then delegates to updateTagging.
 * updateTagging reads the operation type from the VM's SVI operation flags, builds a spec naming
 * the clone, the pool's resource pool and the forensic category and tag, submits a tag or untag
 * request, and waits up to ten seconds for it. On success, failure, cancellation or an exception
 * it marks the SVI operation completed and calls finishOperation.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.solbevo.daas.cloneprep.service.ClonePrepService;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.TagResourcesSpec;
import com.solbevo.daas.cloneprep.service.TaggingSpec;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;

import java.util.ArrayList;
import java.util.List;

public class TaggingPO extends PendingOperation {
    /**
     * Upper bound in milliseconds handed to NgvcHelper.waitForRequestToComplete; 10_000 is ten
     * seconds.
     */
    private static final int TAG_TIMEOUT_MS = 10_000;
    private static final String FORENSIC_HOLD_TAG_NAME = "ForensicHold";
    private static final String FORENSIC_HOLD_TAG_DESC = "VM put on hold for forensic investigation.";
    private static final String FORENSIC_TAG_CAT_NAME = "Forensics";
    private static final String FORENSIC_TAG_CAT_DESC = "Tags for forensics.";
    /**
     * Set from the VM's SVI flags at the start of each run and used in every log and fault
     * message; it stays null in those messages if reading the flags throws.
     */
    private String taggingOperationType = null;

    /**
     * Obtained once per operation in the constructor and used both to submit the tag request and
     * to poll it.
     */
    private final ClonePrepService ngvcService;

    /**
     * Create a TaggingPO.
     * @param theController is the PendingOpsController for the pending operation.
     */
    public TaggingPO(VirtualCenterDriver theController) {
        super(theController);
        operationType = "TaggingNGVC";
        ngvcService = ServiceFactory.getInstance().getCloneService();
    }

    public static void doStart(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo) {
        TaggingPO op = new TaggingPO(theController);
        op.vmPath = vmInfo.getVmPath();
        op.moid = vmInfo.getMoid();
        // The lock key here is the VM path, while moid is stored separately.
        op.lockId = vmInfo.getVmPath();
        op.vmInfo = vmInfo;
        op.poolInfo = poolInfo;
        op.required = false;

        // When canProceed refuses, nothing is logged and the operation is not started.
        if (op.canProceed()) {
            log.info("Pool control for desktop {} is updating tags for vm {} through ngvc service.",
                        new Object[]{poolInfo.getName(),
                        vmInfo.getName()});
            op.Start();
        }
    }

    /**
     * Called from base class runTheOp.
     */
    @Override
    protected void runTheOp() {
        updateTagging();
    }

    /**
     * attach/detach forensic-tag on clone through ngvc service.
     */
    private void updateTagging() {
        String cloneUuid = null;
        // Cleared first so a failure before the flags are read reports a null type rather than one
        // left from an earlier run.
        taggingOperationType = null;

        Throwable problem = null;
        try {
           /*
            * 1. check for operation-type
            * 2. Build tag resource spec for forensic tagging
            * 3. create ngvc tag session
            * 4. track the session till complete or timeout
            * 5. clean up svi operation flags
            */
            cloneUuid = vmInfo.getSviCloneId();
            taggingOperationType = vmInfo.getSviOperationFlags().getTaggingOperationType();
            log.debug("We are about to {} for the held vm {} through ngvc service.",
                new Object[]{taggingOperationType, vmInfo.getName()});

            // A one-element list: the spec accepts many clones, but this operation tags only this
            // VM's clone.
            List<String> cloneUuids = new ArrayList<>();
            cloneUuids.add(cloneUuid);
            TagResourcesSpec tagResourcesSpec = getForesnsicTagResourceSpec(cloneUuids);
            String requestId = null;

            // for attaching forensic-tag on the vm, the operation-type is expected to be attachTag
            if (VmInformation.TaggingOpType.attachTag.toString().equals(taggingOperationType)) {
                requestId = ngvcService.tagResources(tagResourcesSpec, null);
            }
            // for detaching forensic-tag from the vm, the operation-type is expected to be detachTag
            else if (VmInformation.TaggingOpType.detachTag.toString().equals(taggingOperationType)) {
                requestId = ngvcService.untagResources(tagResourcesSpec, null);
            }

            log.debug("NGVC requestID= {} created for {} operation on the held vm {} and cloneUuid {}.",
                        new Object[]{requestId, taggingOperationType, vmInfo.getName(), cloneUuid});
            
            RequestProgress progress = null;
            try {
                // Blocks for at most TAG_TIMEOUT_MS; a timeout fault is rethrown and caught by the
                // outer catch, which wraps it in a ClonePrepFault like any other exception.
                progress = NgvcHelper.waitForRequestToComplete(ngvcService, requestId, vmInfo.getPoolInformation(), TAG_TIMEOUT_MS);
            } catch (ClonePrepProgressTimeoutFault e) {
                throw e;
            }

            // Only SUCCEEDED cleans up and finishes here; FAILED and CANCELLED set problem so the
            // shared failure path below runs, and any other state leaves problem null so neither
            // path runs.
            switch (progress.state) {
                case SUCCEEDED:
                    cleanupSviOperation(SVIConstants.SviOperationStatus.completed);
                    finishOperation();
                    break;
                case FAILED:
                case CANCELLED:
                    // The service fault is turned into a ClonePrepFault carrying the message; its
                    // stack trace is logged only at debug level.
                    Fault fault = NgvcHelper.getFault(progress);
                    String msg = String.format("%s operation for VM %s has failed/cancelled.",
                                               taggingOperationType, vmInfo.getName());
                    problem = NgvcHelper.getClonePrepFaultFromFault(fault, msg);
                    log.error(problem.getMessage());
                    log.debug("{} : {}", new Object[]{problem.getMessage(), fault.stackTrace});
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            String msg = String.format("%s operation for VM %s has failed, %s",
                                        taggingOperationType, vmInfo.getName(), e.getMessage());
            // Keeps the caught exception as the cause so the failure path below sees one problem
            // object whatever went wrong.
            problem =  new ClonePrepFault(msg, e);
            log.error(msg);
            log.debug("{} : {}", new Object[]{msg, e.getStackTrace()});
        }

        // Even on failure the SVI operation is marked completed, so the flags are not left
        // pending; finishOperation sits in finally so it runs even when that cleanup throws.
        if (problem != null) {
            try {
                log.error("Failed to update tagging operation {} for the vm {}, exiting..",
                    new Object[]{taggingOperationType, vmInfo.getName()});
                cleanupSviOperation(SVIConstants.SviOperationStatus.completed);
            } catch (Exception e) {
                log.error("Failed to cleanup svi operation for the vm {} : {}",
                           new Object[]{vmInfo.getName(), e.getMessage()});
            } finally {
                finishOperation();
            }
        }
        log.trace("TaggingPO completed for vm {}", new Object[]{vmInfo.getName()});
    }

    /**
     * Construct tag resource spec to attach/detach the forensic tag.
     *
     * @param cloneUuids clone uuids
     * @return TagResourceSpec
     * @throws Exception for any failure
     */
    private TagResourcesSpec getForesnsicTagResourceSpec(List<String> cloneUuids) throws Exception {
        TagResourcesSpec tagResourcesSpec = new TagResourcesSpec();
        // Connection details come from this operation's vCenter driver, and the resource pool from
        // the pool information set in doStart.
        tagResourcesSpec.vcSpec = NgvcHelper.buildVcConnectionSpec(myVcDriver);
        tagResourcesSpec.cloneUuids = cloneUuids;
        tagResourcesSpec.rpMoid = poolInfo.getRpMoid();

        // Category and tag names are constants, so attach and detach always address the same
        // category and tag.
        TaggingSpec.CategorySpec catSpec = new TaggingSpec.CategorySpec();
        catSpec.categoryName = FORENSIC_TAG_CAT_NAME;
        catSpec.categoryDescription = FORENSIC_TAG_CAT_DESC;

        TaggingSpec.TagSpec tagSpec = new TaggingSpec.TagSpec();
        tagSpec.tagName = FORENSIC_HOLD_TAG_NAME;
        tagSpec.tagDescription = FORENSIC_HOLD_TAG_DESC;

        tagResourcesSpec.catSpec = catSpec;
        tagResourcesSpec.tagSpec = tagSpec;

        return tagResourcesSpec;
    }
}
