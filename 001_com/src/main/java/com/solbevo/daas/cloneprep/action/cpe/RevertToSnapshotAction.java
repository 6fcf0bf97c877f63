/*
 * Reverts a VM to a snapshot through the provider connection. The constructor rejects a null
 * connection, VM info spec or snapshot spec. Execute passes these, with the clone index and
 * providerCallback, to revertSnapshot, so the result is reported through that callback.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class RevertToSnapshotAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(RevertToSnapshotAction.class);
    private final VmInfoSpec vmInfoSpec;
    private final int cloneIndex; 
    private final VmResourceInfo.VmSnapshotSpec snapshotSpec;


    public RevertToSnapshotAction(final Task parentTask, final IProviderConnection providerConnection, VmInfoSpec vmInfoSpec, int cloneIndex, VmResourceInfo.VmSnapshotSpec snapshotSpec) {

        super(parentTask, providerConnection);
        // These checks run after the superclass constructor, so that constructor has already
        // received the connection before it is verified.
        Assert.notNull(providerConnection, "providerConnection is null");
        Assert.notNull(snapshotSpec, "snapshotSpec is null");
        Assert.notNull(vmInfoSpec, "vmInfoSpec is null");
        this.snapshotSpec = snapshotSpec;
        this.vmInfoSpec = vmInfoSpec;
        this.cloneIndex=cloneIndex; 


        logger.debug("Creating a new RevertToSnapshotAction for Task {}", parentTask);

        mSharesNum = cpeActionShares.getSnapshotRevertVmShares();
    }

    @Override
    public void execute(final ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);

        // actionParams is not used; the revert depends only on values fixed at construction.
        providerConnection.revertSnapshot(vmInfoSpec, cloneIndex, snapshotSpec, providerCallback);

    }
}
