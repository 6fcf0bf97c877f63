/*
 * Drives agent auto-upgrade tasks from a looping background task. On startup it creates a tracker
 * entry for each LDAP task that lacks one, using the first member machine to set the machine type.
 * On each pass it reads all tracker entries and hands work to a shared three-thread scheduler:
 * cancel messages and LDAP removal for expired or cancelled tasks, purging of trackers ended over
 * two weeks ago, a completion event and LDAP removal for completed tasks, and start messages for
 * scheduled ones. A static set of task ids keeps a NOT_STARTED task from getting a second start
 * message while its id stays in the set.
 */
package com.solbevo.vdi.agentautoupgrade;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

public class AgentAutoUpgradeFederatedTask extends SimpleLooperFederatedTask {
    private static final Logger LOGGER = Logger.getLogger(AgentAutoUpgradeFederatedTask.class);

    /**
     * Unit for every schedule delay; the delays come from getRemainingTimeInMinutes, so they are
     * whole minutes.
     */
    private static final TimeUnit TIME_UNIT = TimeUnit.MINUTES;
    // Polling interval in milliseconds
    private static final int POLLING_FREQUENCY = 5 * 60 * 1000;
    private static final int DEFAULT_TRACKER_RETAIN_PERIOD_WEEKS = 2;
    /**
     * 2 * 7 * 24 * 60 = 20160 minutes; trackers whose end time lies further back than this are
     * purged.
     */
    private static final long DEFAULT_TRACKER_RETAIN_PERIOD_MINUTES = DEFAULT_TRACKER_RETAIN_PERIOD_WEEKS * 7 * 24
            * 60;
    /**
     * Static, so shared by every instance; its three threads run the deferred messaging, LDAP and
     * tracker calls off the looper thread.
     */
    private static final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(3);
    private final AgentAutoUpgradeLdapHelper upgradeLdapHelper = AgentAutoUpgradeLdapHelper.getInstance();
    private static final AgentAutoUpgradeTrackerHelper upgradeTrackerHelper = AgentAutoUpgradeTrackerHelper
            .getInstance();

    // This is to make sure that we do not keep scheduling multiple copies of same
    // Task
    static HashSet<String> scheduledTaskSet = new HashSet<>();

    public static void registerAndStart() {
        AgentAutoUpgradeFederatedTask task = new AgentAutoUpgradeFederatedTask();
        registerAndStart(task);
    }

    @Override
    protected void looperContents() {
        // The checks below are independent, so one entity can trigger several of them in the same
        // pass, e.g. expiry and purge together.
        Collection<AgentAutoUpgradeTaskTrackerEntity> values = upgradeTrackerHelper.getAllTasks().values();

        for (final AgentAutoUpgradeTaskTrackerEntity trackerEntity : values) {

            // Example: an end time 90 seconds past gives -1 and counts as expired, while 30
            // seconds past gives 0 and does not. The check repeats on every pass while the state
            // is not COMPLETED, so the cancel message can go out again each time.
            if (getRemainingTimeInMinutes(trackerEntity.getEndTime()) < 0
                    && AgentAutoUpgradeEnums.AAUTaskState.COMPLETED != trackerEntity.getState()) {
                // A Task has expired
                // Remove this task from LDAP
                scheduledExecutor.schedule(() -> {
                    // A negative delay is treated by ScheduledExecutorService as no delay. The
                    // cancel message is sent before the id leaves the set and the LDAP entry is
                    // removed; if it throws, the later steps are skipped and the exception stays
                    // in the future that schedule returns, which is not read here.
                    sendCancelAgentUpdateMessageForTask(trackerEntity,
                            AgentAutoUpgradeEnums.ErrorType.TASK_TIME_PERIOD_EXPIRED);
                    synchronized (scheduledTaskSet) { scheduledTaskSet.remove(trackerEntity.getId()); }
                    upgradeLdapHelper.removeTaskFromLdap(trackerEntity.getId());
                }, -1, TIME_UNIT);
            }

            // Example: an end time 20161 minutes past gives -20161, which is below -20160, so the
            // tracker is purged whatever its state or operation.
            if (getRemainingTimeInMinutes(trackerEntity.getEndTime()) < -(DEFAULT_TRACKER_RETAIN_PERIOD_MINUTES)) {
                // A Task has expired DEFAULT_TRACKER_RETAIN_PERIOD_MINUTES back,
                // Remove this task from tracker also
                scheduledExecutor.schedule(() -> {
                    upgradeTrackerHelper.removeTaskFromTrackerObject(trackerEntity.getId());
                }, -1, TIME_UNIT);
            }

            // Handled like expiry but with ADMIN_CANCELLED_TASK, and repeated on each pass while
            // the operation stays CANCELLED.
            if (AgentAutoUpgradeEnums.AAUOperation.CANCELLED == trackerEntity.getOperation()) {
                scheduledExecutor.schedule(() -> {
                    sendCancelAgentUpdateMessageForTask(trackerEntity,
                            AgentAutoUpgradeEnums.ErrorType.ADMIN_CANCELLED_TASK);
                    synchronized (scheduledTaskSet) { scheduledTaskSet.remove(trackerEntity.getId()); }
                    upgradeLdapHelper.removeTaskFromLdap(trackerEntity.getId());
                }, -1, TIME_UNIT);
            }

            // The completion event is logged on the looper thread and the id is dropped from the
            // set at once; only the LDAP removal is deferred.
            if (AgentAutoUpgradeEnums.AAUTaskState.COMPLETED == trackerEntity.getState()) {
                logCompletionEvent(trackerEntity);
                synchronized (scheduledTaskSet) { scheduledTaskSet.remove(trackerEntity.getId()); }
                // Remove the Task from LDAP.
                Runnable runnable = () -> {
                    upgradeLdapHelper.removeTaskFromLdap(trackerEntity.getId());
                };
                scheduledExecutor.schedule(runnable, -1, TIME_UNIT);
            }

            // Handle Scheduling of the Task
            if (AgentAutoUpgradeEnums.AAUOperation.SCHEDULED == trackerEntity.getOperation()
                    && AgentAutoUpgradeEnums.AAUTaskState.COMPLETED != trackerEntity.getState()
                    && (trackerEntity.getState() == AgentAutoUpgradeEnums.AAUTaskState.IN_PROGRESS
                            || !isScheduled(trackerEntity.getId()))) {
                // Schedule the task if it is in progress or has not been scheduled yet
                Runnable runnable = () -> sendStartAgentUpdateMessageForTask(trackerEntity);
                // The delay is the number of minutes until the start time. If the start time has
                // already passed, the delay is negative and the message goes out immediately.
                // IN_PROGRESS tasks get the start message again on every poll, while NOT_STARTED
                // tasks get it only once per id in the set.
                // Add scheduled task to a local data structures
                synchronized (scheduledTaskSet) { scheduledTaskSet.add(trackerEntity.getId()); }
                // The id is added to the set before the start message is scheduled, so the next
                // pass sees it even if the message has not gone out yet. Example: a start time
                // 10.5 minutes ahead gives a delay of 10 minutes, because the conversion
                // truncates.
                scheduledExecutor.schedule(runnable,
                        getRemainingTimeInMinutes(trackerEntity.getStartTime()),
                        TIME_UNIT);
            }
        }

        // Pauses for POLLING_FREQUENCY before this method returns.
        looperWait(POLLING_FREQUENCY);
    }

    /**
     * Delegates to the JMS helper singleton with the task id and the reason; no exception is
     * caught here.
     */
    private void sendCancelAgentUpdateMessageForTask(AgentAutoUpgradeTaskTrackerEntity trackerEntity,
            AgentAutoUpgradeEnums.ErrorType errorType) {
        AgentAutoUpgradeJMSHelper.getInstance().sendCancelAgentUpdateMessageForTask(
                trackerEntity.getId(), errorType);

    }

    /**
     * On a NamingException the id is removed from the set, so a NOT_STARTED task is scheduled
     * again on the next pass.
     */
    private void sendStartAgentUpdateMessageForTask(AgentAutoUpgradeTaskTrackerEntity trackerEntity) {
        try {
            AgentAutoUpgradeJMSHelper.getInstance().sendStartAgentUpdateMessageForTask(trackerEntity.getId());
        } catch (NamingException e) {
            LOGGER.info("Error while scheduling agent upgrade task {}", trackerEntity.getId(), e);
            synchronized (scheduledTaskSet) { scheduledTaskSet.remove(trackerEntity.getId()); }
        }
    }

    private static boolean isScheduled(String id) {
        synchronized (scheduledTaskSet) {
            return scheduledTaskSet.contains(id);
        }
    }

    /**
     * Returns whole minutes from now until the given epoch-millisecond time, truncated toward
     * zero. The current local wall-clock time is read as if it were UTC, and the default zone's
     * offset at the target time is added to the target, so equal offsets cancel out. Example: a
     * target 90 seconds ahead gives 1, and one 30 seconds behind gives 0.
     */
    private long getRemainingTimeInMinutes(long time) {
        long currentTime = LocalDateTime.now().toInstant(ZoneOffset.UTC).toEpochMilli();
        return TimeUnit.MINUTES.convert(
                time + TimeZone.getDefault().getOffset(time) - currentTime,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Logs the completion event for a task, once per task
     * @param trackerEntity tracker entity
     */
    private void logCompletionEvent(AgentAutoUpgradeTaskTrackerEntity trackerEntity) {
        // A non-null completion time means an earlier pass already logged the event; completed
        // trackers reach this method on every pass until they are purged.
        if (trackerEntity.getCompletionTime() != null) {
            // Skip if completion event already logged
            return;
        }

        EnumMap<AgentAutoUpgradeEnums.AAUTaskTrackerAttr, Object> updaterMap = new EnumMap<>(
                AgentAutoUpgradeEnums.AAUTaskTrackerAttr.class);
        // Records the completion time with an empty machine-state map, so no machine lists change.
        updaterMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.COMPLETION_TIME, System.currentTimeMillis());

        EnumMap<AgentAutoUpgradeEnums.AAUMachineState, Object> machineStateUpdaterMap = new EnumMap<>(
                AgentAutoUpgradeEnums.AAUMachineState.class);

        upgradeTrackerHelper.updateTaskTracker(trackerEntity.getId(), updaterMap, machineStateUpdaterMap);

        // The stats hold start time, end time and build, then agent type, task name, machine sub
        // type and machine type, each only when it is non-null, so the positions after the build
        // shift when any of them is missing.
        List<String> parts = new ArrayList<>();
        parts.add(String.valueOf(trackerEntity.getStartTime()));
        parts.add(String.valueOf(trackerEntity.getEndTime()));
        parts.add(trackerEntity.getAgentBuild());

        if (trackerEntity.getAgentType() != null) {
            parts.add(trackerEntity.getAgentType().getAgentType());
        }

        // In some scenarios, machine information may not be available in tracker entity
        if (trackerEntity.getTaskName() != null) {
            parts.add(trackerEntity.getTaskName());
        }
        if (trackerEntity.getMachineSubType() != null) {
            parts.add(trackerEntity.getMachineSubType());
        }
        if (trackerEntity.getMachineType() != null) {
            parts.add(trackerEntity.getMachineType());
        }

        // The stats end with four counts, in this order: succeeded, failed, skipped and cancelled
        // machines or RDS servers.
        parts.add(String.valueOf(trackerEntity.getSucceededMachineOrRdsServerDns().size()));
        parts.add(String.valueOf(trackerEntity.getFailedMachineOrRdsServerDnsData().size()));
        parts.add(String.valueOf(trackerEntity.getSkippedMachineOrRdsServerDnsData().size()));
        parts.add(String.valueOf(trackerEntity.getCancelledMachineOrRdsServerDnsData().size()));

        String upgradeStats = String.join(",",  parts);

        // Send the completion event
        EventLogger eventLogger = new EventLogger();
        // The event carries the task id and the comma-joined stats.
        Event event = eventLogger.create(EventType.AGENT_AUTO_UPGRADE_COMPLETED);
        event.put(EventAttribute.PROP_AAU_TASK_ID.name, trackerEntity.getId());
        event.put(EventAttribute.PROP_AAU_UPGRADE_STATS.name, upgradeStats);
        eventLogger.send(event);
    }

    @Override
    protected void looperStartup() {
        // Populate Tracker object.
        try {
            // If reading LDAP throws a NamingException, it is logged at debug level and no tracker
            // entries are created during this startup.
            List<AgentAutoUpgradeTaskLdapEntity> taskLdapEntities = upgradeLdapHelper.getTaskLdapEntities();

            // Add only if tracker object is not present for the task
            taskLdapEntities.stream()
                    .filter((taskLdapEntity) -> !upgradeTrackerHelper.taskTrackerObjExists(taskLdapEntity.getId()))
                    .forEach(this::createTrackerObjectForMissingTask);
        } catch (NamingException e) {
            LOGGER.debug("Failed to fetch upgrade tasks", e);
        }
    }

    private void createTrackerObjectForMissingTask(AgentAutoUpgradeTaskLdapEntity taskLdapEntity) {
        // New trackers start as NOT_STARTED and SCHEDULED, stored as enum names, with a batch size
        // of 20 and a failure threshold of 10.
        Map<AgentAutoUpgradeEnums.AAUTaskTrackerAttr, Object> taskTrackerUpdaterMap = new HashMap<>();
        taskTrackerUpdaterMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.AGENT_INSTALLER_PACKAGE_ID,
                taskLdapEntity.getInstallerPackageId());
        taskTrackerUpdaterMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.START_TIME, taskLdapEntity.getStartTime());
        taskTrackerUpdaterMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.END_TIME, taskLdapEntity.getEndTime());

        taskTrackerUpdaterMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.AGENT_BUILD,
                taskLdapEntity.getAgentBuild());
        taskTrackerUpdaterMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.AAU_TASK_STATE,
                AgentAutoUpgradeEnums.AAUTaskState.NOT_STARTED.name());
        taskTrackerUpdaterMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.AAU_OPERATION,
                AgentAutoUpgradeEnums.AAUOperation.SCHEDULED.name());

        // Machine type is derived from the first member of the task
        List<String> memberDns = taskLdapEntity.getMemberDns();
        // A task with no members is removed from LDAP and gets no tracker, so it is never
        // scheduled.
        if (memberDns.isEmpty()) {
            LOGGER.info("No machines found for scheduling upgrade task {}", taskLdapEntity.getId());
            upgradeLdapHelper.removeTaskFromLdap(taskLdapEntity.getId());
            return;
        }
        // The type of the first member stands for the whole task.
        String machineType = getMachineType(memberDns.get(0));
        taskTrackerUpdaterMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.AAU_MACHINE_TYPE, machineType);
        
        taskTrackerUpdaterMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.BATCH_SIZE, 20);
        taskTrackerUpdaterMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.FAILURE_THRESHOLD, 10);

        taskTrackerUpdaterMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.AGENT_TYPE,
                taskLdapEntity.getAgentType().getAgentType());
        // Task Name may not be present for every task
        if (taskLdapEntity.getTaskName() != null) {
            taskTrackerUpdaterMap.put(AgentAutoUpgradeEnums.AAUTaskTrackerAttr.TASK_NAME,
                    taskLdapEntity.getTaskName());
        }

        // Create Machine attribute map.
        Map<AgentAutoUpgradeEnums.AAUMachineState, Object> machineStateUpdaterMap = new HashMap<>();
        // Every member starts in the NOT_STARTED machine list.
        machineStateUpdaterMap.put(AgentAutoUpgradeEnums.AAUMachineState.NOT_STARTED, memberDns);
        // Create a tracker entry
        upgradeTrackerHelper.updateTaskTracker(taskLdapEntity.getId(), taskTrackerUpdaterMap,
                machineStateUpdaterMap);
    }

    /**
     * Defaults to MACHINE, and returns RDS_SERVER only when the machine's pool exists and its pool
     * type supports multiple sessions.
     */
    private static String getMachineType(String memberDn) {
        MachineInformation mInfo = DesktopTracker.getInstance().getMachineInfoByNormalisedDn(memberDn);

        String machineType = AgentAutoUpgradeEnums.AAUMachineType.MACHINE.name();

        PoolInformation poolInfo= mInfo.getPoolInformation();
        if (poolInfo != null && poolInfo.getPoolType().areMultipleSessionsSupported()) {
            machineType = AgentAutoUpgradeEnums.AAUMachineType.RDS_SERVER.name();
        }

        return machineType;
    }

    /**
     * The static executor and id set are left as they are.
     */
    @Override
    protected void looperTeardown() {
        // Nothing to do here.

    }
}
