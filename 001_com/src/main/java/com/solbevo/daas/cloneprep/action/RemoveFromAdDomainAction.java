/*
 * Deletes a clone's computer account by name through AdOperation.deleteComputerAccount, inside the
 * base class's execute, which opens the operation, records success or failure and readies the
 * task.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.ad.AdOperation;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Deletes the computer account of a clone. An account that is already gone counts as deleted.
 */
public class RemoveFromAdDomainAction extends AdDomainAction {
    private static final CPLogger logger = new CPLogger(RemoveFromAdDomainAction.class);

    /**
     * Only chooses the word Linux or Windows in the debug log; the delete is the same either way.
     */
    private final boolean isLinuxVm;

    public RemoveFromAdDomainAction(Task parentTask, AdConfig.AdConnectionSpec adConnSpec, String computerName,
            boolean isLinuxVm) {
        super(parentTask, adConnSpec, computerName);
        this.isLinuxVm = isLinuxVm;
    }

    @Override
    protected void run(AdOperation adOperation, ActionInParam actionParams) throws CPException {
        logger.debug("Removing {} computer account {}", isLinuxVm ? "Linux" : "Windows", computerName);
        adOperation.deleteComputerAccount(computerName);
    }
}
