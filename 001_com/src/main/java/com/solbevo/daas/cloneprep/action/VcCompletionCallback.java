package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;

/**
 * Completes a vCenter action with the outcome of its task and puts its task back in the ready
 * queue. A failure result that is an exception becomes the action's failure.
 */
public class VcCompletionCallback {
    protected final VcAction action;

    public VcCompletionCallback(VcAction action) {
        this.action = action;
    }

    public void invoke(VcTaskStatus status, Object result) {
        if (status == VcTaskStatus.Success) {
            action.setSuccessResult();
        } else if (result instanceof CPException cpException) {
            action.setFailedResult(cpException);
        } else if (result instanceof Throwable throwable) {
            action.setFailedResult(new CPException(throwable.getMessage(), throwable));
        } else {
            action.setFailedResult(new CPException("vCenter task ended with " + status
                    + (result != null ? ": " + result : "")));
        }
        action.notifyTaskReady();
    }
}
