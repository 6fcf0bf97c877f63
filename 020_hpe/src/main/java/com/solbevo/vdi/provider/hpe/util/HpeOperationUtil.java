/*
 * Polls a condition the caller supplies until it holds or a time limit passes, and can stop early
 * when a task context reports cancellation; it also pulls the single VM id out of a request.
 * Callers get a builder from polling(), set the condition, timeout, interval and timeout message,
 * may add a cancellation check, and then call poll(); each setter rejects null.
 */
package com.solbevo.vdi.provider.hpe.util;

import com.google.common.util.concurrent.Uninterruptibles;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.VmRequest;
import com.solbevo.vdi.provider.common.task.TaskCancelledException;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.hpe.exception.HpeException;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class HpeOperationUtil {

    private HpeOperationUtil() {
    }

    public static PollingBuilder polling() {
        return new PollingBuilder();
    }

    public static class PollingBuilder {
        private BooleanSupplier condition;
        private Duration timeout;
        private Duration interval;
        private String timeoutMessage;
        private TaskContext ctx;

        private PollingBuilder() {
            // Require Builder
        }

        public PollingBuilder withCondition(BooleanSupplier condition) {
            this.condition = Objects.requireNonNull(condition, "condition cannot be null");
            return this;
        }

        public PollingBuilder withTimeout(Duration timeout) {
            this.timeout = Objects.requireNonNull(timeout, "timeout cannot be null");
            return this;
        }

        public PollingBuilder withInterval(Duration interval) {
            this.interval = Objects.requireNonNull(interval, "interval cannot be null");
            return this;
        }

        public PollingBuilder withTimeoutMessage(String timeoutMessage) {
            this.timeoutMessage = Objects.requireNonNull(timeoutMessage, "timeoutMessage cannot be null");
            return this;
        }

        public PollingBuilder withCancellationCheck(TaskContext ctx) {
            this.ctx = Objects.requireNonNull(ctx, "ctx cannot be null");
            return this;
        }

        /**
         * Each round checks cancellation, then the condition, then sleeps one interval. The
         * deadline is re-tested only after the sleep, so a condition that turns true during the
         * last sleep is never seen and the timeout exception is thrown instead. For example, a
         * 5-minute timeout at a 2-second interval gives roughly 150 rounds.
         */
        public void poll() throws HpeException, TaskCancelledException {
            Objects.requireNonNull(condition, "condition must be set");
            Objects.requireNonNull(timeout, "timeout must be set");
            Objects.requireNonNull(interval, "interval must be set");
            Objects.requireNonNull(timeoutMessage, "timeoutMessage must be set");

            // System.nanoTime ignores changes to the wall clock. A zero timeout means the loop
            // body never runs, so poll throws without checking the condition even once.
            long deadline = System.nanoTime() + timeout.toNanos();
            while (System.nanoTime() < deadline) {
                if (ctx != null) {
                    ctx.checkCancelled();
                }
                if (condition.getAsBoolean()) {
                    return;
                }
                // An interrupt does not cut the sleep short; Guava sets the interrupt flag again
                // afterward, so stopping early relies on the ctx check.
                Uninterruptibles.sleepUninterruptibly(interval.toNanos(), TimeUnit.NANOSECONDS);
            }
            throw new HpeException(timeoutMessage);
        }
    }

    /**
     * Accepts only exactly one VM spec and returns its pid. A null or wrongly sized list fails as
     * INVALID_PARAMETER, and a null pid fails as MISSING_REQUIRED_PARAMETER.
     */
    public static String getVmIdFromRequest(VmRequest vmRequest, String providerUuid) {
        if (vmRequest.getVmSpecs() == null || vmRequest.getVmSpecs().size() != 1) {
            throw new ProviderException(ProviderErrorType.INVALID_PARAMETER, ProviderType.HPE_VME,
                    providerUuid, "vmRequest.vmSpecs must contain exactly one entry");
        }
        if (vmRequest.getVmSpecs().get(0).getPid() == null) {
            throw new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER, ProviderType.HPE_VME,
                    providerUuid, "vmRequest.vmSpecs[0].vmId must not be null");
        }
        return vmRequest.getVmSpecs().get(0).getPid();
    }
}
