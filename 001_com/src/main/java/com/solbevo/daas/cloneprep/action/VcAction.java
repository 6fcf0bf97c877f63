package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.workflowengine.Action;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * An action run against a vCenter; vcCallback completes it when the vCenter task ends.
 */
public abstract class VcAction extends Action {

    protected final IVcConnection vcConnection;
    /** Resource pool the action works in. */
    protected final String rpMoid;
    protected VcCompletionCallback vcCallback;

    protected VcAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
        super(parentTask);
        Assert.notNull(vcConnection, "Null param: vcConnection");
        this.vcConnection = vcConnection;
        this.rpMoid = rpMoid;
        this.vcCallback = new VcCompletionCallback(this);
        this.mSrvEndPoint = new ServiceEndPoint(vcConnection.getServiceUrl(), vcConnection.getServiceUrl());
    }
}
