/*
 * Reconciles the power state of a pool's VMs on each pass and then hands the same pool and stats
 * to the next handler in the chain. With an always-on policy it starts powered-off or suspended
 * VMs. It stops or suspends VMs when available plus zombie VMs exceed the headroom count, starts
 * or resumes VMs when they fall below it, and applies day-and-time power schedules. Each batch is
 * first reduced by operations already pending in the controller's pending operation set, then
 * capped by the allowed power-operation rate. A static entry point runs a single power operation
 * requested through LDAP metadata on a VM, but only on the controller that manages the pool, and
 * then clears that metadata.
 */
package com.solbevo.vdi.generic.operation.handlers;

import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.adam.AdamVMManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.SVIRefreshPolicy;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.generic.controller.OperationTypeHandler;
import com.solbevo.vdi.generic.pendingoperations.GenericReStartVmPO;
import com.solbevo.vdi.generic.pendingoperations.GenericShutDownVmPO;
import com.solbevo.vdi.generic.pendingoperations.GenericStartVmPO;
import com.solbevo.vdi.generic.pendingoperations.GenericStopVmPO;
import com.solbevo.vdi.logger.Logger;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Every action goes through the controller's pending operation set, provider config and write
 * lock, so an instance holds nothing else besides the optional next handler.
 */
public class PowerOperationHandler implements IActionHandler {

    private static final Logger log = Logger.getLogger(PowerOperationHandler.class);

    // 5 minutes. Only VMs first seen alive longer ago than this are stopped
    private static final long ALIVE_TIME_THRESHOLD_MS = 5 * 60 * 1000;

    private final GenericController controller;
    /**
     * Null ends the chain; handle forwards to this after its own work, whether or not it acted.
     */
    private IActionHandler nextHandler;

    public PowerOperationHandler(GenericController controller) {
        this.controller = controller;
    }

    @Override
    public void setNextHandler(IActionHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    @Override
    public void handle(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {
        // A pool with no policy name gets a null policy, which matches none of the policy checks
        // below, so only the headroom start logic can act on such a pool.
        DesktopPool.PowerPolicy powerPolicy = poolInfo.getVmPowerPolicy() == null ?
                null : AdamPoolManager.getInstance().getPowerPolicy(poolInfo.getVmPowerPolicy());

        int inactiveVmCount = poolStats.getPoweredOffVMs() + poolStats.getSuspendedVMs();
        if (DesktopPool.PowerPolicy.AlwaysOn == powerPolicy && inactiveVmCount > 0) {
            powerOnAllVms(poolInfo, poolStats);
        }

        // Zombies count as available, so they also count against headroom: 3 available plus 2
        // zombies with headroom 4 gives 5, which exceeds 4, so one VM is a stop candidate.
        int availableCount = poolStats.getAvailableCount() + poolStats.getZombieCount();
        int vmHeadroomCount = poolInfo.getVmHeadroomCount();
        // A headroom of zero or less disables both this block and the start block below, and the
        // strict comparisons mean at most one of the two runs per pass.
        if (vmHeadroomCount > 0 && availableCount > vmHeadroomCount) {
            stopRequiredVms(poolInfo, powerPolicy, availableCount, vmHeadroomCount);
        }

        if (vmHeadroomCount > 0 && availableCount < vmHeadroomCount && inactiveVmCount > 0) {
            startRequiredVms(poolInfo, vmHeadroomCount, availableCount);
        }

        // Each schedule value is split on "-", and any value that does not yield exactly four
        // parts is dropped without a log entry.
        if (DesktopPool.PowerPolicy.Schedule == powerPolicy) {
            poolInfo
                    .getPowerSchedules()
                    .values()
                    .stream()
                    .map(schedule -> schedule.split("-"))
                    .filter(schedule -> schedule.length == 4)
                    .forEach(schedule -> processSchedule(poolInfo, schedule));
        }

        if (nextHandler != null) {
            nextHandler.handle(poolInfo, poolStats);
        }
    }

    /**
     * The target excludes starts already pending and is capped by the rate limit. For example, 4
     * powered-off plus 2 suspended VMs with 1 outstanding start and an allowance of 3 gives min(5,
     * 3) = 3 VMs, taken in the set's iteration order among those that can power on or resume.
     */
    private void powerOnAllVms(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {
        int numberToStart = poolStats.getPoweredOffVMs() + poolStats.getSuspendedVMs();
        if (numberToStart > 0) {
            numberToStart -= controller.getPendingOperationSet().outstandingStarts(poolInfo);
            numberToStart = getRateLimitedOperations(numberToStart);
            if (numberToStart <= 0) {
                return;
            }
            log.debug("Attempting to start {} VMs on pool {}", numberToStart, poolInfo.getName());
            poolInfo.getVms()
                    .stream()
                    .filter(VmInformation::canPowerOnOrResume)
                    .limit(numberToStart)
                    .forEach(vmInfo -> powerOnVm(poolInfo, vmInfo, false));
        }
    }

    /**
     * Only the Suspend and PowerOff policies shrink the pool. For example, 7 available with
     * headroom 4 and 1 outstanding stop gives 2 stops before the rate cap is applied.
     */
    private void stopRequiredVms(PoolInformation poolInfo, DesktopPool.PowerPolicy powerPolicy, int availableCount, int vmHeadroomCount) {
        if (DesktopPool.PowerPolicy.Suspend == powerPolicy || DesktopPool.PowerPolicy.PowerOff == powerPolicy) {
            int numberToStop = availableCount - vmHeadroomCount;
            numberToStop -= controller.getPendingOperationSet().outstandingStops(poolInfo);
            numberToStop = getRateLimitedOperations(numberToStop);
            if (numberToStop <= 0) {
                return;
            }
            log.debug("Attempting to stop {} VMs on pool {}", numberToStop, poolInfo.getName());
            // VMs first seen alive within the last five minutes are filtered out, so fewer than
            // numberToStop VMs may be acted on in this pass.
            long aliveThreshold = System.currentTimeMillis() - ALIVE_TIME_THRESHOLD_MS;
            poolInfo.getVms()
                    .stream()
                    .filter(VmInformation::canPowerOffOrSuspend)
                    .filter(vmInfo -> vmInfo.getFirstAliveTimestamp() < aliveThreshold)
                    .limit(numberToStop)
                    .forEach(vmInfo -> {
                        // The policy decides per VM whether it is suspended or powered off; both
                        // paths take and release the write lock on their own.
                        if (DesktopPool.PowerPolicy.Suspend == powerPolicy) {
                            suspendVm(poolInfo, vmInfo);
                        } else {
                            powerOffVm(poolInfo, vmInfo, false);
                        }
                    });
        } else {
            log.debug("Not stopping VMs on pool {} as power policy is {}", poolInfo.getName(), powerPolicy);
        }
    }

    /**
     * Suspended VMs are resumed before powered-off VMs are started. For example, headroom 5 with 2
     * available and 1 outstanding start gives 2; if only one VM can resume, it is resumed and one
     * powered-off VM is started.
     */
    private void startRequiredVms(PoolInformation poolInfo, int vmHeadroomCount, int availableCount) {
        int numberToStart = vmHeadroomCount - availableCount;
        numberToStart -= controller.getPendingOperationSet().outstandingStarts(poolInfo);
        numberToStart = getRateLimitedOperations(numberToStart);

        if (numberToStart <= 0) {
            return;
        }

        log.debug("Attempting to start/resume {} VMs on pool {}", numberToStart, poolInfo.getName());
        Set<VmInformation> vms = poolInfo.getVms();
        // prefer to start suspended VMs over powered off VMs
        List<VmInformation> suspendedVms = vms.stream()
                .filter(VmInformation::canResume)
                .limit(numberToStart)
                .collect(Collectors.toList());

        suspendedVms.forEach(vm -> powerOnVm(poolInfo, vm, false));
        // This subtracts the VMs chosen for resume, not those that actually started, because a
        // lock failure inside powerOnVm only logs.
        numberToStart -= suspendedVms.size();
        if (numberToStart > 0) {
            vms.stream()
                    .filter(VmInformation::canPowerOn)
                    .limit(numberToStart)
                    .forEach(vm -> powerOnVm(poolInfo, vm, false));
        }
    }

    /**
     * Expects the four parts produced by handle's split, with index 0 holding day names and
     * indexes 2 and 3 holding times that LocalTime.parse accepts.
     */
    private void processSchedule(PoolInformation poolInfo, String[] schedule) {
        // 0: days of week - comma-separated list of day names, ex: monday,tuesday
        // 1: time zone id - ex: America/Los_Angeles
        // 2: suspend time - 24-hour format, ex: 20:30
        // 3: resume time  - 24-hour format, ex: 08:00
        String timezone = schedule[1];

        // An unknown zone id or an unparsable time makes java.time throw, and the exception leaves
        // handle, which skips the remaining schedules and the next handler.
        final ZonedDateTime now = ZonedDateTime.now(ZoneId.of(timezone));
        // The last-processed timestamp is stored per pool and shared by all of its schedules, so
        // once one schedule reaches the end and stamps it, later schedules in the same pass hit
        // the 30-minute guard.
        final ZonedDateTime lastScheduledTimestamp =  ZonedDateTime.ofInstant(Instant.ofEpochMilli(poolInfo.getLastPowerScheduleTimestamp()), ZoneId.of(timezone));
        // A timestamp in the future also counts as recent, so nothing runs until the wall clock
        // passes it and then 30 more minutes elapse.
        if (lastScheduledTimestamp.isAfter(now) || Duration.between(lastScheduledTimestamp, now).toMinutes() < 30) {
            log.debug("Power schedule for pool {} was processed recently, skipping", poolInfo.getName());
            return;
        }

        Set<String> days = parseDays(schedule);
        // DayOfWeek names such as MONDAY become "monday" and must match exactly, so an
        // abbreviation like "mon" never matches; a non-matching day returns without stamping the
        // timestamp.
        String today = now.getDayOfWeek().name().toLowerCase(Locale.getDefault());
        if (!days.contains(today)) {
            return;
        }

        String suspendTime = schedule[2];
        // with(LocalTime) keeps today's date and zone and replaces only the time of day, so both
        // times are compared as times on today's date.
        ZonedDateTime suspendDateTime = now.with(LocalTime.parse(suspendTime));
        String resumeTime = schedule[3];
        ZonedDateTime resumeDateTime = now.with(LocalTime.parse(resumeTime));
        Set<VmInformation> vms = poolInfo.getVms();
        // The suspend branch runs when the suspend time has passed, unless the resume time also
        // passed and came later. At 09:00 with suspend 20:30 and resume 08:00 this branch is
        // skipped and the resume branch acts instead.
        if (suspendDateTime.isBefore(now)
                && !(resumeDateTime.isBefore(now) && resumeDateTime.isAfter(suspendDateTime))) {
            // The count starts at the whole pool size, and schedule-driven stops always suspend
            // regardless of policy. Math.max keeps limit from receiving a negative value, which
            // Stream.limit rejects with IllegalArgumentException.
            int numberToSuspend = vms.size();
            numberToSuspend -= controller.getPendingOperationSet().outstandingStops(poolInfo);
            numberToSuspend = getRateLimitedOperations(numberToSuspend);
            vms.stream()
                    .filter(VmInformation::canPowerOffOrSuspend)
                    .limit(Math.max(0, numberToSuspend))
                    .forEach(vmInfo -> suspendVm(poolInfo, vmInfo));
        }

        // When both times have passed today, only the later one acts. At 21:00 with suspend
        // 20:30 and resume 08:00, the handler only suspends.
        if (resumeDateTime.isBefore(now)
                && !(suspendDateTime.isBefore(now) && suspendDateTime.isAfter(resumeDateTime))) {
            // This mirrors the suspend count, using outstanding starts and the same rate cap.
            int numberToResume = vms.size();
            numberToResume -= controller.getPendingOperationSet().outstandingStarts(poolInfo);
            numberToResume = getRateLimitedOperations(numberToResume);
            vms.stream()
                    .filter(VmInformation::canPowerOnOrResume)
                    .limit(Math.max(0, numberToResume))
                    .forEach(vmInfo -> resumeVm(poolInfo, vmInfo));
        }

        // The timestamp is stamped once the day matched, even when neither time had passed or no
        // VM was eligible.
        poolInfo.setLastPowerScheduleTimestamp(System.currentTimeMillis());
    }

    /**
     * A negative request stays negative after min, so callers must check for values of zero or
     * less before using the result as a stream limit.
     */
    private int getRateLimitedOperations(int operations) {
        return Math.min(operations, OperationTypeHandler.OperationType.POWER.getAllowedOperations(controller.getPendingOperationSet(), controller.getProviderConfig()));
    }

    /**
     * Only the day-list part is used; for example " Monday , tuesday" becomes {"monday",
     * "tuesday"}.
     */
    private static Set<String> parseDays(String[] schedules) {
        return Arrays.stream(schedules[0].split(","))
                .map(String::trim)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
    }

    /**
     * A null VM or a lock that cannot be acquired is logged and skipped with no retry. The lock is
     * released in finally even if starting the stop operation throws. This method differs from
     * suspendVm only in the flags passed to GenericStopVmPO.
     */
    private void powerOffVm(PoolInformation poolInfo, VmInformation vmInfo, boolean required) {
        if (vmInfo == null) {
            log.error("Power off failed : Unable to find VM info");
            return;
        }

        if (!controller.lockForWrite()) {
            log.error("Power off failed : Unable to acquire lock");
            return;
        }

        try {
            GenericStopVmPO.startOperation(controller, vmInfo, poolInfo, true, false, false);
        } finally {
            controller.releaseWriteLock();
        }
    }

    /**
     * The required value is passed through to the start operation, and the false flag is the one
     * that differs from resumeVm.
     */
    private void powerOnVm(PoolInformation poolInfo, VmInformation vmInfo, boolean required) {
        if (vmInfo == null) {
            log.error("Power on failed : Unable to find VM info");
            return;
        }

        if (!controller.lockForWrite()) {
            log.error("Power on failed : Unable to acquire lock");
            return;
        }

        try {
            GenericStartVmPO.startOperation(controller, vmInfo, poolInfo, false, required);
        } finally {
            controller.releaseWriteLock();
        }
    }

    /**
     * There is no null check here, because every caller passes VMs taken from the pool's own VM
     * stream.
     */
    private void suspendVm(PoolInformation poolInfo, VmInformation vmInfo) {
        if (!controller.lockForWrite()) {
            log.error("Suspend failed : Unable to acquire lock");
            return;
        }

        try {
            GenericStopVmPO.startOperation(controller, vmInfo, poolInfo, false, true, false);
        } finally {
            controller.releaseWriteLock();
        }
    }

    private void resumeVm(PoolInformation poolInfo, VmInformation vmInfo) {
        if (!controller.lockForWrite()) {
            log.error("Resume failed : Unable to acquire lock");
            return;
        }

        try {
            GenericStartVmPO.startOperation(controller, vmInfo, poolInfo, true, false);
        } finally {
            controller.releaseWriteLock();
        }
    }

    /**
     * Branches are chosen in this order. Delete-on-use is handled first regardless of sessions.
     * Refresh-on-use refreshes only when sessions exist and otherwise falls through. A dedicated
     * VM with sessions and an "Always" refresh policy is resynced. Every other case gets a restart
     * pending operation. The write lock is held across whichever branch runs.
     */
    private void restartVm(PoolInformation poolInfo, VmInformation vmInfo, boolean required, String operationType) throws ADAMServerException {
        if (vmInfo == null) {
            log.error("Restart failed : Unable to find VM info");
            return;
        }

        if (!controller.lockForWrite()) {
            log.error("Restart failed : Unable to acquire lock");
            return;
        }

        try {
            final String deletePolicy = poolInfo.getVmDeletePolicy();
            final boolean isDedicated = poolInfo.isDedicated();
            final boolean hasSessions = !vmInfo.isEmptyOrNoSessions();

            if ("deleteonuse".equalsIgnoreCase(deletePolicy)) {
                handleDeleteOnUsePolicy(poolInfo, vmInfo, required, isDedicated, operationType, hasSessions);
            } else if ("refreshonuse".equalsIgnoreCase(deletePolicy) && hasSessions) {
                vmInfo.refreshVM();
            } else if (isDedicated && hasSessions && shouldRefresh(poolInfo)) {
                vmInfo.ngvcResyncOnUse();
            } else {
                GenericReStartVmPO.startOperation(controller, vmInfo, poolInfo, true, required, operationType);
            }
        } finally {
            controller.releaseWriteLock();
        }
    }

    /**
     * With no sessions the VM is simply restarted. With sessions, a floating pool with up-front
     * provisioning resyncs the VM, and any other pool logs off the session and marks the VM for
     * deletion.
     */
    private void handleDeleteOnUsePolicy(PoolInformation poolInfo, VmInformation vmInfo, boolean required, boolean isDedicated, String operationType, boolean hasSessions) throws ADAMServerException {
        if (!hasSessions) {
            GenericReStartVmPO.startOperation(controller, vmInfo, poolInfo, true, required, operationType);
        } else if (!isDedicated && poolInfo.isUpFrontProvisioning()) {
            vmInfo.ngvcResyncOnUse();
        } else {
            log.trace("Delete-on-use pool {}: initiating session logoff on VM {} before delete. Detaches AppVol before delete, if present.", poolInfo.getName(), vmInfo.getName());
            logoffThenMarkForDelete(poolInfo, vmInfo);
        }
    }

    /**
     * A logoff failure is only logged, so the VM is still marked for deletion. A failure while
     * marking propagates as ADAMServerException through restartVm, whose finally still releases
     * the lock.
     */
    private void logoffThenMarkForDelete(PoolInformation poolInfo, VmInformation vmInfo) throws ADAMServerException {
        try {
            vmInfo.logoutSession(true);
        } catch (Exception e) {
            log.warn("Failed to log off existing session on VM {} in pool {} before delete-on-use cleanup: {}",
                    vmInfo.getName(), poolInfo.getName(), e.getMessage());
        }
        AdamVMManager.getInstance().markVMForDelete(VDIContextFactory.defaultVDIContext(), vmInfo.getCn());
    }

    /**
     * Only a refresh policy type exactly equal to "Always" triggers the resync branch in
     * restartVm.
     */
    private boolean shouldRefresh(PoolInformation poolInfo) {
        return "Always".equals(new SVIRefreshPolicy(poolInfo.getSviVmRefreshPolicy()).getRefreshPolicyType());
    }

    /**
     * This follows the same null check and lock pattern as powerOffVm but starts a shutdown
     * pending operation.
     */
    private void shutDownVm(PoolInformation poolInfo, VmInformation vmInfo, boolean required) {
        if (vmInfo == null) {
            log.error("Shutdown failed : Unable to find VM info");
            return;
        }

        if (!controller.lockForWrite()) {
            log.error("Shutdown failed : Unable to acquire lock");
            return;
        }

        try {
            GenericShutDownVmPO.startOperation(controller, vmInfo, poolInfo, true, required);
        } finally {
            controller.releaseWriteLock();
        }
    }

    /**
     * Check if the current controller instance manages the task for the given pool.
     *
     * @param controller The controller to check
     * @return true if this controller manages the tasks for the pool that owns this VM
     */
    private static boolean isManagingController(GenericController controller) {
        // A missing tracker or any exception counts as not managing, so the LDAP-driven operation
        // is skipped rather than risked on the wrong controller.
        try {
            DesktopTracker tracker = DesktopTracker.getInstance();
            if (tracker == null) {
                return false;
            }
            return tracker.isManagingThisController(controller);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Exception checking controller ownership: {}", e.getMessage());
            }
            return false;
        }
    }

    /**
     * A null path is treated as not in flight, so the operation proceeds without this guard.
     */
    private static boolean isAlreadyInFlight(GenericController genericController, String vmPath) {
        if (vmPath == null) {
            return false;
        }
        return genericController.getPendingOperationSet().isInSet(vmPath);
    }

    /**
     * Handle a power operation initiated via LDAP pending operations.
     * Only executed on the controller instance that manages the task for the pool.
     *
     * @param poolInfo The pool information
     * @param vmInfo   The VM with a power operation request
     */
    public static void handleLdapDrivenPowerOperation(PoolInformation poolInfo, VmInformation vmInfo)  {
        // The controller comes from the VM's own pool information, while the poolInfo argument is
        // what the action methods receive.
        if (vmInfo.getPoolInformation() == null) {
            return;
        }

        GenericController genericController = vmInfo.getPoolInformation().getGenericController();
        if (genericController == null) {
            return;
        }

        // The handler built here has no next handler and is used only for its private single-VM
        // actions.
        PowerOperationHandler powerOperationHandler = new PowerOperationHandler(genericController);
        // Check if the controller managing the pool owns the task
        if (!isManagingController(genericController)) {
            log.debug("Current controller does not own the task for pool {}. Skipping LDAP-driven CPE operation for VM {}.",
                    poolInfo.getName(), vmInfo.getName());
            return;
        }

        try {
            // If there's an sviPendingOperation, treat it as ground truth.
            // If we don't have an sviPendingOperation, treat this VM as a no-op operation.
            CpeOpHelper.CpOpMetaData cpOpMetaData = CpeOpHelper.parseAsCpOpMetaData(vmInfo.getNameValuePairs());
            // Missing or unparsable metadata is treated as a no-op, and nothing is cleared.
            if (cpOpMetaData == null) {
                log.trace("Missing/No-op cp-ops metadata info for VM {}. Skipping LDAP-driven CPE operation.", vmInfo.getName());

                return;
            }

            final SVIConstants.SviOperation operation = cpOpMetaData.operation();
            if (operation == null) {
                log.debug("No cp pending operation for VM {}", vmInfo.getName());
                return;
            }

            final String vmPath = vmInfo.getVmPath();
            // A pending operation already recorded for this VM path means the LDAP entry may not
            // yet reflect it, so the request is left untouched for a later pass.
            if (isAlreadyInFlight(genericController, vmPath)) {
                log.debug("Skipping LDAP-driven CPE operation for VM {} in pool {}: operation {} already in-flight in PendingOperationSet (LDAP replication lag guard).",
                        vmInfo.getName(), poolInfo.getName(), operation);
                return;
            }

            log.debug("Processing LDAP-driven CPE operation for VM {}: operation={}, required={}, operationType={}",
                    vmInfo.getName(), operation, cpOpMetaData.required(), cpOpMetaData.type());

            /* Create a pending operation for the CPE request if conditons are met:
             * (1) we should have a valid operation ("operation" variable is not null)
             * (2) if we have an operation, we should validate that opertaion type match for explicit ones. ("ShuttingDown" for shutdown. "ResyncNGVC" and "RefreshingVmClone" for power operation refresh)
             * (3) anything from "restart" switch is applied
             * (4) anything from "power on" switch is applied
             * (5) anything from "power off" switch is applied
             */

            boolean isOperationInitiated = false;
            // Shutdown acts only when the type is "ShuttingDown", and refresh acts only for
            // CPE-provisioned VMs with one of the two resync types. In any other case the flag
            // stays false and the metadata remains in place to be seen again.
            switch(operation) {
                case powerOn:
                    powerOperationHandler.powerOnVm(poolInfo, vmInfo, cpOpMetaData.required());
                    isOperationInitiated = true;
                    break;
                case powerOff:
                    powerOperationHandler.powerOffVm(poolInfo, vmInfo, cpOpMetaData.required());
                    isOperationInitiated = true;
                    break;
                case shutdown:
                    if ("ShuttingDown".equals(cpOpMetaData.type())) {
                        powerOperationHandler.shutDownVm(poolInfo, vmInfo, cpOpMetaData.required());
                        isOperationInitiated = true;
                    }
                    break;
                case restart:
                    powerOperationHandler.restartVm(poolInfo, vmInfo, cpOpMetaData.required(), cpOpMetaData.type());
                    isOperationInitiated = true;
                    break;
                case refresh:
                    if (vmInfo.isCpeProvisioned() && (("ResyncNGVC".equals(cpOpMetaData.type())) || ("RefreshingVmClone".equals(cpOpMetaData.type())))) {
                        vmInfo.ngvcResyncOnUse();
                        // After the resync the VM is propagated through its pool information so
                        // that other holders see the change.
                        vmInfo.getPoolInformation().propagate(vmInfo);
                        isOperationInitiated = true;
                    }
                    break;
                default:
                    log.warn("Unsupported CPE operation: {} for VM {}", operation, vmInfo.getName());
                    break;
            }
            // Metadata is cleared only after an action was dispatched, which lets a new request be
            // written and picked up afterwards.
            if (!isOperationInitiated) {
                return;
            }

            // A failure to clear is logged and not rethrown, so the request may be processed again
            // unless the in-flight guard stops it.
            try {
                // If any action on sviPendingOperation was initiated, ensure we reset it so we can operate on new changes
                CpeOpHelper.clearCpOpMetaDataInADLDS(vmInfo);
            } catch (Exception e) {
                log.error("Failed to clear sviPendingOperation state for VM {} from pool {}: {}", vmInfo.getName(), poolInfo.getName(), e);
            }
        } catch (Exception e) {
            // Any exception from parsing, the actions or restart's deletion path ends here, before
            // clearing, so the metadata stays set.
            log.error("Failed to handle LDAP-driven CPE operation for VM {}: {}", vmInfo.getName(), e.getMessage());
            log.debug("Failed to handle LDAP-driven CPE operation for VM: ", e);
        }
    }
}
