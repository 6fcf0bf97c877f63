/*
 * Fetches the VMs that match a template spec from the provider in a single call inside execute. It
 * keeps the list for getVms and reports the outcome through providerCallback.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderException;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import java.util.List;

public class ListVmAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(ListVmAction.class);
    private final TemplateSpec templateSpec;
    /**
     * Null until execute stores a list; if listVMs throws, the earlier value stays.
     */
    List<VmInfo> vms;

    public ListVmAction(final Task parentTask, final IProviderConnection providerConnection,
            TemplateSpec templateSpec) {

        super(parentTask, providerConnection);
        this.templateSpec = templateSpec;
        logger.debug("Creating a new ListVmAction for Task {}", parentTask);

        mSharesNum = cpeActionShares.getListVmShares();
    }

    /**
     * Read this only after the callback has reported success, since before that it may be null.
     */
    public List<VmInfo> getVms() {
        return vms;
    }

    @Override
    public void execute(final ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {}", this);

        try {
            vms = providerConnection.listVMs(templateSpec);
            // A null result is treated as a failure, while an empty list still counts as success.
            if (vms == null) {
                providerCallback.onFailure(ProviderTaskStatus.Error, new CPException("listVMs failed."));
            } else {
                providerCallback.onSuccess();
            }
        } catch (ProviderException e) {
            // Provider errors are reported through the callback instead of being rethrown.
            providerCallback.onFailure(ProviderTaskStatus.Error, e);
        }
    }

}
