/*
 * Asks the provider connection to delete one clone, picked by cloneIndex within a CloneDeleteSpec,
 * and counts a VM that is already gone as deleted, so repeated deletes succeed.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class DeleteVmAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(DeleteVmAction.class);
    private final CloneDeleteSpec deleteSpec;
    /**
     * Package-private, so code in the same package can read which clone this action targets.
     */
    final int cloneIndex;

    public DeleteVmAction(
            Task parentTask,
            IProviderConnection providerConnection,
            CloneDeleteSpec deleteSpec,
            int cloneIndex
    ) {
        super(parentTask, providerConnection);
        this.deleteSpec = deleteSpec;
        this.cloneIndex = cloneIndex;
        logger.debug("Creating a new DeleteVmAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getDeleteVmShares();
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);
        providerConnection.deleteVM(deleteSpec, cloneIndex, providerCallback);
    }

    @Override
    protected ProviderTaskStatus handleProviderResult(
            ProviderTaskStatus status,
            Object data,
            CPException cpException,
            RetryOperation retryOperation
    ) {
        // Reset on each call so that a retry requested for an earlier result does not carry over.
        retryOperation.retry = false;

        if (status == ProviderTaskStatus.Success) {
            logger.debug("DeleteVmAction succeeded");
        } else if (status == ProviderTaskStatus.Error && cpException != null) {
            if (cpException.getFaultType().isRetryable()) {
                retryOperation.retry = true;
            }
            // A missing VM becomes Success, so Error plus ENTITY_NOT_FOUND returns Success; any
            // other fault keeps Error, with retry set only if its fault type is retryable.
            if (cpException.getFaultType().equals(Fault.FaultType.ENTITY_NOT_FOUND)) {
                logger.warn("VM not found during deletion. Treating as success.");
                return ProviderTaskStatus.Success;
            }
        }
        return status;
    }
}
