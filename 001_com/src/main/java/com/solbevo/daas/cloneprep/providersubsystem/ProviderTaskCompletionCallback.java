package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.profiling.ProviderApiProfileEntry;
import com.solbevo.daas.cloneprep.workflowengine.Action;

/**
 * Receives the outcome of an asynchronous provider operation.
 */
public interface ProviderTaskCompletionCallback {

    void invoke(ProviderTaskResult taskResult);

    void invoke(ProviderTaskStatus taskStatus, Object data, CPException cpException);

    /** Profile of the provider API call this callback waits for. */
    ProviderApiProfileEntry getProfileEntry();

    /** The action waiting for the operation. */
    Action getAction();
}
