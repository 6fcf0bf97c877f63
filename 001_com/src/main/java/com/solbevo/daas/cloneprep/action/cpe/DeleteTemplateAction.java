/*
 * Asks the provider connection to delete the template in a TemplateVmSpec, and treats a template
 * that no longer exists as a successful deletion, so repeating the delete does not fail.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class DeleteTemplateAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(DeleteTemplateAction.class);
    private final TemplateVmSpec templateVmSpec;

    public DeleteTemplateAction(Task parentTask, IProviderConnection providerConnection, TemplateVmSpec templateVmSpec) {
        super(parentTask, providerConnection);
        this.templateVmSpec = templateVmSpec;
        logger.debug("Creating a new DeleteTemplateAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getDeleteTemplateShares();
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);
        providerConnection.deleteTemplate(templateVmSpec, providerCallback);
    }

    @Override
    protected ProviderTaskStatus handleProviderResult(
            ProviderTaskStatus status,
            Object data,
            CPException cpException,
            RetryOperation retryOperation
    ) {
        // Cleared first so that only a retryable error can turn it on.
        retryOperation.retry = false;

        if (status == ProviderTaskStatus.Success) {
            logger.debug("DeleteTemplateAction succeeded");
        } else if (status == ProviderTaskStatus.Error && cpException != null) {
            // The retry check runs before the not-found check, so the flag is already decided when
            // a not-found error is turned into Success.
            if (cpException.getFaultType().isRetryable()) {
                retryOperation.retry = true;
            }
            // Example: Error with an ENTITY_NOT_FOUND fault returns Success, while Error with a
            // null exception skips both checks and returns Error without a retry.
            if (cpException.getFaultType().equals(Fault.FaultType.ENTITY_NOT_FOUND)) {
                logger.warn("Template not found during deletion. Treating as success.");
                return ProviderTaskStatus.Success;
            }
        }

        return status;
    }
}
