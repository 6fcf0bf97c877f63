/*
 * Tracks asynchronous jobs by id for many operation specs at once. It polls their status with one
 * batched script per cycle on a single daemon thread, and finishes each operation when all of its
 * jobs have a result or its timeout passes. Registering stores a JobRegistration under a generated
 * id, records in a reverse index which registrations wait on each job, and then signals the
 * polling thread. Each cycle gathers the pending job ids without duplicates, fetches their status,
 * records each row into every registration sharing that job, and then finishes the registrations
 * that are complete or expired. Finishing runs a callback on the polling thread, which either
 * starts the next chained operation through the executors or completes the specs as succeeded or
 * failed.
 */
package com.solbevo.vdi.provider.hyperv.powershell.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVConstants;
import com.solbevo.vdi.provider.hyperv.common.HVJsonHelper;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs.JobStatus;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVJobPoller;
import com.solbevo.vdi.provider.hyperv.scripts.HVVmInfoScripts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * Centralized job poller for all async operations.
 * <p>
 * Manages polling of SCVMM jobs across all callers, preventing
 * duplicate polling for the same job. Each caller registers for job IDs
 * and receives callbacks when those jobs complete.
 * <p>
 * Design:
 * - Single background thread polls all active jobs in one PowerShell session
 * - Each caller gets notified only for their registered job IDs
 */
public class HVJobPoller implements IHVJobPoller, AutoCloseable {

        private static final Logger log = Logger.getLogger(HVJobPoller.class);

        /**
         * Unit factors used by getTimeSpent and formatDuration to split elapsed milliseconds into
         * hours, minutes and seconds.
         */
        private static final long MILLIS_PER_MINUTE = 60_000L;
        private static final long MILLIS_PER_SECOND = 1_000L;
        private static final long SECONDS_PER_MINUTE = 60L;

        /**
         * Runs the batched status script synchronously on the polling thread, and starts chained
         * next operations through executeScriptAsync.
         */
        private final HVExecutors executors;
        /**
         * Active registrations keyed by regId; an entry is removed once its callback has run, when
         * it times out, or by cancelRegistration.
         */
        private final ConcurrentHashMap<String, JobRegistration> registrations;
        /**
         * Reverse index from job id to the ids of every registration waiting on that job, so one
         * polled status row reaches all of them; a job's entry is dropped when its set becomes
         * empty.
         */
        private final ConcurrentHashMap<String, Set<String>> jobToRegistrations;
        private final ExecutorService pollingExecutor;
        /**
         * Loop flag read at the top of each polling cycle; only close clears it.
         */
        private final AtomicBoolean isRunning;
        /**
         * The lock and its condition exist so the polling thread can sleep while nothing is
         * registered and be woken by a registration or by close.
         */
        private final ReentrantLock pollingLock;
        private final Condition newRegistrationCondition;
        /**
         * Source of registration ids, which grow from Reg-1 and are unique for the lifetime of
         * this poller.
         */
        private final AtomicLong registrationIdCounter;

        /**
         * Starts the polling thread at once, so the poller is live from construction; the thread
         * idles on the condition until the first registration arrives.
         */
        public HVJobPoller(HVExecutors executors) {
                this.executors = executors;
                this.registrations = new ConcurrentHashMap<>();
                this.jobToRegistrations = new ConcurrentHashMap<>();
                this.isRunning = new AtomicBoolean(true);
                this.pollingLock = new ReentrantLock();
                this.newRegistrationCondition = pollingLock.newCondition();
                this.registrationIdCounter = new AtomicLong(0);

                // Single thread for polling - one PowerShell session for all jobs
                this.pollingExecutor = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "HVJobPoller-Thread");
                        t.setDaemon(true); // Don't prevent JVM shutdown
                        return t;
                });

                // Start the polling loop thread
                pollingExecutor.submit(this::pollingLoop);
                log.info("HVJobPoller initialized with dedicated polling thread");
        }

        /**
         * Represents a job registration with callback.
         */
        private static class JobRegistration {
                final String id;
                final Consumer<PollResult> callback;
                /**
                 * Timeout measured from registeredAt; once it is exceeded, handleTimeout marks
                 * every job still pending as failed.
                 */
                final long timeoutMillis;
                /**
                 * Wall-clock time of construction, the starting point for timeout checks and
                 * timing logs.
                 */
                final long registeredAt;
                /**
                 * Final results per job id; a job counts as pending until it appears in one of
                 * these two maps, which is what collectAllActiveJobIds, isRegistrationComplete and
                 * handleTimeout test.
                 */
                final ConcurrentHashMap<String, JsonObject> completedJobs;
                final ConcurrentHashMap<String, JsonObject> failedJobs;
                @Getter
                final HVOperationSpecs operationSpecs;
                /**
                 * Progress and description hold the values from the last status row processed for
                 * any of this registration's jobs, so with several jobs they show whichever job
                 * was updated last.
                 */
                @Getter
                @Setter
                private int progress = 0;
                @Getter
                @Setter
                private String description = "";

                /**
                 * The timeout value is copied from the specs here, so only the value present at
                 * registration counts.
                 */
                JobRegistration(String id, Consumer<PollResult> callback, HVOperationSpecs operationSpecs) {
                        this.id = id;
                        this.callback = callback;
                        this.timeoutMillis = operationSpecs.getTimeoutInMiliSecs();
                        this.registeredAt = System.currentTimeMillis();
                        this.operationSpecs = operationSpecs;
                        this.completedJobs = new ConcurrentHashMap<>();
                        this.failedJobs = new ConcurrentHashMap<>();
                }

                /**
                 * The job ids are read from the specs on every call rather than copied, and
                 * callers guard against a null list.
                 */
                List<String> getJobIds() {
                        return operationSpecs.getJobIds();
                }

                /**
                 * Gets the timeout for this registration. No buffer is applied here.
                 *
                 * @return The timeout in milliseconds from the operation specs
                 */
                long getAdjustedTimeout() {
                        return timeoutMillis;
                }

                @Override
                public String toString() {
                        String operation = operationSpecs != null ? operationSpecs.getOperation() : "unknown";
                        String displayName = operationSpecs != null ? operationSpecs.getDisplayName() : "unknown";
                        // Elapsed time is computed when the string is built, so each log line
                        // shows the registration's age at that moment.
                        long elapsed = System.currentTimeMillis() - registeredAt;
                        return String.format(
                                        "JobRegistration{id='%s', jobIds=%s, operation=%s, displayName=%s, description=%s, timeoutMillis=%d, elapsed=%dms}",
                                        id, getJobIds(), operation, displayName, description, timeoutMillis, elapsed);
                }

        }

        /**
         * Result passed to callbacks.
         */
        private static class PollResult {
                @Getter
                private final boolean success;
                /**
                 * Holds the completed and then the failed job objects; the order within each group
                 * follows hash map iteration and is not defined.
                 */
                private final JsonArray jobs;

                public PollResult(boolean success, JsonArray jobs) {
                        this.success = success;
                        this.jobs = jobs;
                }

                /**
                 * Gets the error message from the job results.
                 * Returns null if success is true.
                 * Extracts the error message from each job and concatenates if multiple jobs
                 * failed.
                 */
                public String getErrorMessage() {
                        if (success) {
                                return null;
                        }

                        StringBuilder allErrors = new StringBuilder();
                        if (jobs != null) {
                                // Joins the non-empty error text of each job with "; ", so
                                // completed jobs without an error add nothing; for example, errors
                                // A and B give "A; B".
                                for (JsonElement elem : jobs) {
                                        String msg = HVJsonHelper.getErrorMessage(elem);
                                        if (!HVCommon.isStringEmpty(msg)) {
                                                if (allErrors.length() > 0) {
                                                        allErrors.append("; ");
                                                }
                                                allErrors.append(msg);
                                        }
                                }
                        }
                        // Falls back to a generic message when no job yields any error text.
                        return allErrors.length() > 0 ? allErrors.toString() : "Job(s) failed or timed out";
                }

        }

        /**
         * Registers callback for job IDs with callback.
         * <p>
         * When all jobs complete, the callback is invoked with a {@link PollResult}
         * containing whether all jobs succeeded and their data.
         * <p>
         * The callback will be executed by the polling thread.
         *
         * @param operationSpecs Operation specs containing job IDs and chain of operations
         * @return registration ID for tracking or null if jobIds are null or empty
         */
        @Override
        public String registerCallback(@NonNull HVOperationSpecs operationSpecs) {
                // Specs without usable job ids are failed at once instead of being registered, so
                // the caller still sees a completion on the specs.
                if (!operationSpecs.hasValidJobIds()) {
                        log.error("registerCallback called with null or empty jobIds for operation: {}", operationSpecs.getOperation());
                        operationSpecs.complete(HVOperationSpecs.JobStatus.FAILED,
                                        "No job IDs returned by SCVMM for operation: " + operationSpecs.getOperation());
                        return null;
                }
                return registerCallbackInternal(operationSpecs);
        }

        /**
         * Internal method to register callback without validation.
         * Used after the inputs have been validated.
         *
         * @param operationSpecs Operation specs containing job IDs and chain of operations
         * @return registration ID for tracking
         */
        private String registerCallbackInternal(@NonNull HVOperationSpecs operationSpecs) {
                // For example, the third registration made on this poller gets the id Reg-3.
                String regId = "Reg-" + registrationIdCounter.incrementAndGet();

                // Create wrapped callback that handles operation specs decisions
                Consumer<PollResult> wrappedCallback = createWrappedCallback(operationSpecs);

                // Create registration
                JobRegistration registration = new JobRegistration(regId, wrappedCallback, operationSpecs);

                // The registration is stored before the reverse index is built. A poll that runs
                // in between still queries these jobs, but it finds no index entry and skips their
                // rows until the next cycle.
                registrations.put(regId, registration);
                updateReverseLookup(registration);

                log.info("Registered jobs {} with callback (regId={}, timeout={}ms)", registration.getJobIds(), regId,
                                registration.timeoutMillis);

                // Wake up the polling thread if it's waiting
                wakeUpPollingThread();

                // The id is only needed for cancelRegistration or getOperationSpecs; completion is
                // reported through the specs.
                return regId;
        }

        /**
         * Creates a wrapped callback that handles operation specs decisions.
         *
         * @param operationSpecs The operation specs to use for decisions
         * @return Wrapped callback function
         */
        private Consumer<PollResult> createWrappedCallback(@NonNull HVOperationSpecs operationSpecs) {

                // The callback runs on the polling thread, so chaining or completing the specs
                // happens there, and the next poll waits until the callback returns.
                return pollResult -> {
                        // On success continue the chain, on failure complete with failure status
                        if (pollResult.isSuccess()) {
                                handleSuccessfulPolling(operationSpecs);
                        } else {
                                handleFailedPolling(operationSpecs, pollResult);

                        }
                };
        }

        /**
         * The specs are marked succeeded only when there is no next operation; otherwise the next
         * specs are submitted and the current specs are not completed here.
         */
        private void handleSuccessfulPolling(@NonNull HVOperationSpecs operationSpecs) {
                log.info("Job polling succeeded: {}", operationSpecs.getOperation());

                // On success, check if there's a next operation
                if (operationSpecs.hasNextOperation()) {
                        HVOperationSpecs nextOp = operationSpecs.getNextOperation();
                        if (nextOp != null) {
                                log.info("Executing next operation in chain: {}",
                                                nextOp.getOperation());
                                executors.executeScriptAsync(nextOp);
                        } else {
                                // When hasNextOperation reports a next step but getNextOperation
                                // returns null, the chain fails instead of being marked succeeded.
                                String error = "Next operation in chain is null for jobIds: "
                                                + operationSpecs.getJobIds();
                                operationSpecs.complete(JobStatus.FAILED, error);
                        }
                } else {
                        log.info("No next operation. Marking as SUCCESS.");
                        operationSpecs.complete(HVOperationSpecs.JobStatus.SUCCEEDED);
                }
        }

        /**
         * Builds the failure text from the job errors and appends any error already stored on the
         * specs after a space, e.g. "Job timed out after 600000ms" followed by the specs error;
         * the target id is passed only when it is not empty.
         */
        private void handleFailedPolling(@NonNull HVOperationSpecs operationSpecs, @NonNull PollResult pollResult) {
                // Get error message from poll result
                String errorMsg = pollResult.getErrorMessage();
                String targetId = operationSpecs.getTargetId();
                // Include operation specs error if present
                String specsError = operationSpecs.getErrorMessage();
                if (specsError != null && !specsError.isEmpty()) {
                        errorMsg += " " + specsError;
                }
                log.error("Job polling failed: {}", errorMsg);
                if (!HVCommon.isStringEmpty(targetId)) {
                        operationSpecs.complete(JobStatus.FAILED, errorMsg, targetId);
                } else {
                        operationSpecs.complete(JobStatus.FAILED, errorMsg);
                }
        }

        /**
         * compute makes creating a job's set and adding to it a single atomic step, so a job id
         * shared by two specs ends up holding both registration ids.
         */
        private void updateReverseLookup(@NonNull JobRegistration registration) {
                for (String jobId : registration.getJobIds()) {
                        jobToRegistrations.compute(jobId, (k, v) -> {
                                Set<String> set = v != null ? v : ConcurrentHashMap.newKeySet();
                                set.add(registration.id);
                                return set;
                        });
                }
        }

        /**
         * Wakes up the polling thread if it's waiting for new registrations.
         */
        private void wakeUpPollingThread() {
                // Condition requires the lock to be held while signalling; signal wakes at most
                // one waiter, and the polling thread is the only one that waits.
                pollingLock.lock();
                try {
                        newRegistrationCondition.signal();
                } finally {
                        pollingLock.unlock();
                }
        }

        /**
         * Gets the operation specs for a registration.
         *
         * @param registrationId The registration ID
         * @return Operation specs or null if registration not found
         */
        @Override
        public HVOperationSpecs getOperationSpecs(String registrationId) {
                // Returns null once a registration has completed, timed out or been cancelled,
                // since all three remove it from the map.
                JobRegistration reg = registrations.get(registrationId);
                return reg != null ? reg.operationSpecs : null;
        }

        /**
         * Cancels a registration.
         * <p>
         * The callback will NOT be invoked. Use this to cleanup if the caller
         * is no longer interested in the result.
         *
         * @param registrationId The registration ID returned by
         *                       {@link #registerCallback}
         * @return true if registration was found and removed, false if not found
         */
        @Override
        public boolean cancelRegistration(String registrationId) {
                // Removing the entry keeps the polling thread from finishing it later;
                // cancellation does not complete the specs, and it cannot stop a callback already
                // running on the polling thread.
                JobRegistration removed = registrations.remove(registrationId);
                if (removed != null) {
                        removeFromReverseLookup(removed);
                        log.info("Cancelled registration: {}", registrationId);
                        return true;
                }
                return false;
        }

        /**
         * The main polling loop that continuously polls SCVMM for job status.
         * Calls executeScriptSync directly - no worker threads, no queue.
         * Polls ALL active jobs in a SINGLE PowerShell command.
         */
        private void pollingLoop() {
                log.info("Polling loop started");

                // Each cycle idles while nothing is registered; otherwise it polls the pending
                // jobs, records the results, finishes registrations and sleeps for the interval.
                // isRunning is checked only between cycles.
                while (isRunning.get()) {
                        try {
                                // Check if there are any registrations
                                if (registrations.isEmpty()) {
                                        waitForRegistrations();
                                        continue;
                                }

                                // Get all active jobs across all registrations
                                ArrayList<String> allActiveJobIds = collectAllActiveJobIds();

                                // When every registered job already has a result, the script is
                                // skipped but registrations are still finished; the registrations
                                // present then count as complete and are removed, so the loop does
                                // not spin.
                                if (allActiveJobIds.isEmpty()) {
                                        checkAndCompleteRegistrations();
                                        continue;
                                }

                                // Execute single poll for all active jobs
                                JsonElement statusResult = fetchJobStatus(allActiveJobIds);

                                // Handle null result (empty/invalid JSON from PowerShell connection)
                                if (statusResult == null) {
                                        log.warn("fetchJobStatus returned null (empty or no JSON from PowerShell), skipping this poll cycle");
                                        // The sleep keeps a failing connection from being polled
                                        // in a tight loop; timeouts are not checked on this path,
                                        // so expiry waits for a cycle that returns JSON.
                                        Thread.sleep(HVConstants.JOB_POLLER_INTERVAL_MS);
                                        continue;
                                }

                                log.debug("Result of polling = {}", statusResult);
                                processPollingResults(statusResult);                                

                                // Check for completed registrations
                                checkAndCompleteRegistrations();

                                // Wait before next poll
                                Thread.sleep(HVConstants.JOB_POLLER_INTERVAL_MS);

                        } catch (InterruptedException e) {
                                // Restores the interrupt flag and leaves the loop; shutdownNow in
                                // close interrupts the thread this way.
                                log.info("Polling loop interrupted");
                                Thread.currentThread().interrupt();
                                break;
                        } catch (Exception e) {
                                // Any other error is logged and the next cycle starts at once,
                                // without the interval sleep.
                                log.error("Error in polling loop", e);
                                // Continue running even if there's an error
                        }
                }

                log.info("Polling loop stopped");
        }

        /**
         * Emptiness is rechecked while holding the lock. Since registration signals under the same
         * lock after inserting, an insert made before this check is seen here, and one made after
         * it wakes the await. Any wakeup just returns to the loop, which rechecks isRunning and
         * emptiness.
         */
        private void waitForRegistrations() throws InterruptedException {
                pollingLock.lock();
                try {
                        if (registrations.isEmpty()) {
                                log.info("No active jobs to poll, waiting for new registrations...");
                                newRegistrationCondition.await();
                                log.info("New registration received, resuming polling");
                        }
                } finally {
                        pollingLock.unlock();
                }
        }

        /**
         * The HashSet dedupes job ids shared by several registrations, so each pending job is
         * queried once per cycle; a job already finished for one registration is still queried
         * while another registration lacks its result.
         */
        private ArrayList<String> collectAllActiveJobIds() {
                Set<String> uniqueJobIds = new HashSet<>();
                for (JobRegistration reg : registrations.values()) {
                        
                        if(reg.getJobIds() == null)
                                continue;

                        for (String jobId : reg.getJobIds()) {
                                if ((reg.completedJobs != null && reg.completedJobs.containsKey(jobId)) || (reg.failedJobs != null && reg.failedJobs.containsKey(jobId))) {
                                        continue; // Skip completed/failed jobs
                                }
                                uniqueJobIds.add(jobId);
                        }
                }
                return new ArrayList<>(uniqueJobIds);
        }

        private JsonElement fetchJobStatus(ArrayList<String> jobIds) {
                // All pending job ids go into one script run synchronously on this thread, so a
                // slow call delays progress and timeout checks for every registration.
                String pollScript = HVVmInfoScripts.getJobStatusScript(jobIds);
                return executors.executeScriptSync(pollScript);
        }

        private void processPollingResults(JsonElement statusResult) {
                // A response that is not a success is only logged and changes no job state, so the
                // jobs stay pending and are queried again until they report or time out.
                if (!HVJsonHelper.isSuccessResponse(statusResult)) {
                        handlePollingError(statusResult);
                        return;
                }

                JsonArray jobsArray = HVJsonHelper.getValidJsonArrayForKey(statusResult, "jobs");
                if (HVJsonHelper.isEmptyJson(jobsArray)) {
                        log.warn("Empty jobs array received from polling");
                        return;
                }

                // Update state for each job
                for (JsonElement jobElem : jobsArray) {
                        if (!jobElem.isJsonObject()) {
                                continue;
                        }

                        JsonObject jobObj = jobElem.getAsJsonObject();
                        String jobId = HVJsonHelper.getJsonValue(jobObj, "jobId");
                        String status = HVJsonHelper.getJsonValue(jobObj, "status");

                        if (HVCommon.isStringEmpty(jobId) || HVCommon.isStringEmpty(status)) {
                                log.warn("Missing jobId or status in response");
                                continue;
                        }

                        // Update state for all registrations waiting on this job
                        Set<String> regIds = jobToRegistrations.get(jobId);
                        // Rows for jobs that no registration waits on are ignored, e.g. a job
                        // whose only registration was cancelled after the script was built.
                        if (regIds == null || regIds.isEmpty()) {
                                log.debug("Received status for untracked job: {}", jobId);
                                continue;
                        }

                        // One row updates every registration waiting on the job, which is how a
                        // shared job advances several operations at once.
                        for (String regId : regIds) {
                                JobRegistration reg = registrations.get(regId);
                                if (reg != null) {
                                        updateJobState(reg, jobId, status, jobObj);
                                }
                        }
                }
        }

        /**
         * Progress and description are overwritten by every row, even for finished jobs; a final
         * status stores the row as the job's result, and a later row of the same kind replaces it.
         */
        private void updateJobState(JobRegistration reg, String jobId, String status, JsonObject jobData) {
                JobStatusType statusType = classifyJobStatus(status);

                // A missing progress value becomes 0.
                reg.setProgress(HVJsonHelper.getIntOrDefault(jobData, "progress", 0));
                reg.setDescription(HVJsonHelper.getJsonValue(jobData, "description"));

                switch (statusType) {
                        case COMPLETED:
                                reg.completedJobs.put(jobId, jobData);
                                // getTimeSpent measures from registration, not from the start of
                                // the job itself.
                                log.info("Job completed: {} ({}) {}", jobId, reg.id, getTimeSpent(reg));
                                break;

                        case FAILED:
                                reg.failedJobs.put(jobId, jobData);
                                log.error("Job failed: {} | {}", jobId, reg);
                                break;

                        // RUNNING also covers any status that classifyJobStatus does not
                        // recognise.
                        case RUNNING:
                                // Log timing info for running jobs
                                logJobTimingInfo(jobId, reg);
                                break;
                }
        }

        private void handlePollingError(JsonElement statusResult) {
                String errorMessage = HVJsonHelper.getJsonValue(statusResult, "message");
                log.error("Polling error: {}", errorMessage);
        }

        /**
         * Timeout is checked before completion. A registration whose last job finished in the same
         * cycle its timeout passed goes through handleTimeout, but that marks only pending jobs as
         * failed, so it still succeeds if all of its jobs completed.
         */
        private void checkAndCompleteRegistrations() {
                List<String> toRemove = new ArrayList<>();
                long currentTime = System.currentTimeMillis();

                for (JobRegistration reg : registrations.values()) {
                        long adjustedTimeout = reg.getAdjustedTimeout();

                        // Check for timeout
                        if (currentTime - reg.registeredAt > adjustedTimeout) {
                                handleTimeout(reg, adjustedTimeout);
                                toRemove.add(reg.id);
                                continue;
                        }
                        // Check if all jobs are completed/failed
                        if (isRegistrationComplete(reg)) {
                                invokeCallbackAndComplete(reg);
                                toRemove.add(reg.id);
                        }
                }

                // Remove completed/timed-out registrations
                for (String regId : toRemove) {
                        removeRegistration(regId);
                }
        }

        /**
         * Complete when every job id has a result of either kind; e.g. with jobs [A, B], A
         * completed and B failed counts as complete. A null list counts as complete, so such a
         * registration is finished at the next check.
         */
        private boolean isRegistrationComplete(JobRegistration reg) {

                if(reg.getJobIds() == null)
                {
                        return true;
                }
                for (String jobId : reg.getJobIds()) {
                        if (!(reg.completedJobs.containsKey(jobId)) && !(reg.failedJobs.containsKey(jobId))) {
                                return false;
                        }
                }
                return true;
        }

        /**
         * Adds a failed row for each pending job, e.g. with a 600000 ms timeout the error reads
         * "Job timed out after 600000ms", and then runs the callback, which therefore reports
         * failure. With a null job list it returns without any callback, and the registration is
         * only removed.
         */
        private void handleTimeout(JobRegistration reg, long adjustedTimeout) {
                log.error("Error registration timed out: {}", reg);

                if(reg.getJobIds() == null)
                {
                        return;
                }

                // Add timeout errors for incomplete jobs
                for (String jobId : reg.getJobIds()) {
                        if (!(reg.completedJobs.containsKey(jobId)) && !(reg.failedJobs.containsKey(jobId))) {
                                JsonObject timeoutJob = new JsonObject();
                                timeoutJob.addProperty("jobId", jobId);
                                timeoutJob.addProperty("status", "timeout");
                                timeoutJob.addProperty("error", "Job timed out after " + adjustedTimeout + "ms");
                                reg.failedJobs.put(jobId, timeoutJob);
                        }
                }

                invokeCallbackAndComplete(reg);
        }

        private void invokeCallbackAndComplete(JobRegistration reg) {

                // With a null job list the expected count is 0, so the result is a success exactly
                // when no job result was recorded.
                int expectedJobCount = reg.getJobIds() != null ? reg.getJobIds().size() : 0;

                // Succeeds only when no job failed and every job completed
                boolean success = reg.failedJobs.isEmpty() && reg.completedJobs.size() == expectedJobCount;

                // Completed rows come before failed rows in the array handed to the callback.
                JsonArray allJobs = new JsonArray();
                for (JsonObject job : reg.completedJobs.values()) {
                        allJobs.add(job);
                }
                for (JsonObject job : reg.failedJobs.values()) {
                        allJobs.add(job);
                }

                PollResult result = new PollResult(success, allJobs);
                try {
                        log.info("Invoking callback for registration: {} (success={}, completed={}, failed={})",
                                        reg.id, success, reg.completedJobs.size(), reg.failedJobs.size());
                        if (reg.callback != null) {
                                reg.callback.accept(result);
                        } else {
                                log.error("Callback is null for registration: {}", reg.id);
                        }
                } catch (Exception e) {
                        log.error("Exception in callback for registration: {}", reg.id, e);
                }
        }

        private void removeRegistration(String regId) {
                JobRegistration reg = registrations.remove(regId);
                if (reg != null) {
                        removeFromReverseLookup(reg);
                        log.debug("Removed registration: {}", regId);
                }
        }

        private void removeFromReverseLookup(JobRegistration reg) {

                if(reg.getJobIds() == null)
                {
                        return;
                }

                for (String jobId : reg.getJobIds()) {
                        // Returning null from computeIfPresent deletes the job's entry once no
                        // registration waits on it, so the index does not grow with finished jobs.
                        jobToRegistrations.computeIfPresent(jobId, (k, regIds) -> {
                                regIds.remove(reg.id);
                                return regIds.isEmpty() ? null : regIds;
                        });
                }
        }

        /**
         * Classification of a polled job status.
         */
        private enum JobStatusType {
                COMPLETED,
                FAILED,
                RUNNING
        }

        /**
         * Success is matched by prefix and failure by exact case-insensitive text. Anything else
         * counts as running and is left to the timeout: "CompletedWithWarnings" is completed,
         * "Failed" is failed and "Failing" is running. Callers never pass an empty status.
         */
        private JobStatusType classifyJobStatus(String status) {
                String normalized = status.toLowerCase();
                if (normalized.startsWith("completed") || normalized.startsWith("succeed")) {
                        return JobStatusType.COMPLETED;
                }
                if ("failed".equalsIgnoreCase(status) || "stopped".equalsIgnoreCase(status)) {
                        return JobStatusType.FAILED;
                }
                return JobStatusType.RUNNING;
        }

        /**
         * Clears the flag before signalling, so a woken polling thread exits at its next loop
         * check. It then waits up to the shutdown timeout for the current cycle, including a
         * running script or sleep, before interrupting it. Registrations still pending are neither
         * completed nor called back.
         */
        @Override
        public void close() {
                log.info("Shutting down HVJobPoller...");
                isRunning.set(false);

                // Wake up polling thread to allow it to exit
                pollingLock.lock();
                try {
                        newRegistrationCondition.signalAll();
                } finally {
                        pollingLock.unlock();
                }

                // Shutdown the polling executor
                pollingExecutor.shutdown();
                try {
                        if (!pollingExecutor.awaitTermination(HVConstants.JOB_POLLER_SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                                log.warn("Polling executor did not terminate gracefully");
                                pollingExecutor.shutdownNow();
                        }
                } catch (InterruptedException e) {
                        pollingExecutor.shutdownNow();
                        Thread.currentThread().interrupt();
                }

                log.info("HVJobPoller shut down");
        }

        /**
         * For example, 125300 ms gives "Completed in 2 mins 5 secs"; minutes are not capped at 60.
         */
        private String getTimeSpent(JobRegistration reg) {
                long elapsed = System.currentTimeMillis() - reg.registeredAt;
                long mins = elapsed / MILLIS_PER_MINUTE;
                long secs = (elapsed / MILLIS_PER_SECOND) % SECONDS_PER_MINUTE;
                return String.format("Completed in %d mins %d secs", mins, secs);
        }

        private static void logJobTimingInfo(String jobId, JobRegistration reg) {
                long now = System.currentTimeMillis();
                long timeSpent = now - reg.registeredAt;
                // The remaining time turns negative once the timeout has passed but before the
                // check at the end of the cycle; formatDuration then drops the sign.
                long timeoutRemaining = reg.timeoutMillis - timeSpent;
                String spentStr = formatDuration(timeSpent);
                String remainStr = formatDuration(timeoutRemaining);

                String resource = reg.getOperationSpecs().getDisplayName();
                log.info("VM: {}, Job: {}, JobId: {} ({}), Time[{}/{}], Progress:{}%",
                                resource, reg.getDescription(), jobId, reg.id, spentStr, remainStr, reg.getProgress());
        }

        /**
         * For example, 3725000 ms gives "1:02:05" and 125000 ms gives "02:05"; sub-second parts
         * are truncated, and a negative duration loses its sign.
         */
        private static String formatDuration(long millis) {
                long seconds = millis / MILLIS_PER_SECOND;
                long absSeconds = Math.abs(seconds);
                long s = absSeconds % SECONDS_PER_MINUTE;
                long m = (absSeconds / SECONDS_PER_MINUTE) % SECONDS_PER_MINUTE;
                long h = absSeconds / (SECONDS_PER_MINUTE * SECONDS_PER_MINUTE);
                if (h > 0) {
                        return String.format("%d:%02d:%02d", h, m, s);
                }
                return String.format("%02d:%02d", m, s);
        }

}
