/*
 * Drives a power operation on one KubeVirt virtual machine as two task steps: send the request,
 * then poll until the cluster shows the result. The operation type picks the API call in the
 * request subtask. It also picks, at construction, one check subtask, which is kept in a field and
 * reused. The restart check holds a VMI UID that the request subtask writes before sending, so the
 * request step must run before the check step. All checks share the polling loop, the
 * grace-period-based timeout and the VM/VMI fetch helpers, and differ only in the condition they
 * test.
 */
package com.solbevo.vdi.provider.openshift.operations.tasks;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.common.task.CompositeResult;
import com.solbevo.vdi.provider.common.task.RetryPolicy;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskContext;
import com.solbevo.vdi.provider.common.task.TaskStep;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachine;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachineInstance;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachineInstanceCondition;
import com.solbevo.vdi.provider.openshift.service.OpenshiftVmApi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handles OpenShift power operations (PowerOn, PowerOff, Restart, Shutdown, Reset).
 */
public class OpenshiftPowerOpsTask extends OpenshiftTask {
    private static final Logger log = Logger.getLogger(OpenshiftPowerOpsTask.class);

    // Constants
    private static final long POLL_INTERVAL_MS = 5000L; // Poll every 5 seconds
    /**
     * Divided by 60 in getVmTimeoutWithBuffer, so it acts as 1000 ms per second. For example, a
     * sum of 60 seconds becomes 60 * 60000 / 60 = 60000 ms.
     */
    private static final long TIMEOUT_MS_MULTIPLIER = 60000L;

    // Phase/Condition Values
    private static final String RUNNING = "Running";
    /**
     * STOPPED is matched only against the VM printable status, while RUNNING is matched against
     * both the VM printable status and the VMI phase.
     */
    private static final String STOPPED = "Stopped";
    /**
     * READY and TRUE together identify the condition that isVmiReady looks for among the VMI
     * status conditions.
     */
    private static final String READY = "Ready";
    private static final String TRUE = "True";

    // Time constants
    private static final long TIMEOUT_BUFFER_SECONDS = 30L;
    /**
     * Used when the VM spec gives no grace period, gives zero or less, or when the VM or its
     * template spec is missing.
     */
    private static final long DEFAULT_GRACE_PERIOD_SECONDS = 30;
    /**
     * Upper bound on the grace period, so the grace-based timeout is at most (3600 + 30) * 1000 =
     * 3,630,000 ms.
     */
    private static final long MAX_GRACE_PERIOD_SECONDS = 3600L;

    // Request Body
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
    /**
     * Every power request sends this empty JSON object as its body.
     */
    private static final String EMPTY_JSON_OBJECT = "{}";

    private final PowerOpType powerOpType;
    private final OpenshiftPowerOpSubtask powerOpSubtask;
    /**
     * Chosen once in the constructor from powerOpType. For a restart, this same instance also
     * carries the initial VMI UID from the request step to the check step.
     */
    private final TaskCallable<VmOpsResponse> powerCheckSubtask;

    /**
     * The two phrase methods supply the verb forms used in log lines and failure messages. The
     * operation itself is chosen by switches over this enum elsewhere in the class.
     */
    public enum PowerOpType {
        POWERON, POWEROFF, RESTART, SHUTDOWN, RESET;

        public String getGeneralPhrase() {
            return switch (this) {
                case POWERON -> "power on";
                case POWEROFF -> "power off";
                case RESET -> "reset";
                case RESTART -> "restart";
                case SHUTDOWN -> "shutdown";
            };
        }

        public String getParticiplePhrase() {
            return switch (this) {
                case POWERON -> "powering on";
                case POWEROFF -> "powering off";
                case RESET -> "resetting";
                case RESTART -> "restarting";
                case SHUTDOWN -> "shutting down";
            };
        }
    }

    /**
     * Outcome of one poll. pollUntil stops on SUCCESS or FAILURE, and sleeps and polls again on
     * CONTINUE.
     */
    private enum PollResult {
        SUCCESS, FAILURE, CONTINUE
    }

    private enum Step implements SubtaskName {
        DOPOWEROP, CHECKPOWEROPDONE;

        @Override
        public String prefix() {
            return "powerop";
        }
    }

    /**
     * A null opType fails during construction with a NullPointerException, because getCheckSubtask
     * switches over powerOpType.
     */
    public OpenshiftPowerOpsTask(VmPowerRequest request, OpenshiftVmApi vmApi, PowerOpType opType) {
        super(request, vmApi, OpenshiftPowerOpsTask.class.getSimpleName());
        this.powerOpType = opType;
        this.powerOpSubtask = new OpenshiftPowerOpSubtask();
        // Must come after the assignment of powerOpType, which getCheckSubtask switches on.
        this.powerCheckSubtask = getCheckSubtask();
    }

    /**
     * First step: sends the single API call for the operation. It succeeds as soon as the cluster
     * accepts the request, without waiting for the VM state to change.
     */
    private class OpenshiftPowerOpSubtask implements TaskCallable<VmOpsResponse> {
        @Override
        public VmOpsResponse execute(TaskContext context) throws Exception {
            final String taskId = context.getTaskId();
            log.debug("{} task id {} {} vm [ns: {}] {}", logPrefix, taskId, powerOpType.getParticiplePhrase(), namespace,
                    vmName);
            final String powerTypeGeneralStr = powerOpType.getGeneralPhrase();

            try {
                // Restart completion is detected by a UID change, so the current UID is taken
                // before the request is sent.
                if (powerCheckSubtask instanceof OpenshiftCheckRestartCompleteSubtask restartCheck) {
                    // If this lookup fails, it throws a ProviderException that passes through the
                    // matching catch below, and no power request is sent.
                    restartCheck.initialVmiUid = restartCheck.fetchInitialVmiUid(taskId);
                }
                // Synchronous Retrofit call. An I/O failure lands in the generic catch and is
                // reported as INTERNAL_ERROR.
                Response<ResponseBody> powerOpResponse = getPowerOpResult().execute();
                final int code = powerOpResponse.code();
                // A response whose code fails the inherited status check becomes an
                // OPERATION_FAILED error carrying the error body or code text.
                if (!checkOperationOkCreatedAccepted(code)) {
                    throw failTask(ProviderErrorType.OPERATION_FAILED, log,
                            "Task id %s could not %s vm [ns: %s] %s: %s", taskId, powerTypeGeneralStr, namespace,
                            vmName, getCodeOrStatusError(powerOpResponse.errorBody(), code));
                }
                log.debug("Task id {} {} request for vm [ns: {}] {} successful", taskId, powerTypeGeneralStr, namespace,
                        vmName);
            } catch (ProviderException pe) {
                // Rethrown unchanged so errors already built by failTask keep their type and
                // message. Without this, the next branch would rewrap them as INTERNAL_ERROR.
                throw pe;
            } catch (Exception e) {
                throw failTask(ProviderErrorType.INTERNAL_ERROR, log, "Task id %s failed to %s vm [ns: %s] %s: %s",
                        taskId, powerTypeGeneralStr, namespace, vmName, e.getMessage());
            }

            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        }

        /**
         * Maps the operation to its endpoint. POWEROFF and SHUTDOWN both use the stop call, so
         * they behave the same here, and RESET targets the VMI rather than the VM.
         */
        private Call<ResponseBody> getPowerOpResult() {
            final RequestBody body = RequestBody.create(EMPTY_JSON_OBJECT, JSON_MEDIA_TYPE);
            return switch (powerOpType) {
                case POWERON -> vmApi.startVirtualMachine(namespace, vmName, body);
                case RESTART -> vmApi.restartVirtualMachine(namespace, vmName, body);
                case RESET -> vmApi.resetVirtualMachineInstance(namespace, vmName, body);
                case POWEROFF, SHUTDOWN -> vmApi.stopVirtualMachine(namespace, vmName, body);
            };
        }
    }

    /**
     * Either half is null when its fetch did not succeed.
     */
    private record VmVmiPair(VirtualMachine vm, VirtualMachineInstance vmi) {
    }

    /**
     * Both requests are sent before either response is inspected. A non-success response leaves
     * its half null, and an exception from either call returns two nulls instead of failing the
     * task.
     */
    private VmVmiPair fetchVmAndVmi(String taskId) {
        VirtualMachine vm = null;
        VirtualMachineInstance vmi = null;
        try {
            Response<VirtualMachine> vmResponse = vmApi.getVirtualMachine(namespace, vmName).execute();
            Response<VirtualMachineInstance> vmiResponse = vmApi.getVirtualMachineInstance(namespace, vmName)
                    .execute();
            if (vmResponse.isSuccessful())
                vm = vmResponse.body();
            if (vmiResponse.isSuccessful())
                vmi = vmiResponse.body();
        } catch (Exception e) {
            log.warn("Task id {} failed to fetch vm or vmi for vm [ns: {}] {}: {}. Returning nulls for both.", taskId,
                    namespace,
                    vmName, e.getMessage());
        }
        return new VmVmiPair(vm, vmi);
    }

    /**
     * Unlike fetchVmAndVmi, this separates absence from error. Any non-success code other than 404
     * throws, and the polling wrapper turns that into a task failure.
     */
    private VirtualMachineInstance fetchVmi(String taskId) throws Exception {
        Response<VirtualMachineInstance> vmiResponse = vmApi.getVirtualMachineInstance(namespace, vmName).execute();
        // A missing vmi (e.g. while it is being recreated) is reported as null
        if (vmiResponse.code() == 404) {
            return null;
        }
        if (!vmiResponse.isSuccessful()) {
            throw new Exception("Task id %s could not get vmi for vm [ns: %s] %s: %d".formatted(taskId, namespace,
                    vmName, vmiResponse.code()));
        }
        return vmiResponse.body();
    }

    /**
     * Shared second step: polls checkCondition every POLL_INTERVAL_MS until it returns SUCCESS or
     * FAILURE, or until the timeout from resolveTimeoutMs runs out. FAILURE and timeout both make
     * pollUntil return false, so both end in the same timed-out failTask error; only SUCCESS
     * yields a response.
     */
    private abstract class AbstractCheckSubtask implements TaskCallable<VmOpsResponse> {
        @Override
        public final VmOpsResponse execute(TaskContext context) throws Exception {
            final String taskId = context.getTaskId();
            log.debug("{} task id {} checking {} for vm [ns: {}] {}", logPrefix, taskId,
                    powerOpType.getParticiplePhrase(), namespace, vmName);

            // The timeout is resolved once, before the first poll. For the default timeout, this
            // costs one extra VM fetch.
            boolean success = pollUntil(resolveTimeoutMs(taskId), POLL_INTERVAL_MS,
                    () -> {
                        try {
                            return checkCondition(taskId);
                        } catch (Exception e) {
                            // An exception from a single check ends polling at once rather than
                            // being retried on the next interval.
                            throw failTask(log, "Task id %s failed %s vm [ns: %s] %s: %s", taskId,
                                    powerOpType.getParticiplePhrase(), namespace, vmName, e.getMessage());
                        }
                    });

            if (!success) {
                throw failTask(log, "Task id %s timed out waiting for vm [ns: %s] %s %s to complete", taskId, namespace,
                        vmName, powerOpType.getGeneralPhrase());
            }
            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        }

        /**
         * Override to customize the polling timeout. Defaults to VM grace period +
         * buffer.
         */
        protected long resolveTimeoutMs(String taskId) throws ProviderException {
            return getVmTimeoutWithBuffer(taskId, TIMEOUT_BUFFER_SECONDS);
        }

        /**
         * Implement this method to define what to check during polling.
         * 
         * @return SUCCESS if complete, FAILURE to abort, or CONTINUE to keep polling.
         */
        protected abstract PollResult checkCondition(String taskId) throws Exception;
    }

    /**
     * Power-on check with a fixed timeout and a guard against the VM dropping back to Stopped
     * after it had started moving.
     */
    private class OpenshiftCheckPowerOnCompleteSubtask extends AbstractCheckSubtask {
        /**
         * Set once any poll sees a non-null VM status other than Stopped, and never reset. An
         * initial Stopped therefore keeps polling, but Stopped after progress aborts.
         */
        private boolean sawProgress = false;

        @Override
        protected long resolveTimeoutMs(String taskId) {
            // Fixed at 120 s, independent of the VM grace period, so no VM fetch is made to size
            // the timeout.
            return 120_000L;
        }

        /**
         * Returns SUCCESS when VM status is Running, VMI phase is Running,
         * and the VMI Ready condition is True.
         */
        @Override
        protected PollResult checkCondition(String taskId) throws Exception {
            VmVmiPair pair = fetchVmAndVmi(taskId);
            VirtualMachine vm = pair.vm();
            VirtualMachineInstance vmi = pair.vmi();

            // A failed fetch yields a null status, which neither sets sawProgress nor triggers the
            // Stopped abort.
            String vmStatus = vm != null && vm.getStatus() != null ? vm.getStatus().getPrintableStatus() : null;
            String vmiPhase = vmi != null && vmi.getStatus() != null ? vmi.getStatus().getPhase() : null;
            boolean vmiReady = vmi != null && isVmiReady(vmi);
            log.trace("Task id {} current states for vm [ns: {}] {} : status '{}', vmi phase '{}', ready '{}'", taskId,
                    namespace, vmName, vmStatus, vmiPhase, vmiReady);

            if (RUNNING.equals(vmStatus) &&
                    RUNNING.equals(vmiPhase) &&
                    vmiReady) {
                log.info("Task id {} {} complete for vm [ns: {}] {} (status '{}', phase '{}')",
                        taskId, powerOpType.getGeneralPhrase(), namespace, vmName,
                        vmStatus, vmiPhase);
                return PollResult.SUCCESS;
            } else if (!STOPPED.equals(vmStatus) && vmStatus != null) {
                sawProgress = true;
            } else if (STOPPED.equals(vmStatus) && sawProgress) {
                log.error("Task id {} vm fell back to Stopped during power on - aborting for vm [ns: {}] {}",
                        taskId, namespace, vmName);
                return PollResult.FAILURE;
            }
            return PollResult.CONTINUE;
        }
    }

    /**
     * Check used for both power off and shutdown, with the default grace-period-based timeout.
     */
    private class OpenshiftCheckPowerOffCompleteSubtask extends AbstractCheckSubtask {
        /**
         * Returns SUCCESS when VM status is Stopped and VMI no longer exists.
         */
        @Override
        protected PollResult checkCondition(String taskId) throws Exception {
            VmVmiPair pair = fetchVmAndVmi(taskId);
            VirtualMachine vm = pair.vm();
            VirtualMachineInstance vmi = pair.vmi();

            String vmStatus = vm != null && vm.getStatus() != null ? vm.getStatus().getPrintableStatus() : null;
            // fetchVmAndVmi turns both a 404 and a fetch error into null, so any VMI read failure
            // counts here as the VMI being gone. A failed VM read still blocks success, because
            // the status is then null.
            boolean vmiExists = vmi != null;
            log.trace("Task id {} current states for vm [ns: {}] {} : status '{}', vmi exists '{}'", taskId, namespace,
                    vmName, vmStatus, vmiExists);

            if (STOPPED.equals(vmStatus) && !vmiExists) {
                log.info("Task id {} {} complete for vm [ns: {}] {} (status '{}')",
                        taskId, powerOpType.getGeneralPhrase(), namespace, vmName, vmStatus);
                return PollResult.SUCCESS;
            }
            return PollResult.CONTINUE;
        }
    }

    /**
     * Restart check: success requires a VMI whose UID differs from the one captured before the
     * restart request. This keeps the old VMI, which may still read Running and Ready, from being
     * taken as the restarted one.
     */
    private class OpenshiftCheckRestartCompleteSubtask extends AbstractCheckSubtask {
        /**
         * Written by the request subtask before the restart is sent, then read on each poll.
         */
        private String initialVmiUid;

        /**
         * Returns SUCCESS when the VMI UID has changed (restart occurred),
         * its phase is Running, and it reports Ready.
         */
        @Override
        protected PollResult checkCondition(String taskId) throws Exception {
            // The initial UID is captured before the restart request is sent. It is then kept
            // for later polls. If the VMI had no UID, the lookup repeats on the next poll.
            if (initialVmiUid == null)
                initialVmiUid = fetchInitialVmiUid(taskId);

            // A 404 gives null and falls to the waiting branch below; other failures throw and end
            // the check.
            VirtualMachineInstance vmi = fetchVmi(taskId);
            if (vmi != null && vmi.getStatus() != null) {
                String vmiPhase = vmi.getStatus().getPhase();
                String currentVmiUid = vmi.getMetadata() != null && vmi.getMetadata().getUid() != null
                        ? vmi.getMetadata().getUid()
                        : "<none>";
                boolean vmiReady = isVmiReady(vmi);

                // Builds a summary such as [Ready: True] for the debug log only; it does not
                // affect the result.
                StringBuilder conditionsStr = new StringBuilder();
                if (vmi.getStatus().getConditions() != null) {
                    vmi.getStatus().getConditions().forEach(cond -> conditionsStr.append("[").append(cond.getType())
                            .append(": ").append(cond.getStatus()).append("] "));
                }
                log.debug(
                        "Task id {} vmi phase and conditions for vm [ns: {}] {} : phase '{}', conditions {} (Ready: {}), UID: {}",
                        taskId, namespace, vmName, vmiPhase, conditionsStr.toString(), vmiReady, currentVmiUid);

                if (RUNNING.equals(vmiPhase) &&
                        vmiReady &&
                        initialVmiUid != null && !currentVmiUid.equals(initialVmiUid)) {
                    log.info("Task id {} {} complete for vm [ns: {}] {} (phase '{}', new UID '{}')",
                            taskId, powerOpType.getGeneralPhrase(), namespace, vmName,
                            vmiPhase, currentVmiUid);
                    return PollResult.SUCCESS;
                }
            } else {
                log.warn("Task id {} vmi not found, waiting for recreation after restart for vm [ns: {}] {}", taskId,
                        namespace, vmName);
            }
            return PollResult.CONTINUE;
        }

        /**
         * Any failure here, including a missing VMI or missing metadata, becomes a failTask error.
         * When called from the request subtask, a VM with no VMI therefore fails the restart
         * before the request is sent.
         */
        private String fetchInitialVmiUid(String taskId) throws ProviderException {
            try {
                final VirtualMachineInstance vmi = fetchVmi(taskId);
                if (vmi == null || vmi.getMetadata() == null) {
                    throw new Exception("Could not get vmi metadata");
                }
                // The UID itself may be null; the check treats that as not yet captured.
                final String uid = vmi.getMetadata().getUid();
                log.debug("Task id {} captured initial VMI UID before {} for vm [ns: {}] {} : {}",
                        taskId, powerOpType.getGeneralPhrase(), namespace, vmName, uid);
                return uid;
            } catch (Exception e) {
                throw failTask(log, "Task id %s could not fetch initial vmi uid for restart tracking vm [ns: %s] %s: %s", taskId,
                        namespace, vmName, e.getMessage());
            }
        }
    }

    /**
     * Reset check: success needs only the Running phase and Ready, with no UID comparison. A VMI
     * that still reads Running and Ready therefore passes on the first poll.
     */
    private class OpenshiftCheckResetCompleteSubtask extends AbstractCheckSubtask {
        /**
         * Returns SUCCESS when the VMI phase is Running and it reports Ready.
         */
        @Override
        protected PollResult checkCondition(String taskId) throws Exception {
            VirtualMachineInstance vmi = fetchVmi(taskId);
            String vmiPhase = vmi != null && vmi.getStatus() != null ? vmi.getStatus().getPhase() : null;
            boolean vmiReady = vmi != null && isVmiReady(vmi);
            log.trace("Task id {} current VMI state for vm [ns: {}] {} : phase '{}', ready '{}'", taskId, namespace,
                    vmName, vmiPhase, vmiReady);

            if (RUNNING.equals(vmiPhase) && vmiReady) {
                log.info("Task id {} {} complete for vm [ns: {}] {} (phase '{}')",
                        taskId, powerOpType.getGeneralPhrase(), namespace, vmName, vmiPhase);
                return PollResult.SUCCESS;
            }
            return PollResult.CONTINUE;
        }
    }

    /**
     * True only when some condition has type Ready and status True. A missing status or condition
     * list counts as not ready.
     */
    private boolean isVmiReady(VirtualMachineInstance vmi) {
        ArrayList<VirtualMachineInstanceCondition> conditions = vmi.getStatus() != null ? vmi.getStatus().getConditions()
                : null;
        return conditions != null && conditions.stream()
                .anyMatch(cond -> READY.equals(cond.getType()) &&
                        TRUE.equals(cond.getStatus()));
    }

    /**
     * Calculates the timeout based on the VM's grace period + a buffer.
     * Returns the timeout in milliseconds.
     */
    private long getVmTimeoutWithBuffer(String taskId, long bufferSeconds) throws ProviderException {
        try {
            Response<VirtualMachine> vmResponse = vmApi.getVirtualMachine(namespace, vmName).execute();
            if (!vmResponse.isSuccessful()) {
                throw failTask(log, "Task id %s could not query vm [ns: %s] %s: %d", taskId, namespace, vmName,
                        vmResponse.code());
            }
            final VirtualMachine vm = vmResponse.body();
            // graceSecs is already limited to 1 through 3600, with 30 used for missing or
            // non-positive values.
            long graceSecs = getVmGracePeriodSeconds(taskId, vm);

            // Equivalent to (graceSecs + bufferSeconds) * 1000. For example, a 30 s grace period
            // with the 30 s buffer gives 60 * 60000 / 60 = 60000 ms.
            return (graceSecs + bufferSeconds) * TIMEOUT_MS_MULTIPLIER / 60L;
        } catch (Exception e) {
            throw failTask(log, "Task id %s failed querying vm [ns: %s] %s to determine timeout: %s", taskId, namespace,
                    vmName, e.getMessage());
        }
    }

    /**
     * Elapsed time is checked before each poll, so a zero or negative timeout never polls and
     * returns false. The last poll may start just before the limit and sleep past it before the
     * loop exits. Returns true only on SUCCESS; FAILURE, timeout and interruption all return
     * false.
     */
    private boolean pollUntil(long timeoutMs, long pollIntervalMs, Supplier<PollResult> condition) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < timeoutMs) {
            PollResult result = condition.get();
            if (result != PollResult.CONTINUE) {
                return result == PollResult.SUCCESS;
            }
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up can still see it. The loop
                // then ends as if it had timed out.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return false;
    }

    /**
     * Reads terminationGracePeriodSeconds from the VM's template spec. Examples: null gives 30
     * with a warning, 0 or -5 gives 30, 7200 gives 3600, and 45 gives 45.
     */
    private long getVmGracePeriodSeconds(String taskId, VirtualMachine vm) {
        if (vm != null && vm.getSpec() != null && vm.getSpec().getTemplate() != null
                && vm.getSpec().getTemplate().getSpec() != null) {
            final Integer terminationGracePeriodSeconds = vm.getSpec().getTemplate().getSpec()
                    .getTerminationGracePeriodSeconds();

            if (terminationGracePeriodSeconds != null) {
                if (terminationGracePeriodSeconds <= 0) {
                    log.warn(
                            "Task id {} terminationGracePeriodSeconds ({}) for vm [ns: {}] {} is zero or negative. Falling back to default {}.",
                            taskId, terminationGracePeriodSeconds, namespace, vmName, DEFAULT_GRACE_PERIOD_SECONDS);
                    return DEFAULT_GRACE_PERIOD_SECONDS;
                }

                if (terminationGracePeriodSeconds > MAX_GRACE_PERIOD_SECONDS) {
                    log.warn("Task id {} terminationGracePeriodSeconds ({}) for vm [ns: {}] {} exceeds max. Capping at {}",
                            taskId, terminationGracePeriodSeconds, namespace, vmName, MAX_GRACE_PERIOD_SECONDS);
                    return MAX_GRACE_PERIOD_SECONDS;
                }
                return terminationGracePeriodSeconds;
            } else {
                log.warn(
                        "Task id {} no terminationGracePeriodSeconds configured for vm [ns: {}] {}. Using default {}.",
                        taskId, namespace, vmName, DEFAULT_GRACE_PERIOD_SECONDS);
            }
        }

        // Return default if VM or spec is missing, or if grace period wasn't configured
        return DEFAULT_GRACE_PERIOD_SECONDS;
    }

    /**
     * POWEROFF and SHUTDOWN share the power-off check, matching their shared stop call.
     */
    private TaskCallable<VmOpsResponse> getCheckSubtask() {
        return switch (powerOpType) {
        case POWERON -> new OpenshiftCheckPowerOnCompleteSubtask();
        case RESTART -> new OpenshiftCheckRestartCompleteSubtask();
        case RESET -> new OpenshiftCheckResetCompleteSubtask();
        case POWEROFF, SHUTDOWN -> new OpenshiftCheckPowerOffCompleteSubtask();
        };
    }

    @Override
    public TaskCallable<CompositeResult> getCallable() {
        return buildCompositeCallable(List.of(
                TaskStep.of(Step.DOPOWEROP.getName(), powerOpSubtask)
                        .retryPolicy(RetryPolicy.noRetry()).build(),
                TaskStep.of(Step.CHECKPOWEROPDONE.getName(), powerCheckSubtask)
                        .retryPolicy(RetryPolicy.noRetry()).build()));
    }
}
