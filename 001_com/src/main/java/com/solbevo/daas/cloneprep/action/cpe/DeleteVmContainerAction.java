/*
 * Asks the provider connection to delete the VM container for a TemplateSpec, relying on the
 * inherited result handling; unlike the template and VM deletions, nothing here turns a missing
 * container into success.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class DeleteVmContainerAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(DeleteVmContainerAction.class);
    private final TemplateSpec templateSpec;

    public DeleteVmContainerAction(
            Task parentTask,
            IProviderConnection providerConnection,
            TemplateSpec templateSpec
    ) {
        super(parentTask, providerConnection);
        this.templateSpec = templateSpec;
        logger.debug("Creating a new DeleteVmContainerAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getDeleteVmContainerShares();
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);
        // Action params are ignored; only the spec given at construction is sent, and the
        // inherited providerCallback receives the outcome.
        providerConnection.deleteVmContainer(templateSpec, providerCallback);
    }

}
