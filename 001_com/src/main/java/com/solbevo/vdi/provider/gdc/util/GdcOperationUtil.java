package com.solbevo.vdi.provider.gdc.util;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.common.task.TaskCancelledException;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.gdc.exception.GdcException;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineDiskService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineService;

import java.time.Duration;
import java.util.Objects;

/**
 * Shared helpers for multi-step GDC operations; centralizes disk naming, polling, and best-effort
 * cleanup.
 */
public final class GdcOperationUtil {

    private static final Logger log = Logger.getLogger(GdcOperationUtil.class);

    /**
     * Maximum consecutive transient poll failures tolerated before aborting a poll loop.
     */
    private static final int DEFAULT_MAX_CONSECUTIVE_TRANSIENT_FAILURES = 5;

    private GdcOperationUtil() {
    }

    /**
     * Derives the canonical root data disk name for a VM.
     *
     * @param vmName VM name; must not be {@code null}.
     * @return Disk name with {@link GdcConstants#DISK_NAME_SUFFIX} appended.
     */
    public static String diskNameFor(String vmName) {
        // For example, "vm1" gives "vm1-disk". The suffix adds 5 characters, so a VM name longer
        // than 30 characters yields a disk name over METADATA_NAME_MAX_LENGTH (35).
        return vmName + GdcConstants.DISK_NAME_SUFFIX;
    }

    /**
     * Starts a polling builder.
     *
     * @return A fluent builder for bounded polling loops.
     */
    public static PollingBuilder polling() {
        return new PollingBuilder();
    }

    /**
     * Starts a polling builder wired to a {@link TaskContext} for cancellation and a provider id for
     * timeout diagnostics.
     *
     * @param ctx          Task context providing cancellation checks; must not be {@code null}.
     * @param providerUuid Provider UUID for exception correlation; may be {@code null}.
     * @return A fluent builder for bounded, cancellation-aware polling loops.
     */
    public static PollingBuilder polling(TaskContext ctx, String providerUuid) {
        // This only pre-wires cancellation and correlation. A condition, a timeout, an interval
        // and a timeout message must still be set before poll().
        return new PollingBuilder().withCancellationCheck(ctx).withProviderUuid(providerUuid);
    }

    /**
     * Attempts VM deletion only when the VM still exists.
     *
     * @param namespace    GDC namespace; must not be {@code null}.
     * @param vmName       VM name; must not be {@code null}.
     * @param vmService    VM service; must not be {@code null}.
     * @return {@code true} when this call requested deletion; {@code false} when the VM was already absent.
     * @throws GdcException Non-404 GDC failures; 404 is handled as already-absent.
     */
    public static boolean deleteVmIfPresent(String namespace, String vmName, GdcVirtualMachineService vmService)
            throws GdcException {
        try {
            vmService.deleteVirtualMachine(namespace, vmName);
            // True means only that the delete call returned; the VM may remain visible until GDC
            // finishes removing it.
            log.debug("Requested deletion of VM {} in namespace {}", vmName, namespace);
            return true;
        } catch (GdcException e) {
            // Only 404 counts as already absent, so repeated cleanup does not fail; every other
            // status propagates to the caller.
            if (e.getStatusCode() == 404L) {
                log.debug("VM {} in namespace {} was already absent", vmName, namespace);
                return false;
            }
            throw e;
        }
    }

    /**
     * Attempts disk deletion only when the disk still exists.
     *
     * @param namespace   GDC namespace; must not be {@code null}.
     * @param diskName    Disk name; must not be {@code null}.
     * @param diskService Disk service; must not be {@code null}.
     * @return {@code true} when this call issued a delete; {@code false} when disk was already absent.
     * @throws GdcException Non-404 failures from the delete call.
     */
    public static boolean deleteDiskIfPresent(String namespace, String diskName,
                                              GdcVirtualMachineDiskService diskService) throws GdcException {
        try {
            diskService.deleteVirtualMachineDisk(namespace, diskName);
            log.debug("Cleaned up disk {} in namespace {}", diskName, namespace);
            return true;
        } catch (GdcException e) {
            // As with VMs, only 404 is swallowed, so deleting the same disk twice is harmless.
            if (e.getStatusCode() == 404L) {
                log.debug("Disk {} in namespace {} was already absent", diskName, namespace);
                return false;
            }
            throw e;
        }
    }

    /**
     * Boolean condition probed by {@link PollingBuilder}.
     */
    @FunctionalInterface
    public interface PollProbe {

        /**
         * Evaluates the poll condition.
         *
         * @return {@code true} when the monitored condition is satisfied; {@code false} to keep polling.
         * @throws GdcException When the probe encounters a GDC API failure; {@link PollingBuilder}
         *                       classifies the HTTP status code before rethrowing.
         */
        boolean check() throws GdcException;
    }

    /**
     * Bounded polling utility with cancellation awareness, transient-failure tolerance, configurable
     * condition, timeout, and sleep interval.
     */
    public static final class PollingBuilder {

        private PollProbe condition;
        private Duration timeout;
        private Duration interval;
        private String timeoutMessage;
        /** Task context for cancellation checks; {@code null} means no cancellation support. */
        private TaskContext ctx;
        /** Provider UUID for timeout exception correlation; {@code null} when not needed. */
        private String providerUuid;
        /** Maximum consecutive transient failures before aborting. */
        private int maxConsecutiveTransientFailures = DEFAULT_MAX_CONSECUTIVE_TRANSIENT_FAILURES;

        /**
         * Instances are created only through polling().
         */
        private PollingBuilder() {
        }

        /**
         * Sets the boolean condition evaluated on every iteration.
         *
         * @param condition Poll probe.
         * @return This builder.
         */
        public PollingBuilder withCondition(PollProbe condition) {
            this.condition = condition;
            return this;
        }

        /**
         * Sets the maximum wait duration.
         *
         * @param timeout Timeout duration.
         * @return This builder.
         */
        public PollingBuilder withTimeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Sets the sleep interval between iterations.
         *
         * @param interval Poll interval duration.
         * @return This builder.
         */
        public PollingBuilder withInterval(Duration interval) {
            this.interval = interval;
            return this;
        }

        /**
         * Applies both timeout and interval from an externalized timing profile.
         *
         * @param timing Timing profile.
         * @return This builder.
         */
        public PollingBuilder withTiming(GdcOperationTimings.TimingProfile timing) {
            this.timeout = timing.timeout();
            this.interval = timing.pollInterval();
            return this;
        }

        /**
         * Sets the message for {@link com.solbevo.vdi.provider.api.exception.ProviderException} on timeout.
         *
         * @param timeoutMessage Timeout diagnostic message.
         * @return This builder.
         */
        public PollingBuilder withTimeoutMessage(String timeoutMessage) {
            this.timeoutMessage = timeoutMessage;
            return this;
        }

        /**
         * Enables cooperative cancellation via the supplied context.
         * When set, {@link TaskContext#checkCancelled()} is called before each poll probe.
         *
         * @param ctx Task context providing cancellation checks.
         * @return This builder.
         */
        public PollingBuilder withCancellationCheck(TaskContext ctx) {
            this.ctx = ctx;
            return this;
        }

        /**
         * Sets the provider UUID used to correlate timeout exceptions with the provider.
         *
         * @param providerUuid Provider UUID; may be {@code null}.
         * @return This builder.
         */
        public PollingBuilder withProviderUuid(String providerUuid) {
            this.providerUuid = providerUuid;
            return this;
        }

        /**
         * Overrides the maximum consecutive transient failures before aborting.
         *
         * @param max Maximum consecutive transient failures.
         * @return This builder.
         */
        public PollingBuilder withTransientFailureTolerance(int max) {
            // The value is not validated. A value of 0 or less aborts on the first transient
            // failure.
            this.maxConsecutiveTransientFailures = max;
            return this;
        }

        /**
         * Runs the poll loop until the condition passes, cancellation fires, or timeout expires.
         *
         * <p>Per-iteration behavior:
         * <ol>
         *   <li>Call {@link TaskContext#checkCancelled()} if a context was supplied.</li>
         *   <li>Evaluate the condition; return immediately on success.</li>
         *   <li>On a non-retryable {@link GdcException}, throw immediately with a message including
         *       the failure details.</li>
         *   <li>On a retryable {@link GdcException}, increment the consecutive failure counter and
         *       continue; abort when the counter exceeds the tolerance.</li>
         *   <li>Sleep the configured interval; throw {@link TaskCancelledException} on
         *       {@link InterruptedException}.</li>
         * </ol>
         *
         * <p>Throws on timeout:
         * {@link com.solbevo.vdi.provider.api.exception.ProviderException} of type
         * {@link ProviderErrorType#OPERATION_TIMEOUT}.
         *
         * @throws TaskCancelledException When the task is cancelled or the thread is interrupted.
         */
        public void poll() throws TaskCancelledException {
            // These four fields are mandatory; ctx and providerUuid are optional.
            Objects.requireNonNull(condition, "condition must be set");
            Objects.requireNonNull(timeout, "timeout must be set");
            Objects.requireNonNull(interval, "interval must be set");
            Objects.requireNonNull(timeoutMessage, "timeoutMessage must be set");

            // nanoTime is unaffected by wall-clock changes. The deadline is fixed once, before the
            // first probe.
            long deadlineNanos = System.nanoTime() + timeout.toNanos();
            int consecutiveTransientFailures = 0;

            // The deadline is tested only between iterations, so a slow probe plus one sleep can
            // overrun it. After the final sleep, the timeout is thrown without another probe. A
            // zero or negative timeout throws the timeout without probing at all.
            while (System.nanoTime() < deadlineNanos) {
                if (ctx != null) {
                    // Checked before each probe, so a cancelled task stops without issuing another
                    // API call.
                    ctx.checkCancelled();
                }
                boolean done;
                try {
                    done = condition.check();
                    // A successful probe resets the transient failure streak.
                    consecutiveTransientFailures = 0;
                    if (done) {
                        return;
                    }
                } catch (GdcException e) {
                    int statusCode = e.getStatusCode();
                    // Retry decisions rest on the HTTP status code alone.
                    if (!GdcException.isRetryable(statusCode)) {
                        // Non-retryable failure: throw immediately with the failure details.
                        throw GdcException.toProviderException(providerUuid,
                                timeoutMessage + " (poll failed: " + e.getMessage() + ")", e);
                    }
                    consecutiveTransientFailures++;
                    // The comparison is strict, so with the default of 5 the sixth consecutive
                    // transient failure aborts. Any probe that returns without throwing resets the
                    // count, even one that returns false.
                    if (consecutiveTransientFailures > maxConsecutiveTransientFailures) {
                        // The last failure is kept as the cause, and the attempt count is included
                        // in the message.
                        throw GdcException.toProviderException(providerUuid,
                                timeoutMessage + " (aborted after " + consecutiveTransientFailures
                                        + " consecutive transient failures: " + e.getMessage() + ")", e);
                    }
                    log.debug("Transient poll error ({}), retrying on next interval [{}/{}]: {}",
                            e.getStatusCode(), consecutiveTransientFailures,
                            maxConsecutiveTransientFailures, e.getMessage());

                }
                try {
                    // The loop sleeps after a transient failure too, so retries stay one interval
                    // apart. toMillis truncates, so an interval under 1 ms does not pause.
                    Thread.sleep(interval.toMillis());
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored so that callers further up the stack can
                    // still observe the interrupt.
                    Thread.currentThread().interrupt();
                    throw new TaskCancelledException("Polling interrupted", ie);
                }
            }

            // This is reached only when the deadline passes with no success, cancellation or
            // abort.
            throw new ProviderException(ProviderErrorType.OPERATION_TIMEOUT, ProviderType.GDC, providerUuid, timeoutMessage);
        }
    }
}
