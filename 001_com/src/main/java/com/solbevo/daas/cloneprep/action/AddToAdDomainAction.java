/*
 * Creates a clone's computer account under containerPath with the given description and the
 * password passed at execution in an ExecuteParam. AdDomainAction.execute opens the AdOperation,
 * calls run and records the outcome, and the DN of the new account is kept for readers after
 * success.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.ad.AdOperation;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Creates the computer account of a clone in the container, with the password passed in at
 * execution.
 */
public class AddToAdDomainAction extends AdDomainAction {

    /** The password of the new account. */
    public static class ExecuteParam implements PasswordParam {
        /**
         * Set once at construction; read by run through the base class's getPassword.
         */
        private final String password;

        public ExecuteParam(String password) {
            this.password = password;
        }

        @Override
        public String getPassword() {
            return password;
        }
    }

    private final String containerPath;
    private final String description;
    /**
     * Volatile because it is written on the executing thread and read by others; it stays null if
     * createComputerAccount throws.
     */
    private volatile String accountDn;

    public AddToAdDomainAction(Task parentTask, AdConfig.AdConnectionSpec adConnSpec, String containerPath,
            String computerName, String description) {
        super(parentTask, adConnSpec, computerName);
        this.containerPath = containerPath;
        this.description = description;
    }

    @Override
    protected void run(AdOperation adOperation, ActionInParam actionParams) throws CPException {
        // A parameter that is not an ExecuteParam makes getPassword throw CPException, which the
        // base class records as the action's failure.
        String password = getPassword(actionParams, ExecuteParam.class);
        accountDn = adOperation.createComputerAccount(containerPath, computerName, password, description);
    }

    /** DN of the account created; null before. */
    public String getAccountDn() {
        return accountDn;
    }
}
