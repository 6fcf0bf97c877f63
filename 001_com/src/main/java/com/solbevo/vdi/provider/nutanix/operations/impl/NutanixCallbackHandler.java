package com.solbevo.vdi.provider.nutanix.operations.impl;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;

/**
 * Handles the async XPE callback for Nutanix operations.
 * 
 * The callback delivers the task info once the task completes; callers block
 * in {@link #await()} until it arrives or a timeout occurs.
 */
public class NutanixCallbackHandler {
    private static final Logger logger = Logger.getLogger(NutanixCallbackHandler.class);

    private static final int TIMEOUT_IN_MINS = 15;

    /**
     * Matched with find(), so the code may appear anywhere in the message and in any case.
     */
    private static final Pattern SERVICE_UNAVAILABLE_PATTERN = Pattern.compile(
            "Response Code:\\s*503",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern ETAG_MISMATCH_PATTERN = Pattern.compile(
            "If-Match header value passed .* because it doesn't match the current value in the server .*",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern VM_INVALID_STATE_PATTERN = Pattern.compile(
            "VMM-30105",
            Pattern.CASE_INSENSITIVE);

    private static final String ORPHAN_CLEANUP_NEEDED_ON_PC = "ORPHAN_CLEANUP_NEEDED_ON_PC";

    /**
     * Result of the callback wait, including both status and error details.
     */
    @Getter
    public static class CallbackResult {
        private final TaskInfo taskInfo;
        private final OperationStatus status;
        private final ProviderErrorType errorType;
        private final String errorMessage;

        CallbackResult(TaskInfo taskInfo, OperationStatus status, ProviderErrorType errorType, String errorMessage) {
            this.taskInfo = taskInfo;
            this.status = status;
            this.errorType = errorType;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * One future per handler, so each instance serves a single task. Once completed, every later
     * await() returns the same result at once.
     */
    private final CompletableFuture<TaskInfo> future = new CompletableFuture<>();

    /**
     * Callback method called by XPE with task completion details.
     * 
     * @param taskInfo The task info object received from XPE callback
     */
    public void callback(TaskInfo taskInfo) {
        if (taskInfo != null) {
            logger.debug("XPE Callback Task Info [{}]: {}", new Object[]{taskInfo.id, taskInfo.toString()});
        } else {
            logger.debug("XPE Callback Task Info is null");
        }

        // Only the first call completes the future; later callbacks are ignored. A null task info
        // still completes it, and await() reports that as OPERATION_FAILED.
        future.complete(taskInfo);
    }

    private ProviderErrorType parseErrorMessage(String errMessage) {
        if (errMessage == null) {
            return ProviderErrorType.OPERATION_FAILED;
        }
        ProviderErrorType errorType = ProviderErrorType.OPERATION_FAILED;
        // Checks run in order and the first match wins. A message that names orphan cleanup and
        // also a retryable cause maps to ORPHAN_VM_CLEANUP_REQUIRED. Any unmatched text stays
        // OPERATION_FAILED.
        if (errMessage.contains(ORPHAN_CLEANUP_NEEDED_ON_PC)) {
            errorType = ProviderErrorType.ORPHAN_VM_CLEANUP_REQUIRED;
        } else if (errMessage.contains("RATE_LIMIT_EXCEEDED")) {
            // Rate limit exceeded
            errorType = ProviderErrorType.INTERNAL_ERROR_RETRYABLE;
        } else if (errMessage.contains("CONCURRENT_REQUESTS_NOT_ALLOWED")) {
            errorType = ProviderErrorType.INTERNAL_ERROR_RETRYABLE;
        } else if (errMessage.contains("SocketException") || errMessage.contains("SocketTimeoutException")) {
            // Underlying networking issues
            errorType = ProviderErrorType.NETWORK_ERROR_RETRYABLE;
        } else if (SERVICE_UNAVAILABLE_PATTERN.matcher(errMessage).find()) {
            // Service unavailable (HTTP 503)
            errorType = ProviderErrorType.SERVICE_UNAVAILABLE_RETRYABLE;
        } else if (ETAG_MISMATCH_PATTERN.matcher(errMessage).find()) {
            // ETag mismatch error
            errorType = ProviderErrorType.INTERNAL_ERROR_RETRYABLE;
        } else if (VM_INVALID_STATE_PATTERN.matcher(errMessage).find()) {
            // VM is in an invalid state for the operation
            errorType = ProviderErrorType.INVALID_STATE;
        }

        return errorType;
    }

    /**
     * Waits for the XPE task completion callback.
     * This method blocks until the task completes or a timeout occurs (currently 15
     * minutes).
     * 
     * @return CallbackResult containing the task info, status, and error details
     *         if any
     */
    @NonNull
    public CallbackResult await() {
        try {
            // Blocks for up to 15 minutes. A callback that arrives after the timeout still
            // completes the future, but this wait has already returned TIMEOUT.
            TaskInfo taskInfo = future.get(TIMEOUT_IN_MINS, TimeUnit.MINUTES);

            OperationStatus status = OperationStatus.SUCCEEDED;
            ProviderErrorType errorType = null;
            // A successful result carries a null error type and an empty message, not null.
            String errorMessage = "";

            // A null task info counts as a failure. It keeps the generic error type and an empty
            // message because there is nothing to parse.
            if (taskInfo == null || taskInfo.status != TaskInfo.Status.SUCCESS) {
                status = OperationStatus.FAILED;
                errorType = ProviderErrorType.OPERATION_FAILED;

                if (taskInfo != null) {
                    errorMessage = taskInfo.message != null ? taskInfo.message : "";

                    errorType = parseErrorMessage(errorMessage);
                }
            }

            return new CallbackResult(taskInfo, status, errorType, errorMessage);
        } catch (TimeoutException e) {
            return new CallbackResult(null, OperationStatus.TIMEOUT, ProviderErrorType.OPERATION_TIMEOUT,
                    "Timeout waiting for XPE callback");

        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by get(), so the calling thread can still see
            // the interruption.
            Thread.currentThread().interrupt();
            return new CallbackResult(null, OperationStatus.FAILED, ProviderErrorType.OPERATION_FAILED,
                    "Interrupted waiting for XPE callback");
        } catch (ExecutionException e) {
            return new CallbackResult(null, OperationStatus.FAILED, ProviderErrorType.OPERATION_FAILED,
                    "Exception waiting for XPE callback");
        }
    }

}
