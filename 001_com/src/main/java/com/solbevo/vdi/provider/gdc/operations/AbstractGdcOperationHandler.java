package com.solbevo.vdi.provider.gdc.operations;

import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.common.task.RetryPolicy;
import com.solbevo.vdi.provider.common.task.TaskCancelledException;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.gdc.config.GdcConnectionConfig;
import com.solbevo.vdi.provider.gdc.exception.GdcException;

import java.time.Duration;

/**
 * Shared GDC operation utilities built on top of the provider task manager.
 */
abstract class AbstractGdcOperationHandler {

    /**
     * Functional interface for GDC operations that can throw both {@link GdcException}
     * and {@link TaskCancelledException}.
     *
     * @param <T> the return type of the operation
     */
    @FunctionalInterface
    interface CallableWithCtx<T> {
        T execute(TaskContext ctx) throws GdcException, TaskCancelledException;
    }

    private final TaskManager taskManager;
    /**
     * Supplies the provider UUID stamped on every exception the wrapper produces.
     */
    protected final GdcConnectionConfig connectionConfig;

    AbstractGdcOperationHandler(TaskManager taskManager, GdcConnectionConfig connectionConfig) {
        this.taskManager = taskManager;
        this.connectionConfig = connectionConfig;
    }

    /**
     * Submits a GDC operation to TaskManager without retries and with no explicit timeout.
     * Exceptions are converted to {@link ProviderException}.
     *
     * @param requestId      unique request identifier
     * @param operationName  operation name used in error messages
     * @param callable       the operation to execute
     * @return a task handle for tracking execution
     */
    protected <T> TaskHandle<T> submitGdcTask(
            String requestId,
            String operationName,
            CallableWithCtx<T> callable) {

        return submitGdcTask(requestId, operationName, callable, RetryPolicy.noRetry(), null);
    }

    /**
     * Submits a GDC operation with custom retry/timeout behavior.
     * Exceptions are converted to {@link ProviderException}.
     *
     * @param requestId      unique request identifier
     * @param operationName  operation name used in error messages
     * @param callable       the operation to execute
     * @param retryPolicy    retry behavior
     * @param timeout        task timeout, may be {@code null}
     * @return a task handle for tracking execution
     */
    protected <T> TaskHandle<T> submitGdcTask(
            String requestId,
            String operationName,
            CallableWithCtx<T> callable,
            RetryPolicy retryPolicy,
            Duration timeout) {

        return taskManager.submitTask(requestId, ctx -> {
            // Catch order matters. Cancellations and ProviderExceptions pass through unchanged, so
            // they are never wrapped twice. GdcException is mapped with the operation name, and
            // anything else becomes OPERATION_FAILED. The generic Exception branch must stay last,
            // or it would also catch the first two.
            try {
                return callable.execute(ctx);
            } catch (TaskCancelledException | ProviderException ex) {
                throw ex;
            } catch (GdcException ex) {
                // The message gets a prefix. For example, operation "deleteVm" with cause
                // "timeout" gives "deleteVm failed: timeout".
                throw GdcException.toProviderException(connectionConfig.getProviderUuid(), operationName + " failed: " + ex.getMessage(), ex);
            } catch (Exception ex) {
                throw new ProviderException(
                        ProviderErrorType.OPERATION_FAILED,
                        ProviderType.GDC,
                        connectionConfig.getProviderUuid(),
                        operationName + " failed with unexpected error: " + ex.getMessage(),
                        ex);
            }
        }, retryPolicy, timeout);
    }
}
