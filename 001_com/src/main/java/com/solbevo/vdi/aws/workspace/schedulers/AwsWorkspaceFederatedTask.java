/*
 * Runs a looping task that reads each managed AWS pool's power schedules and, when a resume or
 * suspend time has just passed, queues a job on a private single-thread executor that starts or
 * stops the pool's workspaces through the AWS SDK handler. Schedule strings are parsed into
 * entities, then compared with the current time in each schedule's own zone. Jobs retry failed
 * workspaces, then update each VmInformation's suspended and powered-on flags and the pool's
 * scheduled-for-suspend flag. The executor exists only between looperStartup and looperTeardown,
 * so looperContents must run in between. The static isPoolScheduledForSuspend reuses the same
 * parsing and time checks for callers outside the loop.
 */
package com.solbevo.vdi.aws.workspace.schedulers;

import com.solbevo.vdi.aws.sdk.exception.AwsSdkException;
import com.solbevo.vdi.aws.sdk.handler.AwsSdkHandler;
import com.solbevo.vdi.aws.sdk.handler.WorkspacesClientSettings;
import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.workspaces.model.WorkspaceState;

/**
 * Loop task whose pool jobs all share one executor thread, so jobs for different pools run one
 * after another and a long suspend wait delays later jobs.
 */
public class AwsWorkspaceFederatedTask extends SimpleLooperFederatedTask {
    private static final Logger LOGGER = com.solbevo.vdi.logger.Logger.getLogger(AwsWorkspaceFederatedTask.class);
    private static final TimeUnit TIME_UNIT = TimeUnit.MINUTES;
    /**
     * Default for the aws-polling-frequency setting; it sets both the wait between loop passes and
     * the width of the window in which a schedule time counts as reached.
     */
    private static final int POLLING_TIME_IN_MINUTES = 30;
    private static final int AWS_QUERY_TIMEOUT_IN_SEC = 900; // 15 minutes
    private static final String HYPHEN = "-";
    private static final String COMMA = ",";

    /**
     * Created in looperStartup and shut down in looperTeardown; scheduleWorkspace needs it
     * non-null.
     */
    private ScheduledExecutorService scheduledExecutor = null;

    /**
     * Creates a fresh task and hands it to the inherited registration, which drives the startup,
     * contents and teardown hooks below.
     */
    public static void registerAndStart() {
        registerAndStart(new AwsWorkspaceFederatedTask());
    }

    /**
     * Returns null when the pool has no driver, and callers then skip the whole resume or suspend
     * job. Otherwise it blocks until the driver is ready, then builds the handler from the
     * driver's region and provider credentials. It is protected so it can be replaced, for example
     * in tests.
     */
    protected AwsSdkHandler getAwsSdkHandler(PoolInformation pool) {
        Driver driver = pool.getDriver();
        if (driver == null) {
            return null;
        }
        // Region and credentials are read only after this wait.
        driver.waitTillReady();
        return AwsSdkHandler.getAwsSdkHandler(new WorkspacesClientSettings(driver.getRegion(), driver.getProviderId(), driver.getProviderKey()));
    }

    /**
     * Waits for the pool manager and the desktop tracker before creating the executor, so no job
     * can be queued before pool data exists. The NDC push and pop tag the log lines of this step
     * with the same context the loop uses.
     */
    @Override
    protected void looperStartup() {
        NDC.push("AWSCore");
        PoolManager.GetPoolManager().waitTillReady();
        DesktopTracker.getInstance().waitTillReady();
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        NDC.pop();
    }

    /**
     * One pass selects pools that are AWS-core provisioned, in manual running mode, with a
     * non-null power schedule map and at least one VM ID. It queues any due job for each, then
     * sleeps. Jobs run on the executor thread, so the pass does not wait for them.
     */
    @Override
    protected void looperContents() {
        try {
            // Converts minutes to milliseconds for looperWait; the default 30 gives 1,800,000 ms,
            // and a configured 5 is raised to 10, giving 600,000 ms.
            int pollingFreq = getPollingFrequency() * 60 * 1000;
            NDC.push("AWSCore");
            // Only process managed aws cores.
            List<PoolInformation> awsPools = DesktopTracker.getInstance().getAllPools().stream()
                    .filter(p -> p.getPoolType().isAwsCoreProvisioned()).filter(PoolInformation::isAwsManualRunningMode)
                    .filter(p -> p.getPowerSchedules() != null).filter(p -> !(p.getVmMoids().isEmpty())).toList();
            // Pools are handled in tracker order, and their jobs are queued in that order.
            for (PoolInformation awsPool : awsPools) {
                List<AwsWorkspaceScheduleEntity> awsSchedules = AwsWorkspaceFederatedTask
                        .convertToAwsWorkspaceScheduleEntityList(awsPool
                                .getPowerSchedules().values());

                scheduleWorkspace(awsSchedules, awsPool);
            }
            // Waiting the same number of minutes used as the schedule window means a passed
            // schedule time falls inside the window on roughly one pass.
            looperWait(pollingFreq);
        } finally {
            NDC.pop();
        }
    }

    /**
     * Reads aws-polling-frequency (default 30) and clamps it to at least 10 minutes; configured 3
     * gives 10, configured 45 gives 45.
     */
    private int getPollingFrequency() {
        return Math.max(10, CommonConfigCache.getInstance().getIntNVP("aws-polling-frequency",
                AwsWorkspaceFederatedTask.POLLING_TIME_IN_MINUTES));
    }

    /**
     * shutdownNow interrupts a job that is running; the sleeps in this class catch the interrupt,
     * log it and go on with their remaining steps. Exceptions from shutdown are swallowed.
     */
    @Override
    protected void looperTeardown() {
        try {
            scheduledExecutor.shutdownNow();
        } catch (Exception e) {
        }
    }

    /**
     * For each schedule whose day list contains today's weekday in that schedule's zone, queues at
     * most one job. Resume is tested first, so when both times fall within the window only resume
     * runs. The job's log line uses the day captured when it was queued.
     */
    private void scheduleWorkspace(List<AwsWorkspaceScheduleEntity> schedules, PoolInformation poolInfo) {

        for (AwsWorkspaceScheduleEntity schedule : schedules) {
            String today = AwsWorkspaceFederatedTask.getCurrentDay(schedule.getTimezone());
            // Matches the full lowercase weekday name from getCurrentDay, such as "monday".
            if (schedule.getDaysOfTheWeek().contains(today)) {
                // Example with a 30-minute frequency: resume at 08:00, and the check at 08:12
                // gives -12 minutes, which is reached. At 08:45 it gives -45, which is outside the
                // window, so nothing is queued.
                if (isScheduleTimeReached(schedule.getResumeTime(), schedule.getTimezone())) {

                    // A negative delay is treated by ScheduledExecutorService as zero, so the job
                    // runs as soon as the single thread is free.
                    scheduledExecutor.schedule(() -> {
                        LOGGER.info("Resuming workspaces in pool {} on {} at {}, timezone {}",
                                poolInfo.getName(), today, schedule.getResumeTime(), schedule.getTimezone());

                        scheduleResumePool(poolInfo);
                    }, -1, AwsWorkspaceFederatedTask.TIME_UNIT);
                } else if (isScheduleTimeReached(schedule.getSuspendTime(),
                        schedule.getTimezone())) {

                    scheduledExecutor.schedule(() -> {
                        LOGGER.info("Suspending workspaces in pool {} on {} at {}, timezone {}",
                                poolInfo.getName(), today, schedule.getSuspendTime(), schedule.getTimezone());

                        scheduleSuspendPool(poolInfo);
                    }, -1, AwsWorkspaceFederatedTask.TIME_UNIT);
                }
            }
        }
    }

    /**
     * Resumes the pool's selected workspaces, skips any already AVAILABLE, retries failures, then
     * checks a minute later and restarts those that fell back. The pool's scheduled-for-suspend
     * flag is cleared at the end, or early when nothing is selected, but not when the handler is
     * missing.
     */
    private void scheduleResumePool(PoolInformation poolInfo) {
        AwsSdkHandler awsSdkHandler = getAwsSdkHandler(poolInfo);
        if (awsSdkHandler == null) {
            log.warn("Failed to get AWS SDK handler for pool {}", poolInfo.getName());
            return;
        }

        // Selection applies readiness, workspace ID, assignment, power policy and headroom rules;
        // see getVMsScheduledForResume.
        List<VmInformation> vms = getVMsScheduledForResume(poolInfo);
        if (vms.isEmpty()) {
            log.debug("Skipping resume operation for pool {}. All vms filtered out", poolInfo.getName());
            poolInfo.setScheduledForSuspend(false);
            return;
        }

        // Works on a copy so that removing already available workspaces does not change the list
        // used for logging counts.
        List<VmInformation> stoppedVms = new ArrayList<>(vms);
        try {
            // When every queried workspace is AVAILABLE, getVMsInState returns vms itself, and
            // removeAll then empties stoppedVms. If the query throws, every selected VM goes on to
            // be started.
            List<VmInformation> availableVms = getVMsInState(awsSdkHandler, vms, WorkspaceState.AVAILABLE);
            if (!availableVms.isEmpty()) {
                // Remove already available workspaces
                for (VmInformation availableVm : availableVms) {
                    availableVm.setVmSuspended(false);
                    availableVm.setPoweredOn(true);
                    LOGGER.debug("Workspace {} already available. workspaceId: {}", availableVm.getName(),
                            availableVm.getMoid());
                }
                LOGGER.debug("{}/{} workspaces are already AVAILABLE.", availableVms.size(), vms.size());
                // remove available vms from stopped vms
                stoppedVms.removeAll(availableVms);
            }
        } catch (AwsSdkException e) {
            LOGGER.debug("Failed to query already AVAILABLE Workspaces", e);
            // continue to resume workspaces
        }

        // Returns the VMs still not AVAILABLE after up to three start attempts; they are only
        // logged here and still go to verification.
        List<VmInformation> failedVms = resumeWorkspacesWithRetry(awsSdkHandler, stoppedVms);
        if (!failedVms.isEmpty()) {
            LOGGER.fatal("Failed to resume {}/{} workspace(s).", failedVms.size(), stoppedVms.size());
        }

        // Verification covers every VM that was started, including those that just failed, after a
        // one-minute pause.
        failedVms = verifyAvailableWorkspace(awsSdkHandler, stoppedVms);
        if (!failedVms.isEmpty()) {
            LOGGER.error("Failed to verify if workspaces are available for {}/{} workspace(s).", failedVms.size(),
                    stoppedVms.size());
        }
        poolInfo.setScheduledForSuspend(false);
    }

    /**
     * Calls resumeWorkspaces up to three times, each time only with the VMs that failed the
     * previous attempt. Example: 10 VMs, 3 fail on try 1, 1 fails on try 2, none on try 3, so an
     * empty list is returned. An empty input returns immediately after one call.
     */
    private List<VmInformation> resumeWorkspacesWithRetry(AwsSdkHandler awsSdkHandler, List<VmInformation> vms) {
        int maxTries = 3;

        List<VmInformation> failedVms = new ArrayList<>();
        List<VmInformation> vmsToStart = vms;

        for (int tryCount = 1; tryCount <= maxTries; tryCount++) {
            failedVms = resumeWorkspaces(awsSdkHandler, vmsToStart);
            if (failedVms.isEmpty()) {
                break;
            }
            LOGGER.debug("Failed to start {} workspace(s) in try {}/{}.", failedVms.size(), tryCount, maxTries);
            vmsToStart = failedVms;
        }

        if (failedVms.isEmpty()) {
            LOGGER.debug("Successfully started all {} workspace(s).", vms.size());
        }
        return failedVms;
    }

    /**
     * Sends one start request for all given workspace IDs, then waits up to 900 seconds for
     * AVAILABLE. VMs whose ID comes back as failed are returned, and all others are marked not
     * suspended and powered on. An empty input is returned as is, with no SDK call.
     */
    private List<VmInformation> resumeWorkspaces(AwsSdkHandler awsSdkHandler, List<VmInformation> vms) {
        if (vms.isEmpty()) {
            LOGGER.debug("No workspaces to resume");
            return vms;
        }

        List<String> workspaceIds = vms.stream().map(VmInformation::getMoid).toList();
        LOGGER.debug("Attempting to resume {} workspaces: {}", workspaceIds.size(), workspaceIds);
        awsSdkHandler.startWorkspaces(workspaceIds);

        // The helper returns the IDs that did not reach the state within the timeout; matching
        // below is by ID, so VMs sharing one ID share the result.
        List<String> failedWs = awsSdkHandler.getAwsSdkHelper().waitForAvailableState(workspaceIds,
                AWS_QUERY_TIMEOUT_IN_SEC);
        // find vms that failed to resume
        List<VmInformation> failedVms = new ArrayList<>();
        for (VmInformation vmInfo : vms) {
            if (failedWs.contains(vmInfo.getMoid())) {
                LOGGER.debug("Failed to resume workspace {}. workspaceId: {}", vmInfo.getName(), vmInfo.getMoid());
                failedVms.add(vmInfo);
            } else {
                vmInfo.setVmSuspended(false);
                vmInfo.setPoweredOn(true);
                LOGGER.debug("Workspace {} resumed. workspaceId: {}", vmInfo.getName(), vmInfo.getMoid());
            }
        }
        return failedVms;
    }

    /**
     * Checks a minute after starting whether workspaces are still AVAILABLE, and restarts those
     * that are not through the same three-try retry.
     */
    private List<VmInformation> verifyAvailableWorkspace(AwsSdkHandler awsSdkHandler, List<VmInformation> vms) {
        if (vms.isEmpty()) {
            return vms;
        }

        // Sleep for a minute before checking availability of workspaces
        try {
            LOGGER.trace("Waiting 60 seconds before verifying available workspace state.");
            // Pauses the calling executor thread, so the executor's next queued job waits as well.
            Thread.sleep(60 * 1000);
        } catch (InterruptedException e) {
            LOGGER.debug("Interrupted while waiting to verify available workspaces.");
        }

        List<VmInformation> vmsToRetry;
        try {
            // Catches any exception, not only AwsSdkException, so an unexpected query failure
            // still reaches the return below.
            vmsToRetry = getVMsNotInState(awsSdkHandler, vms, WorkspaceState.AVAILABLE);
        } catch (Exception e) {
            LOGGER.debug("Failed to get machines in available state.", e);
            LOGGER.error("Failed to get machines in available state.", e.getMessage());
            // If the query fails, every input VM is reported as unverified. After a successful
            // query, workspaces not yet available are started again and those that still fail
            // are returned.
            return vms;
        }
        // An empty result means every workspace was AVAILABLE, so nothing is left unverified.
        if (vmsToRetry.isEmpty()) {
            LOGGER.trace("All workspaces were found in an available state.");
            return Collections.emptyList();
        }

        LOGGER.debug("{}/{} workspace(s) failed to maintain AVAILABLE state after starting workspaces. Retrying start workspaces.",
                vmsToRetry.size(), vms.size());

        // Whatever still fails after these three further tries is what the caller reports.
        return resumeWorkspacesWithRetry(awsSdkHandler, vmsToRetry);
    }

    /**
     * Same three-try pattern as resumeWorkspacesWithRetry, applied to stopping: each try only
     * repeats the previous failures, and the last failures are returned.
     */
    private List<VmInformation> suspendWorkspacesWithRetry(AwsSdkHandler awsSdkHandler, List<VmInformation> vms) {
        int maxTries = 3;

        List<VmInformation> failedVms = new ArrayList<>();
        List<VmInformation> vmsToStop = vms;
        for (int tryCount = 1; tryCount <= maxTries; tryCount++) {
            failedVms = suspendWorkspaces(awsSdkHandler, vmsToStop);
            if (failedVms.isEmpty()) {
                break;
            }
            LOGGER.debug("Failed to stop {} workspace(s) in try {}/{}.", failedVms.size(), tryCount, maxTries);
            vmsToStop = failedVms;
        }
        if (failedVms.isEmpty()) {
            LOGGER.debug("Successfully stopped all {} workspace(s).", vms.size());
        }
        return failedVms;
    }

    /**
     * Sends one stop request for all IDs and waits up to 900 seconds for STOPPED. Successes are
     * marked suspended and powered off, and failures are returned. An empty input makes no SDK
     * call.
     */
    private List<VmInformation> suspendWorkspaces(AwsSdkHandler awsSdkHandler, List<VmInformation> vms) {
        if (vms.isEmpty()) {
            LOGGER.debug("No workspaces to suspend");
            return vms;
        }

        List<String> workspaceIds = vms.stream().map(VmInformation::getMoid).toList();
        LOGGER.debug("Attempting to suspend {} workspaces: {}", workspaceIds.size(), workspaceIds);
        awsSdkHandler.stopWorkspaces(workspaceIds);

        List<String> failed = awsSdkHandler.getAwsSdkHelper().waitForStoppedState(workspaceIds,
                AWS_QUERY_TIMEOUT_IN_SEC);

        List<VmInformation> failedVms = new ArrayList<>();
        for (VmInformation vmInfo : vms) {
            if (failed.contains(vmInfo.getMoid())) {
                LOGGER.debug("Failed to suspend workspace {}. workspaceId: {}", vmInfo.getName(), vmInfo.getMoid());
                failedVms.add(vmInfo);
            } else {
                vmInfo.setVmSuspended(true);
                vmInfo.setPoweredOn(false);
                LOGGER.debug("Workspace {} suspended. workspaceId: {}", vmInfo.getName(), vmInfo.getMoid());
            }
        }
        return failedVms;
    }

    /**
     * Suspends in two groups. VMs without an active session are stopped first, skipping any
     * already STOPPED. VMs with a session are then optionally warned, given the rest of the
     * forced-logoff timeout, logged off and stopped. The pool flag is set before any filtering, so
     * it is true even when nothing is suspended, but not when the handler is missing.
     */
    private void scheduleSuspendPool(PoolInformation poolInfo) {
        AwsSdkHandler awsSdkHandler = getAwsSdkHandler(poolInfo);
        if (awsSdkHandler == null) {
            log.warn("Failed to get AWS SDK handler for pool {}", poolInfo.getName());
            return;
        }

        poolInfo.setScheduledForSuspend(true);

        List<VmInformation> vms = getVMsScheduledForSuspend(poolInfo);
        if (vms.isEmpty()) {
            log.debug("Skipping suspend for pool {}. All vms filtered out", poolInfo.getName());
            return;
        }

        // The value "2" turns off both the user warning and the session logoff; a null, blank or
        // any other value leaves them on.
        String value = poolInfo.getNVPValue("aws-power-policy");
        boolean logoffEnabled = StringUtils.isAllBlank(value) || !"2".equals(value);

        List<VmInformation> sessionedVms = new ArrayList<>();
        List<VmInformation> nonSessionedVms = new ArrayList<>();
        PoolManager poolManager = PoolManager.GetPoolManager();
        boolean showForceLogoffMessage = poolManager.showForcedLogoffMessage();
        // A VM counts as sessioned only if it reports sessions and has a non-empty active session
        // ID; a VM with sessions but no active ID is stopped with the non-sessioned group.
        for (VmInformation vmInfo : vms) {
            if (!vmInfo.isEmptyOrNoSessions()) {
                String sessionId = vmInfo.getActiveSessionId();
                if (!StringUtils.isEmpty(sessionId)) {
                    if (showForceLogoffMessage && logoffEnabled) {
                        vmInfo.sendMessageBox(sessionId, poolManager.getForcedLogoffMessage(), 25000);
                        LOGGER.debug(
                                "Workspace {} has active session. User was notified to logoff with a grace period. workspaceId: {}",
                                vmInfo.getName(), vmInfo.getMoid());
                    }
                    sessionedVms.add(vmInfo);
                    continue;
                }
            }
            nonSessionedVms.add(vmInfo);
        }

        // Taken after the warnings are sent, so the logoff grace period is measured from here and
        // includes the time spent stopping the other group.
        long startTimeInMs = System.currentTimeMillis();

        // Query if any of the workspaces are already in stopped state
        List<VmInformation> startedVms = new ArrayList<>(nonSessionedVms);

        // If the STOPPED query throws, every non-sessioned VM is sent a stop request.
        try {
            List<VmInformation> stoppedVms = getVMsInState(awsSdkHandler, nonSessionedVms, WorkspaceState.STOPPED);
            if (!stoppedVms.isEmpty()) {
                // Remove already stopped workspaces
                for (VmInformation stoppedVm : stoppedVms) {
                    stoppedVm.setVmSuspended(true);
                    stoppedVm.setPoweredOn(false);
                    LOGGER.debug("Workspace {} already suspended. workspaceId: {}", stoppedVm.getName(),
                            stoppedVm.getMoid());
                }
                LOGGER.debug("{}/{} workspaces are already in STOPPED state.", stoppedVms.size(),
                        nonSessionedVms.size());
                // remove stopped vms from started vms
                startedVms.removeAll(stoppedVms);
            }
        } catch (AwsSdkException e) {
            LOGGER.debug("Failed to process already SUSPENDED Workspaces", e);
            // Continue retrying suspend workspaces
        }

        // Without this check, an empty list would still run the retry helper, which logs and
        // returns at once.
        if (!startedVms.isEmpty()) {
            List<VmInformation> failedVms = suspendWorkspacesWithRetry(awsSdkHandler, startedVms);
            if (!failedVms.isEmpty()) {
                LOGGER.fatal("Failed to suspend {}/{} workspace(s).", failedVms.size(), startedVms.size());
            }
        }

        if (sessionedVms.isEmpty()) {
            return;
        }
        // The grace wait happens only when the warning was actually sent, that is, when the
        // warning setting is on and logoff is enabled.
        if (showForceLogoffMessage && logoffEnabled) {
            // Timeout is in minutes. Example: 5 minutes is 300,000 ms, and if stopping the other
            // group took 120,000 ms the thread sleeps 180,000 ms. If that group took longer than
            // the timeout, there is no sleep.
            long timeLeftInMs = poolManager.getForcedLogoffTimeout() * 60L * 1000L
                    - (System.currentTimeMillis() - startTimeInMs);
            if (timeLeftInMs > 0) {
                try {
                    Thread.sleep(timeLeftInMs);
                } catch (InterruptedException e) {
                    LOGGER.debug("Wait for graceful timeout got interrupted: ", e);
                }
            }
        }

        // With logoff disabled, sessioned VMs are stopped below without a logoff or a warning.
        if (logoffEnabled) {
            for (VmInformation vmInfo : sessionedVms) {
                vmInfo.logoutSession();
            }
        }
        List<VmInformation> failedVms = suspendWorkspacesWithRetry(awsSdkHandler, sessionedVms);
        if (!failedVms.isEmpty()) {
            LOGGER.fatal("Failed to suspend {}/{} sessioned workspace(s).", failedVms.size(), sessionedVms.size());
        }
    }

    /**
     * Chooses VMs to resume. Not-ready VMs and VMs with a blank workspace ID are skipped. Running
     * VMs are skipped, and running spares count toward headroom. Suspended assigned VMs follow the
     * power policy, and suspended spares fill any headroom left. Example: headroom 3, one spare
     * already running and four suspended spares, so two spares are added, in the pool's VM order.
     */
    private List<VmInformation> getVMsScheduledForResume(PoolInformation poolInfo) {
        List<VmInformation> vms = new ArrayList<>();
        List<VmInformation> spareVms = new ArrayList<>();
        int vmSpareCount = 0;

        // A positive maximum idle session time is what makes assigned VMs in dedicated pools skip
        // resume under policies "1" and "2".
        boolean hasIdleTimer = poolInfo.getMaxIdleSessionTimeMins() > 0;
        String powerPolicy = poolInfo.getNVPValue("aws-power-policy");
        // A missing policy is treated as "0", which resumes every suspended assigned VM.
        powerPolicy = powerPolicy == null ? "0" : powerPolicy;

        int vmsInIdleTimerFlow = 0;

        for (VmInformation vmInfo : poolInfo.getVms()) {
            if (!(vmInfo.isReady())) {
                LOGGER.debug("Machine {} is not ready. Skipping scheduled resume operation.", vmInfo.getName());
                continue;
            }
            if (StringUtils.isBlank(vmInfo.getMoid())) {
                LOGGER.debug("Machine {} does not have a valid workspace ID. Skipping scheduled resume operation.",
                        vmInfo.getName());
                continue;
            }

            // Being powered on outside the schedule, for spare or assigned VMs alike, excludes the
            // VM here; only spares add to vmSpareCount.
            if (!vmInfo.isVmSuspended()) {
                // cumulate already running spares against headroom count
                if (!vmInfo.isAssigned()) {
                    vmSpareCount++;
                    LOGGER.warn(
                            "Spare machine {} was powered on out of power schedule. Skipping " +
                                    "scheduled resume operation.",
                            vmInfo.getName());
                } else {
                    LOGGER.warn(
                            "Assigned machine {} was powered on out of power schedule. Skipping " +
                                    "scheduled resume operation.",
                            vmInfo.getName());
                }
                continue;
            }

            // Unassigned machines are scheduled for resume operation.
            // Based on headroom count, only a few will be considered for resumption.
            if (!vmInfo.isAssigned()) {
                // Spares are held back until all VMs are seen, so running spares counted later in
                // the loop still reduce the headroom left.
                spareVms.add(vmInfo);
                continue;
            }

            // Under "1" or "2", only dedicated AWS-core pools with an idle timer hold back
            // assigned VMs; every other pool type resumes them as under "0".
            switch (powerPolicy) {
                case "1":
                case "2":
                    if (poolInfo.getPoolType().isDedicatedAwsCoreProvisioned()) {
                        if (hasIdleTimer) {
                            // Assigned vms with an idle timer are skipped here and only counted.
                            vmsInIdleTimerFlow++;
                        } else {
                            vms.add(vmInfo);
                        }
                    } else {
                        vms.add(vmInfo);
                    }
                    break;
                case "0":
                default:
                    vms.add(vmInfo);
                    break;
            }
        }

        // Stops at the first spare that would exceed headroom; a headroom of 0, or running spares
        // already at or above it, adds none.
        for (VmInformation vmInfo : spareVms) {
            if (vmSpareCount < poolInfo.getVmHeadroomCount()) {
                vmSpareCount++;
                vms.add(vmInfo);
                LOGGER.debug("Spare machine {} scheduled for resume operation", vmInfo.getName());
            } else {
                LOGGER.debug("Reached headroom count of {} machines to resume.", poolInfo.getVmHeadroomCount());
                break;
            }
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Machines {} scheduled for resume operation, skipped assigned vms {}", vms.stream().map(MachineInformation::getName).collect(Collectors.joining(", ")), vmsInIdleTimerFlow);
        }

        return vms;
    }

    /**
     * Selects every ready VM that has a non-blank workspace ID and is not already flagged
     * suspended, assigned or not; unlike resume, no headroom or policy limit applies.
     */
    private List<VmInformation> getVMsScheduledForSuspend(PoolInformation poolInfo) {
        List<VmInformation> vms = new ArrayList<>();

        for (VmInformation vmInfo : poolInfo.getVms()) {
            if (!(vmInfo.isReady())) {
                LOGGER.debug("Machine {} is not ready. Skipping scheduled suspend operation.", vmInfo.getName());
                continue;
            }
            if (StringUtils.isBlank(vmInfo.getMoid())) {
                LOGGER.debug("Machine {} does not have a valid workspace ID. Skipping scheduled suspend operation.",
                        vmInfo.getName());
                continue;
            }

            // Relies on the local suspended flag; a workspace already stopped in AWS but not
            // flagged is caught later by the STOPPED query.
            if (vmInfo.isVmSuspended()) {
                LOGGER.trace("Machine {} is already suspended. Skipping scheduled suspend operation.", vmInfo.getName());
                continue;
            }

            vms.add(vmInfo);
            LOGGER.debug("Machine {} scheduled for suspend operation", vmInfo.getName());
        }

        return vms;
    }

    /**
     * Queries the workspaces that are in the given state and returns the matching VMs in input
     * order. It throws AwsSdkException when the query fails, and both pool jobs catch it.
     */
    List<VmInformation> getVMsInState(AwsSdkHandler awsSdkHandler, List<VmInformation> vms,
            WorkspaceState desiredState) throws AwsSdkException {
        List<String> workspaceIds = vms.stream().map(VmInformation::getMoid).toList();
        Set<String> wsInState = awsSdkHandler.getAwsSdkHelper().getWorkspacesInState(workspaceIds, desiredState);

        // When the count of returned IDs equals the count of queried IDs, the input list itself is
        // returned rather than a copy; callers that remove from a copy must allow for this.
        if (wsInState.size() == workspaceIds.size()) {
            return vms;
        }

        List<VmInformation> vmsInState = new ArrayList<>();

        for (VmInformation vm : vms) {
            if (wsInState.contains(vm.getMoid())) {
                vmsInState.add(vm);
                // Removing the matched ID means a second VM with the same workspace ID is not
                // added again.
                wsInState.remove(vm.getMoid());
            }
        }
        return vmsInState;
    }

    /**
     * Gives the complement of getVMsInState: the input list itself when none match, a new empty
     * list when all match, otherwise a copy with the matches removed using VmInformation equality.
     */
    List<VmInformation> getVMsNotInState(AwsSdkHandler awsSdkHandler, List<VmInformation> vms,
            WorkspaceState desiredState) throws AwsSdkException {
        List<VmInformation> vmsInState = getVMsInState(awsSdkHandler, vms, desiredState);
        if (vmsInState.isEmpty()) {
            return vms;
        }

        if (vms.size() == vmsInState.size()) {
            return new ArrayList<>();
        }

        List<VmInformation> vmsNotInState = new ArrayList<>(vms);
        vmsNotInState.removeAll(vmsInState);
        return vmsNotInState;
    }

    /**
     * Returns false when the pool is not in manual running mode or has no schedule map. Otherwise
     * it returns true unless some schedule is inside its resume window now, so an empty or fully
     * malformed schedule list also gives true.
     */
    public static boolean isPoolScheduledForSuspend(PoolInformation poolInfo) {
        if (!poolInfo.isAwsManualRunningMode() || poolInfo.getPowerSchedules() == null) {
            return false;
        }

        // Malformed entries are dropped by the parser, so they never keep a pool in resume.
        List<AwsWorkspaceScheduleEntity> schedules = AwsWorkspaceFederatedTask
                .convertToAwsWorkspaceScheduleEntityList(poolInfo.getPowerSchedules().values());

        for (AwsWorkspaceScheduleEntity schedule : schedules) {
            LOGGER.trace("Checking Power schedule for pool {} on {} at {}/{}, timezone {}", poolInfo.getName(),
                    AwsWorkspaceFederatedTask.getCurrentDay(schedule.getTimezone()), schedule.getResumeTime(),
                    schedule.getSuspendTime(), schedule.getTimezone());
            if (AwsWorkspaceFederatedTask.isScheduledForResume(schedule)) {
                LOGGER.debug("pool({}) is in resume schedule", poolInfo.getName());
                return false;
            }
        }
        LOGGER.debug("pool({}) is in suspend schedule", poolInfo.getName());
        return true;
    }

    /**
     * Gives the full lowercase weekday, such as "tuesday", in the given zone; ZoneId.of throws
     * DateTimeException for an unknown zone ID.
     */
    private static String getCurrentDay(String timeZone) {
        return ZonedDateTime.now(ZoneId.of(timeZone)).getDayOfWeek().name().toLowerCase();
    }

    /**
     * Parses the target as a LocalTime such as "21:35", sets it on today's date in the zone, and
     * returns whole minutes from now to that moment. Negative means already passed: at 21:40 a
     * target of 21:35 gives -5. A target later today is positive.
     */
    private static long getRemainingTimeInMinutes(String targetTime, String timezone) {
        // Get current time in specified time zone
        ZonedDateTime currentTime = ZonedDateTime.now(ZoneId.of(timezone));

        // Parse target time
        LocalTime targetTimeLocal = LocalTime.parse(targetTime);

        // Create target ZonedDateTime using target time and current date
        ZonedDateTime targetTimeZoned = currentTime.with(targetTimeLocal);

        // Calculate difference in minutes
        return ChronoUnit.MINUTES.between(currentTime, targetTimeZoned);
    }

    /**
     * True only when the time has passed by fewer minutes than the polling frequency. With a
     * frequency of 30, -29 qualifies, while -30 and any positive value do not.
     */
    private boolean isScheduleTimeReached(String targetTime, String timezone) {
        long timeRemaining = getRemainingTimeInMinutes(targetTime, timezone);

        return (timeRemaining <= 0 && Math.abs(timeRemaining) < getPollingFrequency());
    }

    /**
     * Unlike isScheduleTimeReached, this has no window: any time earlier today counts, and the
     * minute of the target itself (0) counts as past.
     */
    private static boolean isPastTargetTime(String targetTime, String timezone) {
        long timeRemaining = getRemainingTimeInMinutes(targetTime, timezone);
        return (timeRemaining <= 0);
    }

    /**
     * True when today is listed, the resume time has passed, and the suspend time has not.
     * Example: 08:00 to 18:00 at 12:00 is true, and at 18:00 is false. A schedule whose suspend
     * time is not later than its resume time is never in resume.
     */
    private static boolean isScheduledForResume(AwsWorkspaceScheduleEntity schedule) {
        String today = AwsWorkspaceFederatedTask.getCurrentDay(schedule.getTimezone());
        if (!schedule.getDaysOfTheWeek().contains(today)) {
            return false;
        }

        if (!isPastTargetTime(schedule.getResumeTime(), schedule.getTimezone())) {
            return false; // Not yet time to resume
        }

        // Both checks use the same zone and today's date, so the window never spans midnight.
        return (!isPastTargetTime(schedule.getSuspendTime(), schedule.getTimezone()));
    }

    /**
     * Parses each string as days-zone-resume-suspend and skips entries that do not split into
     * exactly four parts. Example: "monday,tuesday-UTC-08:00-18:00" gives days {monday, tuesday},
     * zone UTC, resume 08:00 and suspend 18:00. Time strings are not checked here; an unparseable
     * one throws later, when the time checks run.
     */
    public static List<AwsWorkspaceScheduleEntity> convertToAwsWorkspaceScheduleEntityList(
            Collection<String> schedulesInString) {
        List<AwsWorkspaceScheduleEntity> schedules = new ArrayList<>();

        for (String schedule : schedulesInString) {
            // Example schedule: all-EST-21:35-21:36
            String[] daySchedules = schedule.split(HYPHEN);
            // A zone ID that itself contains a hyphen yields more than four parts, so that entry
            // is dropped.
            if (daySchedules.length == 4) {
                // Day names are trimmed and lowercased into a set, so duplicates collapse and case
                // does not matter when compared with getCurrentDay.
                Set<String> days = Arrays.stream(daySchedules[0].split(COMMA))
                        .map(String::trim)
                        .map(String::toLowerCase)
                        .collect(Collectors.toSet());
                String timezone = daySchedules[1];
                String resumeTime = daySchedules[2];
                String suspendTime = daySchedules[3];

                schedules.add(new AwsWorkspaceScheduleEntity(days, timezone, resumeTime, suspendTime));
            }
        }
        return schedules;
    }
}
