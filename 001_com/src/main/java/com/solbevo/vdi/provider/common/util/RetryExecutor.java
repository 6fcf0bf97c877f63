package com.solbevo.vdi.provider.common.util;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Utility to execute an operation with a configurable number of retry attempts
 * when the encountered exception is considered retryable. Handles a simple
 * sleep-based backoff and invocation of a callback after each retry decision.
 */
public final class RetryExecutor {

    private RetryExecutor() {
    }

    /**
     * Execute the operation retrying on retryable RuntimeExceptions.
     * Retry predicate: (exception instanceof RuntimeException) AND (shouldRetry.test(exception) == true).
     * Backoff: Thread.sleep(retryDelayMs) between attempts.
     * onRetry: invoked after a retryable exception is caught before the next attempt starts.
     *
     * @param action         human readable name for exception messaging (e.g. operation name)
     * @param operation      operation to run
     * @param maxAttempts    maximum number of attempts (total, includes initial attempt)
     * @param retryDelayMs   fixed delay in milliseconds between attempts
     * @param shouldRetry    predicate deciding if a RuntimeException is retryable
     * @param exceptionWrapper function converting the captured RuntimeException into the final thrown RuntimeException
     * @param onRetry        callback invoked (attempt, maxAttempts) after a retryable failure
     * @param <T>            type of result returned by the operation
     * @return operation result, if successful
     * @throws RuntimeException when attempts are exhausted or a non-retryable exception occurs
     */
    public static <T> T execute(String action,
                                Supplier<T> operation,
                                int maxAttempts,
                                long retryDelayMs,
                                Predicate<RuntimeException> shouldRetry,
                                Function<RuntimeException, RuntimeException> exceptionWrapper,
                                BiConsumer<Integer, Integer> onRetry) {
        RuntimeException last = null;
        // maxAttempts counts the first call. For example, maxAttempts 3 with retryDelayMs 500
        // means up to 3 calls and 2 sleeps, at least 1000 ms of waiting.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                return operation.get();
            } catch (RuntimeException e) {
                last = e;
                boolean retryable = shouldRetry.test(e);
                boolean finalAttempt = attempt == maxAttempts;
                // The wrapper sees only the latest exception; earlier failures are dropped.
                if (!retryable || finalAttempt) {
                    throw exceptionWrapper.apply(e);
                }
                // The callback gets the attempt that just failed, e.g. (1, 3) after the first
                // failure, and runs before the sleep.
                onRetry.accept(attempt, maxAttempts);
                sleepBeforeRetry(action, retryDelayMs, exceptionWrapper);
            }
        }
        // Reached only when maxAttempts is less than one
        throw exceptionWrapper.apply(last);
    }

    private static void sleepBeforeRetry(String action,
                                         long retryDelayMs,
                                         Function<RuntimeException, RuntimeException> exceptionWrapper) {
        try {
            Thread.sleep(retryDelayMs);
        } catch (InterruptedException ie) {
            // Restoring the interrupt flag lets callers still detect the interruption after it
            // becomes a RuntimeException.
            Thread.currentThread().interrupt();
            throw exceptionWrapper.apply(new RuntimeException("Interrupted while retrying after rate limit for action=" + action, ie));
        }
    }
}
