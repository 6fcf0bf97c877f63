/*
 * Asks the provider connection to move a VM described by the VM info spec, clone index and
 * template spec. Execute only hands the request and providerCallback to moveVM, so the outcome is
 * reported through that callback and not by this method.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class MoveVmAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(MoveVmAction.class);
    private final VmInfoSpec vmInfoSpec;
    private final int cloneIndex;
    private final TemplateSpec templateSpec;

    public MoveVmAction(final Task parentTask, final IProviderConnection providerConnection,
            VmInfoSpec vmInfoSpec, int cloneIndex, TemplateSpec templateSpec) {

        super(parentTask, providerConnection);
        this.vmInfoSpec=vmInfoSpec;
        this.cloneIndex=cloneIndex; 
        this.templateSpec=templateSpec;
        logger.debug("Creating a new MoveVmAction for Task {}", parentTask);

        mSharesNum = cpeActionShares.getMoveVmContainerShares();
    }

    @Override
    public void execute(final ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);
        // No null checks are made here; the fields go to moveVM as given.
        providerConnection.moveVM(vmInfoSpec, cloneIndex, templateSpec, providerCallback);

    }
}
