package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.ad.AdOperation;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.workflowengine.Action;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * An action on a computer account in Active Directory. It runs the directory operation when
 * executed and completes at once, remembering the domain controller it used.
 */
public abstract class AdDomainAction extends Action {
    private static final CPLogger logger = new CPLogger(AdDomainAction.class);

    /** Weight of a directory operation. */
    public static final int AD_ACTION_SHARES = 5;

    protected final AdConfig.AdConnectionSpec adConnSpec;
    protected final String computerName;
    private volatile String connectedAdController;

    protected AdDomainAction(Task parentTask, AdConfig.AdConnectionSpec adConnSpec, String computerName) {
        super(parentTask);
        Assert.notNull(adConnSpec, "Null param: adConnSpec");
        Assert.notNull(adConnSpec.adConnId, "Null param: adConnSpec.adConnId");
        this.adConnSpec = adConnSpec;
        this.computerName = computerName;
        this.mSharesNum = AD_ACTION_SHARES;
        this.mSrvEndPoint = new ServiceEndPoint(adConnSpec.adConnId.fqdn, "ldap://" + adConnSpec.adConnId.fqdn);
    }

    /** Runs the directory operation on a connected AdOperation. */
    protected abstract void run(AdOperation adOperation, ActionInParam actionParams) throws CPException;

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        logger.debug("Executing action {} for computer {}", this, computerName);
        try (AdOperation adOperation = new AdOperation(adConnSpec)) {
            Assert.notNullOrEmpty(computerName, "Computer name is empty");
            run(adOperation, actionParams);
            connectedAdController = adOperation.getConnectedAdController();
            setSuccessResult();
        } catch (CPException e) {
            logger.error("{} failed for computer {}: {}", getClass().getSimpleName(), computerName, e.getMessage());
            setFailedResult(e);
        } catch (RuntimeException e) {
            setFailedResult(new CPException(getClass().getSimpleName() + " failed for computer " + computerName
                    + ": " + e.getMessage(), e));
        }
        notifyTaskReady();
    }

    /** Host name of the domain controller the operation used; null before it succeeded. */
    public String getConnectedAdController() {
        return connectedAdController;
    }

    /** The password handed in by an ExecuteParam. */
    protected static String getPassword(ActionInParam actionParams, Class<?> paramType) throws CPException {
        if (actionParams instanceof PasswordParam param && paramType.isInstance(actionParams)) {
            return param.getPassword();
        }
        throw new CPException("Invalid ActionInParam, expected " + paramType.getSimpleName() + ": " + actionParams);
    }

    /** Parameter carrying the new password of an account. */
    interface PasswordParam extends ActionInParam {
        String getPassword();
    }
}
