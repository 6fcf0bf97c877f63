package com.solbevo.daas.cloneprep.providersubsystem.generic;

import com.solbevo.daas.cloneprep.action.cpe.CpeAction.ProviderCompletionCallback;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.providersubsystem.CallbackTimeoutHandler;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskResult;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.response.BulkOutcome;
import com.solbevo.vdi.provider.api.model.response.ItemOutcome;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.OperationOutcome;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class to manage callbacks associated with operations.
 * This class provides methods to store and retrieve callbacks based on operation IDs.
 */
public class CallbackHelper {

    private static final CPLogger log = new CPLogger(CallbackHelper.class);
    private final ConcurrentHashMap<String, ProviderCompletionCallback> providerCallbackMap;

    public CallbackHelper() {
        providerCallbackMap = new ConcurrentHashMap<>();
    }

    /**
     * Sets the callback associated with the given operation ID.
     * The callback is stored in a map keyed by the operation ID of the handle.
     *
     * @param response OperationHandle containing the operation ID.
     * @param callback The callback to be associated with the operation.
     */
    public <T extends OperationOutcome> void setProviderCallback(OperationHandle<T> response, ProviderCompletionCallback callback) {
        // Passes a null timeout to the three-argument overload, which forwards it unchanged to the
        // timeout handler.
        setProviderCallback(response, callback, null);
    }

    /**
     * Sets the callback associated with the given operation ID.
     * The callback is stored in a map keyed by the operation ID of the handle
     * and registered for timeout handling.
     *
     * @param response OperationHandle containing the operation ID.
     * @param callback The callback to be associated with the operation.
     * @param timeout  The timeout for the callback.
     */
    public <T extends OperationOutcome> void setProviderCallback(OperationHandle<T> response, ProviderCompletionCallback callback, Long timeout) {
        // A null handle or a null callback returns early without touching the map or the timeout
        // handler.
        if (response == null) {
            log.error("setProviderCallback failed. OperationHandle is null.");
            return;
        }

        if (callback == null) {
            log.debug("Callback not requested for OperationId: {}", response.getOperationId());
            return;
        }

        // A second registration for the same operation ID replaces the earlier callback in the
        // map.
        providerCallbackMap.put(response.getOperationId(), callback);
        CallbackTimeoutHandler.getInstance().addCallback(callback, timeout);
    }


    /**
     * Retrieves the callback associated with the given operation ID.
     * If the callback hasn't arrived by the time this method is called,
     * it will return null.
     *
     * @param operationId the ID of the operation whose callback is to be retrieved.
     * @return the callback associated with the operation ID, or null if it is not set.
     */
    public ProviderCompletionCallback getProviderCallback(String operationId) {
        // When the callback is absent, this waits one second, once, so a registration still in
        // flight can land before the removal below. Callers can therefore block for about a second
        // per missing ID.
        if (!providerCallbackMap.containsKey(operationId)) {
            log.debug("ProviderCallback not found for operationId: {}", operationId);
            // Callback cannot be found. It might have not yet arrived or
            // the callback has timed out by the time a request calls this method.
            // Sleep for a second and try again. If it's found, then it'll be returned,
            // else we'll return null eventually.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // After an interrupt the lookup still goes ahead rather than returning early.
                log.warn("getProviderCallback interrupted: {}", operationId, e);
                Thread.currentThread().interrupt();
            }
        }

        // Removing rather than reading makes retrieval one-shot. A second call for the same ID
        // waits and then returns null.
        ProviderCompletionCallback providerCallback = providerCallbackMap.remove(operationId);
        if (providerCallback == null) {
            log.debug("ProviderCallback not registered for operationId: {}", operationId);
        } else {
            // The callback is unregistered from the timeout handler because it is about to be
            // handed to the caller.
            CallbackTimeoutHandler.getInstance().removeCallback(providerCallback);
        }

        return providerCallback;
    }

    public void handleResponse(String operationId, BulkOutcome<?> response, Throwable ex) {
        // The result is built before the callback lookup, so it can still be logged when no
        // callback is found.
        ProviderTaskResult taskResult = getProviderTaskResult(operationId, response, ex);

        // Get the callback
        ProviderCompletionCallback providerCompletionCallback = getProviderCallback(operationId);

        // Invoke the callback if its registered
        if (providerCompletionCallback != null) {
            providerCompletionCallback.invoke(taskResult);
        } else {
            // Callback may have timed out.
            log.debug("OperationId:{}, status:{}, data:{}, message:{}", operationId, taskResult.status, taskResult.data, taskResult.message);
        }
    }

    /**
     * When a response exists, ex is ignored and any error comes from the response itself. Without
     * a response the status is Error. If ex is also null, the result has no exception and no
     * message.
     */
    private ProviderTaskResult getProviderTaskResult(String operationId, BulkOutcome<?> response, Throwable ex) {
        ProviderTaskResult taskResult = new ProviderTaskResult();
        taskResult.id = operationId;

        if (response != null) {
            taskResult.status = getProviderTaskStatus(response.getStatus());

            // If the items list is populated with only 1 item, set the data field to the result of the 1st returned item.
            // However, if there are > 1 returned items in the list, then set data to the list of all results.
            if (response.getItems() != null && !response.getItems().isEmpty()) {
                // A single item is unwrapped to its bare result. Two or more items become a list
                // of results in item order. A null or empty items list leaves data unset.
                if (response.getItems().size() == 1) {
                    taskResult.data = response.getItems().get(0).getResult();
                } else {
                    // Extract the results from the items list and set them as the data.
                    taskResult.data = response.getItems().stream()
                                                        .map(ItemOutcome::getResult)
                                                        .toList();
                }
            }

            // Use the structured error object from the response, if present.
            if (response.getException() != null) {
                taskResult.exception = buildGenericException(operationId, response.getStatus(), response.getException());
                taskResult.message = response.getException().getMessage();
            }
        } else {
            // No response object; treat as an error.
            taskResult.status = ProviderTaskStatus.Error;
            if (ex != null) {
                taskResult.exception = new GenericProviderException(ex);
                taskResult.message = ex.getMessage();
            }
        }
        return taskResult;
    }

    private ProviderTaskStatus getProviderTaskStatus(OperationStatus status) {
        // Any status other than RUNNING, SUCCEEDED or TIMEOUT maps to Error.
        ProviderTaskStatus taskStatus = switch (status) {
            case RUNNING -> ProviderTaskStatus.InProgress;
            case SUCCEEDED -> ProviderTaskStatus.Success;
            case TIMEOUT -> ProviderTaskStatus.TimedOut;
            default -> ProviderTaskStatus.Error;
        };
        return taskStatus;
    }

    public GenericProviderException buildGenericException(String operationId,
                                                          OperationStatus operationStatus,
                                                          ProviderException exception) {
        StringBuilder sb = new StringBuilder();
        sb.append("Operation ID:").append(operationId); //$NON-NLS-1$
        sb.append(" failed with status: ").append(operationStatus); //$NON-NLS-1$

        // Without a provider exception, the returned exception carries only the operation ID and
        // the status.
        if (exception == null) {
            log.error(sb.toString());
            return new GenericProviderException(sb.toString());
        }

        // The returned exception takes the builder's text as it stands after this append. The
        // category and type added below appear only in the log line.
        sb.append(". Exception: ").append(exception.getMessage()); //$NON-NLS-1$

        // Set the capacity exception here.
        // The fault type is set in the capacity exception which will determine whether the operation
        // needs to be retried or not. The faultType is set based on the errorType from the provider exception
        GenericProviderException cpeException = new GenericProviderException(sb.toString(), exception);

        if (exception.getErrorCategory() != null) {
            sb.append(". Error Category: ").append(exception.getErrorCategory()); //$NON-NLS-1$
        }

        if (exception.getErrorType() != null) {
            sb.append(". Error Type: ").append(exception.getErrorType()); //$NON-NLS-1$

            // The first match wins, in this order: RESOURCE_NOT_FOUND, VALIDATION category,
            // ORPHAN_VM_CLEANUP_REQUIRED, any retryable type, INVALID_STATE. For example, a
            // retryable VALIDATION error gets the validation fault. If nothing matches, or the
            // error type is null, no fault type is set.
            if (ProviderErrorType.RESOURCE_NOT_FOUND == exception.getErrorType()) {
                cpeException.setFaultType(Fault.FaultType.ENTITY_NOT_FOUND);
            } else if (ProviderErrorType.ErrorCategory.VALIDATION == exception.getErrorCategory()) {
                cpeException.setFaultType(Fault.FaultType.GENERIC_PARAM_VALIDATION_FAULT);
            } else if (ProviderErrorType.ORPHAN_VM_CLEANUP_REQUIRED == exception.getErrorType()) {
                cpeException.setFaultType(Fault.FaultType.CAPACITY_PROVIDER_FAULT_CLEANUP_REQ);
            } else if (exception.getErrorType().isRetryable()) {
                cpeException.setFaultType(Fault.FaultType.CAPACITY_PROVIDER_FAULT_RETRYABLE);
            } else if (ProviderErrorType.INVALID_STATE == exception.getErrorType()) {
                cpeException.setFaultType(Fault.FaultType.INVALID_STATE);
            }
        }

        log.error(sb.toString());
        return cpeException;

    }
}
