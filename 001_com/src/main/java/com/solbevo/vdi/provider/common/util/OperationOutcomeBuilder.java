package com.solbevo.vdi.provider.common.util;

import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.OperationOutcome;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskOutcome;

import java.util.UUID;

/**
 * Utility class for handling the asynchronous operations of the provider.
 */
public final class OperationOutcomeBuilder {

    /**
     * Builds an OperationOutcome from a completed TaskHandle for single-task outcomes.
     *
     * @param taskHandle The TaskHandle containing the outcome specified by outcomeClass
     * @param outcomeClass The expected outcome type to be returned upon success or completeExceptionally upon failure.
     * @return OperationHandle for external consumption
     */
    public static <T extends OperationOutcome> OperationHandle<T> buildOperationHandle(TaskHandle<T> taskHandle, Class<T> outcomeClass) {
        OperationHandle<T> operationHandle = new OperationHandle<>(taskHandle.getRequestId(), taskHandle.getTaskId());
        // Any exception in this callback completes the handle exceptionally instead of being lost
        // inside the future.
        taskHandle.getOutcome().whenComplete((taskOutcome, ex) -> {
            try {
                if(taskOutcome== null ||taskOutcome.getResult() == null) {
                    final OperationStatus operationStatus = OutcomeBuilderHelper.getOperationStatus(taskOutcome);
                    final ProviderException providerException = OutcomeBuilderHelper.getProviderException(taskOutcome, ex);
                    // The failure outcome is built through the constructor registry. An
                    // unregistered outcomeClass throws IllegalArgumentException, which completes
                    // the handle exceptionally.
                    operationHandle.getOutcome().complete(OperationOutcomeConstructors.get(outcomeClass).apply(operationStatus, providerException));
                } else {
                    // A non-null result is passed through as is, whatever the task status.
                    operationHandle.getOutcome().complete(taskOutcome.getResult());
                }
            } catch (Exception e) {
                //catch any cast class exceptions or any other unexpected.
                operationHandle.getOutcome().completeExceptionally(e);
            }
        });
        return operationHandle;
    }

    private OperationOutcomeBuilder() {
    }

    /**
     * Creates an OperationHandle already completed with the provided outcome.
     *
     * @param requestId the request ID
     * @param outcome the completed outcome
     * @return a completed OperationHandle
     */
    public static <T extends OperationOutcome> OperationHandle<T> completed(String requestId, T outcome) {
        // With no backing task, a random task ID is generated; only the request ID comes from the
        // caller.
        OperationHandle<T> operationHandle = new OperationHandle<>(requestId, UUID.randomUUID().toString());
        operationHandle.getOutcome().complete(outcome);
        return operationHandle;
    }
}
