/*
 * Asks the provider connection to snapshot one VM, picked by index within a VmInfoSpec, and
 * records the snapshot id it reports back. execute first fills in the VM's MOID from an
 * ExecuteParam when the spec lacks one. It then picks either the shared snapshot name or a per-VM
 * unique name, based on the hypervisor capabilities, and hands the request to the provider with
 * the inherited callback. handleProviderResult accepts a non-empty String id on success and asks
 * for a retry only on retryable errors. getResultSnapshotId returns null until that success.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class CreateSnapshotAction extends CpeAction {
    /**
     * Carries VM info from an earlier step; only its moid is read, and only when the spec has no
     * MOID yet.
     */
    public static class ExecuteParam implements ActionInParam {
        private final VmInfo vmInfo;

        public ExecuteParam(VmInfo vmInfo) {
            this.vmInfo = vmInfo;
        }

        public VmInfo getVmInfo() {
            return vmInfo;
        }
    }



    private static final CPLogger logger = new CPLogger(CreateSnapshotAction.class);
    private final VmInfoSpec vmInfoSpec;
    private final int vmIndex;
    private final String commonSnapshotName;
    private final String vmName;
    /**
     * Set only by a successful handleProviderResult; stays null otherwise.
     */
    private String snapshotId;

    public CreateSnapshotAction(
            Task parentTask,
            IProviderConnection providerConnection,
            VmInfoSpec vmInfoSpec,
            int vmIndex,
            String commonSnapshotName
    ) {
        super(parentTask, providerConnection);
        // Requires the spec and its array to be present and vmIndex to be below the array length,
        // so the indexed reads here and in later methods hit an existing entry.
        Assert.that(vmInfoSpec != null && vmInfoSpec.singleVmInfoSpecs != null && vmInfoSpec.singleVmInfoSpecs.length > vmIndex);
        this.vmInfoSpec = vmInfoSpec;
        this.vmIndex = vmIndex;
        this.commonSnapshotName = commonSnapshotName;
        // The name is copied once here, so the unique snapshot name is built from the name the VM
        // had at construction.
        this.vmName = vmInfoSpec.singleVmInfoSpecs[vmIndex].vmName;
        logger.debug("Creating a new CreateSnapshotAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getCreateSnapshotShares();
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);
        // Must run before the name is built, because getUniqueSnapshotName asserts that the MOID
        // is present and may need the one taken from the params.
        extractActionParams(actionParams);
        String snapshotName;
        if (providerConnection.getHypervisorCapabilities().isUniqueSnapshotNameRequired()) {
            // Generate unique snapshot name
            snapshotName = getUniqueSnapshotName();
        } else {
            // Use common snapshot name
            snapshotName = commonSnapshotName;
        }
        logger.debug("Creating snapshot for VM {} with name {}", vmName, snapshotName);
        providerConnection.createSnapshot(vmInfoSpec, vmIndex, snapshotName, providerCallback);
    }

    private String getUniqueSnapshotName() {
        Assert.notNullOrEmpty(vmInfoSpec.singleVmInfoSpecs[vmIndex].vmMOID,
                "VM MOID is required to generate unique snapshot name");
        // Takes at most four characters so substring never runs past a short name: common name
        // "base", VM name "desktop01" and MOID "x1" give "base-desk-x1", while a VM named "ab"
        // gives "base-ab-x1".
        int vmNamePrefixLen = Math.min(vmName.length(), 4);
        // Common name, first characters of the VM name and the VM MOID, joined by '-'
        return String.format("%s-%s-%s", commonSnapshotName, vmName.substring(0, vmNamePrefixLen), vmInfoSpec.singleVmInfoSpecs[vmIndex].vmMOID);
    }

    private void extractActionParams(ActionInParam actionParams) {
        if (actionParams == null) {
            return;
        }
        // An MOID already in the spec wins, and the params are then ignored even if they are of
        // another type.
        if (vmInfoSpec.singleVmInfoSpecs[vmIndex].vmMOID != null) {
            return;
        }
        if (actionParams instanceof ExecuteParam param) {
            VmInfo vmInfo = param.getVmInfo();
            if (vmInfo != null && vmInfo.moid != null) {
                vmInfoSpec.singleVmInfoSpecs[vmIndex].vmMOID = vmInfo.moid;
            } else {
                Assert.fail("Failed to retrieve VM MOID from action params");
            }
        } else {
            Assert.fail("Invalid ActionInParam for CreateSnapshotAction: " + actionParams);
        }
    }

    @Override
    protected ProviderTaskStatus handleProviderResult(
            ProviderTaskStatus status,
            Object data,
            CPException cpException,
            RetryOperation retryOperation
    ) throws CPException {
        // Reset first, so only the retryable-error branch below can request a retry.
        retryOperation.retry = false;

        if (status == ProviderTaskStatus.Success) {
            // Handle success
            try {
                // Any non-String data, including null, is rejected with a CPException; an empty
                // string fails the assertion instead.
                if (data instanceof String stringSnapshotId) {
                    this.snapshotId = stringSnapshotId;
                    Assert.notNullOrEmpty(snapshotId, "Empty snapshot id");
                    logger.debug("Snapshot created for VM {}. Snapshot Id - {} ",
                            vmInfoSpec.singleVmInfoSpecs[vmIndex].vmUUID, snapshotId);
                } else {
                    throw new CPException("Snapshot id is not a string");
                }
            } catch (CPException e) {
                // CPException passes through unwrapped
                throw e;
            } catch (Exception e) {
                // Any other exception is wrapped, so this method only ever throws CPException.
                throw new CPException(e.getMessage(), e);
            }
        }

        // Success, non-retryable errors and errors without an exception all leave retry false; the
        // status itself is returned unchanged.
        if (status == ProviderTaskStatus.Error && cpException != null && cpException.getFaultType().isRetryable()) {
            retryOperation.retry = true;
        }

        return status;
    }

    public String getResultSnapshotId() {
        return snapshotId;
    }
}
