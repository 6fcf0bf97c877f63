/*
 * Asks the provider connection to delete every snapshot of the VM at vmIndex in a VmInfoSpec;
 * action params are ignored, and provider results are handled by the inherited CpeAction logic
 * because there is no override here.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class DeleteAllSnapshotsAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(DeleteAllSnapshotsAction.class);
    private final VmInfoSpec vmInfoSpec;
    private final int vmIndex;

    public DeleteAllSnapshotsAction(
            Task parentTask,
            IProviderConnection providerConnection,
            VmInfoSpec vmInfoSpec,
            int vmIndex
    ) {
        super(parentTask, providerConnection);
        // These checks run only after super has already received the connection; vmIndex is stored
        // without a range check, so its bounds are left to the provider call.
        Assert.notNull(providerConnection, "providerConnection is null");
        Assert.notNull(vmInfoSpec, "vmInfoSpec is null");
        this.vmInfoSpec = vmInfoSpec;
        this.vmIndex = vmIndex;
        logger.debug("Creating a new DeleteAllSnapshotsAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getDeleteAllSnapshotsShares();
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);
        providerConnection.deleteAllSnapshots(vmInfoSpec, vmIndex, providerCallback);
    }
}
