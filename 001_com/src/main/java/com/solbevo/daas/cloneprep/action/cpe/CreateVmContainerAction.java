/*
 * Asks the provider connection to create a VM container for a TemplateSpec, ignoring any action
 * params; results go through the inherited CpeAction handling, since this class does not override
 * handleProviderResult.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class CreateVmContainerAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(CreateVmContainerAction.class);
    private final TemplateSpec templateSpec;

    public CreateVmContainerAction(Task parentTask, IProviderConnection providerConnection, TemplateSpec templateSpec) {
        super(parentTask, providerConnection);
        this.templateSpec = templateSpec;
        logger.debug("Creating a new CreateVmContainerAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getCreateVmContainerShares();
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);
        // The spec is passed exactly as given at construction; nothing is checked here, so a null
        // spec reaches the provider unchanged.
        providerConnection.createVmContainer(templateSpec, providerCallback);
    }

}
