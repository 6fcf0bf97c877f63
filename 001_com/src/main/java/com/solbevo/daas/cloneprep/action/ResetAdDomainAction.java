package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.ad.AdOperation;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Sets a new password on the computer account of a clone (creating the account when it is
 * missing), so a reverted or recreated clone can rejoin the domain.
 */
public class ResetAdDomainAction extends AdDomainAction {

    /** The new password of the account. */
    public static class ExecuteParam implements PasswordParam {
        private final String password;

        public ExecuteParam(String password) {
            this.password = password;
        }

        @Override
        public String getPassword() {
            return password;
        }
    }

    /** Description given to an account this action has to create. */
    public static final String DESCRIPTION = "Account reset for Horizon Clone VM.";

    private final String containerPath;
    private volatile String machinePassword;

    public ResetAdDomainAction(Task parentTask, AdConfig.AdConnectionSpec adConnSpec, String containerPath,
            String computerName) {
        super(parentTask, adConnSpec, computerName);
        this.containerPath = containerPath;
    }

    @Override
    protected void run(AdOperation adOperation, ActionInParam actionParams) throws CPException {
        String password = getPassword(actionParams, ExecuteParam.class);
        adOperation.resetComputerAccount(containerPath, computerName, password, null);
        machinePassword = password;
    }

    /** The password set; null before the reset succeeded. */
    public String getMachinePassword() {
        return machinePassword;
    }
}
