package com.solbevo.vdi.agentautoupgrade;

import static com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeTaskTrackerEntity.getMachineStateUpdaterListFromMap;

import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AAUAgentType;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AAUMachineState;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AAUTaskState;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AAUTaskTrackerAttr;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AgentUpgradeResult;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.AgentUpgradeState;
import com.solbevo.vdi.agentautoupgrade.AgentAutoUpgradeEnums.ErrorType;
import com.solbevo.vdi.coreadmin.dc.ScheduledMaintenanceTask;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.InformationBase;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.OperationFailedException;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;
import com.solbevo.vdi.sessionclientapi.SessionNotActiveException;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.NamingException;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class AgentAutoUpgradeJMSHelper {

    private static final Logger log = Logger.getLogger(AgentAutoUpgradeJMSHelper.class);

    /**
     * Timeout given to SDMessageManager for each start and cancel message.
     */
    private static final int AGENT_UPDATE_COMMAND_TIMEOUT = 30_000;
    /**
     * Minutes after BATCH_START_TIME before an in-progress machine is cancelled and marked
     * TASK_TIME_PERIOD_EXPIRED.
     */
    private static final int AGENT_UPDATE_TIMEOUT_IN_MINUTES = 60;

    private static final String AAU_AGENT_INSTALLER_FLAG = "HORIZON_AGENT_AAU=1";
    private static final String AAU_AGENT_AWS_RDS_INSTALLER_FLAG = "HORIZON_AGENT_AAU=1 VDM_SKIP_BROKER_REGISTRATION=1 VDM_SKIP_ADD_LDAP_MACHINE_ENTRY=1";
    private static final String DEEM_AGENT_DEFAULT_INSTALLER_FLAG = "INTEGRATION=HorizonAgent REBOOT=ReallySuppress";
    private static final String AAU_AGENT_PRE_FLIGHT_ENABLE_FLAG = "PREFLIGHTCHECK_ENABLED=2";
    private static final String AAU_AGENT_PRE_FLIGHT_DISABLE_FLAG = "PREFLIGHTCHECK_ENABLED=0";

    private static final AgentAutoUpgradeJMSHelper INSTANCE = new AgentAutoUpgradeJMSHelper();

    private AgentAutoUpgradeJMSHelper() {
    }

    public static AgentAutoUpgradeJMSHelper getInstance() {
        return INSTANCE;
    }

   
    /**
     * Handles the failure case for a machine upgrade.
     * If the machine upgrade has failed, it updates the failedMachineDnsData map and removes the machine from maintenance mode.
     * @param mInfo The machine information.
     * @param failedMachineDnsData The map to store failed machine DNs and their error messages.
     * @param taskId The task ID of the upgrade.
     * @param result The result of the upgrade.
     * @param state The state of the upgrade.
     * @param errorCode The error code of the upgrade.
     * @return True if the machine upgrade has failed, false otherwise.
     */
    private boolean handleUpgradeFailure(MachineInformation mInfo, Map<String, Object> failedMachineDnsData, String taskId, String result, String state, String errorCode) {
        if (isMachineUpgradeFailed(mInfo, result, state, taskId)) {
            String agentErrorCode = getMachineUpgradeFailureError(mInfo, errorCode);
            String errorDesc = getMachineUpgradeFailureError(mInfo, "ERRORDESC");
            String errorMessage = agentErrorCode;
            // A missing code or description reads as "". For example, code "E1" with description
            // "disk full" is stored as "E1-disk full", and a blank description leaves just "E1".
            if (errorDesc != null && !errorDesc.isBlank()) {
                errorMessage = agentErrorCode + "-" + errorDesc;
            }
            failedMachineDnsData.put(mInfo.getNormalizedItemDn(), errorMessage);
            takeMachineOutOfMaintenanceMode(mInfo);
            return true;
        }
        return false;
    }

    /**
     * Handles the timeout case for a machine upgrade.
     * If the machine upgrade has timed out, it updates the failedMachineDnsData map and cancels the upgrade on the machine.
     * @param mInfo The machine information.
     * @param failedMachineDnsData The map to store failed machine DNs and their timeout errors.
     * @param taskTrackerEntity The task tracker entity containing upgrade task details.
     * @param updateID The update ID of the upgrade.
     * @param taskId The task ID of the upgrade.
     * @return True if the machine upgrade has timed out, false otherwise.
     */
    private boolean handleUpgradeTimeout(MachineInformation mInfo, Map<String, Object> failedMachineDnsData, AgentAutoUpgradeTaskTrackerEntity taskTrackerEntity, String updateID, String taskId) {
        // Because of that truncation, this fires only once at least 61 whole minutes have passed
        // since BATCH_START_TIME was stored. For example, -60 does not pass and -61 does.
        if (getRemainingTimeInMinutes(taskTrackerEntity.getBatchStartTime()) < -AGENT_UPDATE_TIMEOUT_IN_MINUTES) {
            log.debug("Agent upgrade timedout cancelling the upgrade on machine {}, updateId: {}", mInfo.getName(), taskId);
            failedMachineDnsData.put(mInfo.getNormalizedItemDn(), ErrorType.TASK_TIME_PERIOD_EXPIRED);
            cancelAnyExistingUpgradeOnMachine(mInfo, updateID);
            takeMachineOutOfMaintenanceMode(mInfo);
            return true;
        }
        return false;
    }

    /**
     * Handles the success case for a machine upgrade.
     * If the machine upgrade has succeeded, it updates the succeededMachineDns list and removes the machine from maintenance mode.
     * @param mInfo The machine information.
     * @param succeededMachineDns The list to store succeeded machine DNs.
     * @param result The result of the upgrade.
     * @param state The state of the upgrade.
     * @param taskId The task ID of the upgrade.
     * @return True if the machine upgrade has succeeded, false otherwise.
     */
    private boolean handleUpgradeSuccess(MachineInformation mInfo, List<String> succeededMachineDns, String result, String state, String taskId) {
        if (isMachineUpgradeSucceeded(mInfo, result, state, taskId)) {
            succeededMachineDns.add(mInfo.getNormalizedItemDn());
            takeMachineOutOfMaintenanceMode(mInfo);
            return true;
        }
        return false;
    }

    /**
     * Attempts to kill the session for a given remote session and machine information.
     * Failures are only logged.
     *
     * @param remoteSession The remote session to be killed.
     * @param machineInformation The machine information associated with the session.
     */
    private void attemptToKillSession(RemoteSession remoteSession, MachineInformation machineInformation) {
        try {
            remoteSession.killSession();
        } catch (SessionNotActiveException | OperationFailedException ex) {
            log.trace("Cannot kill session for {}: {}", machineInformation.getName(), ex.getMessage());
        }
    }

    /**
     * Logs out or kills a session for a given remote session and machine information.
     *
     * @param remoteSession The remote session to be logged out or killed.
     * @param machineInformation The machine information associated with the session.
     * @throws SessionNotActiveException If the session is not active.
     * @throws OperationFailedException If the operation to logout or kill the session fails.
     */
    private void logoutOrKillSession(RemoteSession remoteSession, MachineInformation machineInformation) throws SessionNotActiveException, OperationFailedException {
        // Only a blocked logoff falls back to killing the session. Other failures propagate and
        // are caught per session by the caller, so the remaining sessions are still processed.
        try {
            remoteSession.logoutSession();
        } catch (OperationFailedException.LogoffBlockedException e) {
            log.trace("Cannot log off blocked session for {}. Trying to kill session.", machineInformation.getName());
            attemptToKillSession(remoteSession, machineInformation);
        }
    }

    /**
     * Logs out all active sessions for a given machine.
     *
     * @param machineInformation The machine information containing the active sessions to be logged out.
     */
    private void logoutActiveSessions(MachineInformation machineInformation) {
        if (machineInformation.isEmptyOrNoSessions()) {
            return;
        }
        List<SessionInformation> activeSessions = machineInformation.getListOfActiveSessions();
        log.trace("Logging out active sessions for machine {}", machineInformation.getName());
        for (SessionInformation activeSession : activeSessions) {
            try {
                RemoteSession remoteSession = activeSession.generateRemoteSession();
                log.trace("Logging out remote session {}", remoteSession.getSessionId());
                logoutOrKillSession(remoteSession, machineInformation);
            } catch (Exception e) {
                log.trace("Error processing machine {}: {}", machineInformation.getName(), e.getMessage());
                log.trace("Error processing machine:{}", e);
            }
        }
    }

    /**
     * Processes machines for update by logging out active sessions, cancelling existing upgrades, and sending start agent update messages.
     *
     * @param machinesToBeProcessedForUpdate List of machines ready for update
     * @param taskLdapEntity The LDAP entity containing task configuration
     * @param updateId The update ID to track the update task
     */
    private void processMachinesForUpdate(
            List<MachineInformation> machinesToBeProcessedForUpdate,
            AgentAutoUpgradeTaskLdapEntity taskLdapEntity,
            String updateId) {

        if (machinesToBeProcessedForUpdate == null || machinesToBeProcessedForUpdate.isEmpty()) {
            log.trace("No machines available to process for update.");
            return;
        }

        // Build the update command once from the first machine and use it for all the machines
        MachineInformation firstMachineInformation = machinesToBeProcessedForUpdate.get(0);
        // The installer flags depend on the first machine's pool. Every machine in the batch
        // receives that machine's registration flags, whatever its own pool type is.
        Element startAgentUpdateParams = getXmlParamsForStartAgentUpdate(taskLdapEntity, firstMachineInformation);
        if (startAgentUpdateParams == null) {
            log.debug("Installer metadata could not be parsed, no machine is processed for update.");
            return;
        }

        // Process each machine in parallel
        machinesToBeProcessedForUpdate.parallelStream().forEach((machineInformation) -> {
            try {
                putMachineInMaintenanceMode(machineInformation);
                logoutActiveSessions(machineInformation);
                cancelAnyExistingUpgradeOnMachine(machineInformation, updateId);
                sendStartAgentUpdateMessageToMachine(machineInformation, startAgentUpdateParams);
            } catch (Exception e) {
                log.trace("Error processing machine {}: {}", machineInformation.getName(), e);
            }
        });
    }

    /**
     * Cancels any in-progress machines and updates their status to CANCELLED.
     *
     * @param inProgressMachineDns List of in-progress machine DNs to be cancelled
     * @param machineStateUpdaterMap Map to track machine state updates
     * @param taskId The task ID for the upgrade request
     */
    private void cancelInProgressMachines(List<String> inProgressMachineDns, Map<AAUMachineState, Object> machineStateUpdaterMap, String taskId) {
        if (!inProgressMachineDns.isEmpty()) {
            log.debug("Agent upgrade failed count reaches the failure threshold, cancelling agent upgrade for in-progress machines or rdsservers");
            Element cancelUpdateParams = getXmlParamsForCancelAgentUpdate(taskId);

            // Cancel the update on each machine that still exists
            inProgressMachineDns.stream()
                    .map(this::getMachineInformationByDn)
                    .filter(Objects::nonNull)
                    .forEach(machineInformation -> {
                        sendCancelAgentUpdateMessageToMachine(machineInformation, cancelUpdateParams);
                        takeMachineOutOfMaintenanceMode(machineInformation);
                    });

            Map<String, Object> cancelledMap = inProgressMachineDns.stream()
                    .collect(Collectors.toMap(dn -> dn, error -> ErrorType.FAILURE_THRESHOLD_REACHED));
            // This replaces any CANCELLED entry for this pass. Clearing the list afterwards leaves
            // IN_PROGRESS empty, which lets the task state below become COMPLETED once nothing is
            // left not started.
            machineStateUpdaterMap.put(AAUMachineState.CANCELLED, getMachineStateUpdaterListFromMap(cancelledMap));
            inProgressMachineDns.clear();
        }
    }

    /**
     * Handles machines that were not started when failure threshold is reached.
     *
     * @param taskTrackerEntity The task tracker entity containing task details
     * @param skippedMachineDnsData Map to track skipped machines
     * @param machineStateUpdaterMap Map to track machine state updates
     */
    private void handleNotStartedMachines(AgentAutoUpgradeTaskTrackerEntity taskTrackerEntity, Map<String, Object> skippedMachineDnsData, Map<AAUMachineState, Object> machineStateUpdaterMap) {
        if (!taskTrackerEntity.getNotStartedMachineOrRdsServerDns().isEmpty()) {
            log.debug("Agent upgrade failed count reaches the failure threshold, skipping agents upgrade for not started machines or rdsservers");
            skippedMachineDnsData.putAll(taskTrackerEntity.getNotStartedMachineOrRdsServerDns().stream()
                    .collect(Collectors.toMap(dn -> dn, error -> ErrorType.FAILURE_THRESHOLD_REACHED)));
            // skippedMachineDnsData still holds the entries added earlier in this call, so this
            // replaces the SKIPPED entry put above with a superset.
            machineStateUpdaterMap.put(AAUMachineState.SKIPPED, getMachineStateUpdaterListFromMap(skippedMachineDnsData));
            // null here overrides the NOT_STARTED list put earlier in this call.
            machineStateUpdaterMap.put(AAUMachineState.NOT_STARTED, null);
        }
    }

    /**
     * Runs one pass of a task. If nothing is in progress, it starts the next batch. It then
     * settles the in-progress machines as failed, timed out or succeeded, applies the failure
     * threshold, and writes every change in a single updateTaskTracker call.
     */
    public void sendStartAgentUpdateMessageForTask(String taskId) throws NamingException {
        final AgentAutoUpgradeTaskTrackerEntity taskTrackerEntity = AgentAutoUpgradeTrackerHelper.getInstance().getTaskTrackerEntity(taskId);
        // These are key names in each machine's agent upgrade status map, not values.
        final String state = "STATE";
        final String result = "RESULT";
        final String updateID = "UPDATEID";
        final String errorCode = "ERRORCODE";
        final AgentAutoUpgradeTaskLdapEntity taskLdapEntity = AgentAutoUpgradeLdapHelper.getInstance().getTaskLdapEntity(taskId);
        final boolean skipLoggedInUsers = taskLdapEntity.isSkipForLoggedInUser();

        final Map<AAUMachineState, Object> machineStateUpdaterMap = new EnumMap<>(AAUMachineState.class);
        // This is a copy, so entries already skipped are kept and new ones are added on top.
        final Map<String, Object> skippedMachineDnsData = new HashMap<>(taskTrackerEntity.getSkippedMachineOrRdsServerDnsData());
        List<String> inProgressMachineDns = taskTrackerEntity.getInProgressMachineOrRdsServerDns();
        final Map<AAUTaskTrackerAttr, Object> taskTrackerUpdaterMap = taskTrackerEntity.toTaskTrackerMap();

        if (inProgressMachineDns.isEmpty()) {
            log.debug("Scheduling AAU task {} for upgrade", taskId);
            List<String> notStartedMachineDns = taskTrackerEntity.getNotStartedMachineOrRdsServerDns();

            // Get the list of not started machine DNs that do not exist in the DesktopTracker
            List<String> deletedNotStartedMachineDns = notStartedMachineDns.stream()
                    .filter(dn -> getMachineInformationByDn(dn) == null)
                    .toList();

            if (!deletedNotStartedMachineDns.isEmpty()) {
                log.trace("Found {} deleted machines in not started list, marking as skipped", deletedNotStartedMachineDns.size());
                deletedNotStartedMachineDns.forEach(dn -> skippedMachineDnsData.put(dn, ErrorType.MACHINE_NOT_FOUND));
                // Machines missing from DesktopTracker are taken out before the batch is cut, so
                // they never use up a batch slot.
                notStartedMachineDns.removeAll(deletedNotStartedMachineDns);
            }

            final int itemsToProcess = Math.min(notStartedMachineDns.size(), getBatchCount(taskTrackerEntity.getAllMachineOrRdsServerDns().size(), taskTrackerEntity.getBatchSize()));
            // A batch count of 0 happens when the percentage of a small pool rounds down, and then
            // the whole not-started list is taken. batch is a subList view of
            // notStartedMachineDns. It must not be used after the removeAll calls below, which
            // structurally change the backing list.
            final List<String> batch = (itemsToProcess != 0) ? notStartedMachineDns.subList(0, itemsToProcess) : notStartedMachineDns;

            // partitioningBy always yields both the true and false keys, so neither list read
            // below is null. DNs with no MachineInformation are dropped here, after being recorded
            // as skipped above.
            final Map<Boolean, List<MachineInformation>> isSkippedToMachineInformationMap = batch.stream().map(this::getMachineInformationByDn).filter(Objects::nonNull).collect(Collectors.partitioningBy(machineInformation -> isMachineToBeSkippedForUpdate(machineInformation,
                skipLoggedInUsers)));

            final List<MachineInformation> machinesToBeSkipped = isSkippedToMachineInformationMap.get(true);
            final List<MachineInformation> machinesToBeProcessedForUpdate = isSkippedToMachineInformationMap.get(false);

            // Store the current time of when the machines in this batch will start updating
            taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.BATCH_START_TIME, System.currentTimeMillis());

            // Process machines for update
            final String updateId = updateID;
            processMachinesForUpdate(machinesToBeProcessedForUpdate, taskLdapEntity, updateId);

            // Process skipped machines
            skippedMachineDnsData.putAll(machinesToBeSkipped.stream().collect(Collectors.toMap(InformationBase::getNormalizedItemDn, error -> ErrorType.AGENT_LOGGED_IN_USERS)));
            Optional.ofNullable(skippedMachineDnsData)
                    .filter(data -> !data.isEmpty())
                    .ifPresent(data -> {
                        machineStateUpdaterMap.put(AAUMachineState.SKIPPED, getMachineStateUpdaterListFromMap(data));
                        // Removes every skipped DN from not-started, including ones skipped on
                        // earlier passes and ones just found missing.
                        notStartedMachineDns.removeAll(data.keySet());
                    });
            
            // From here on, inProgressMachineDns is a new list holding only the machines this
            // batch actually sent an update to.
            inProgressMachineDns = machinesToBeProcessedForUpdate.stream().map(InformationBase::getNormalizedItemDn).collect(Collectors.toList());
            notStartedMachineDns.removeAll(inProgressMachineDns);
            machineStateUpdaterMap.put(AAUMachineState.NOT_STARTED, notStartedMachineDns);
        }

        // Process in-progress machines
        final List<String> inProgressMachineDnsSnapshot = new ArrayList<>(taskTrackerEntity.getInProgressMachineOrRdsServerDns());
        final List<MachineInformation> machinesInProgress = inProgressMachineDnsSnapshot.stream()
                .map(this::getMachineInformationByDn)
                .filter(Objects::nonNull)
                .toList();

        Map<String, Object> failedMachineDnsData = new HashMap<>();
        List<String> succeededMachineDns = new ArrayList<>();
        failedMachineDnsData.putAll(taskTrackerEntity.getFailedMachineOrRdsServerDnsData());
        succeededMachineDns.addAll(taskTrackerEntity.getSucceededMachineOrRdsServerDns());

        // Get the list of in-progress machine DNs that do not exist in the DesktopTracker
        List<String> deletedMachineDns = inProgressMachineDnsSnapshot.stream()
                .filter(dn -> getMachineInformationByDn(dn) == null)
                .toList();

        // Missing in-progress machines count toward the failure threshold. Their DNs leave the
        // in-progress list through the failed-map removal below.
        if (!deletedMachineDns.isEmpty()) {
            log.debug("Found {} deleted machines in progress list, marking as failed", deletedMachineDns.size());
            deletedMachineDns.forEach(dn -> failedMachineDnsData.put(dn, ErrorType.MACHINE_NOT_FOUND));
        }

        for (MachineInformation mInfo:machinesInProgress) {
            // The order matters and the checks short-circuit. A reported failure wins over the
            // timeout, and the timeout wins over success, so a machine that reports OK after the
            // deadline is still recorded as failed. The threshold check runs only when none of the
            // three matched, and it only logs.
            if (!handleUpgradeFailure(mInfo, failedMachineDnsData, taskId, result, state, errorCode)
                    && !handleUpgradeTimeout(mInfo, failedMachineDnsData, taskTrackerEntity, updateID, taskId)
                    && !handleUpgradeSuccess(mInfo, succeededMachineDns, result, state, taskId)
                    && isFailureThresholdReached(failedMachineDnsData.size(), taskTrackerEntity)) {
                log.debug("Failure threshold reached, failed machines count {}", failedMachineDnsData.size());
            }
        }

        if (!failedMachineDnsData.isEmpty()) {
            log.debug("Agent upgrade failed on machines {} ", failedMachineDnsData);
            // failedMachineDnsData also holds failures from earlier passes. Removing them again is
            // harmless.
            inProgressMachineDns.removeAll(failedMachineDnsData.keySet());
            machineStateUpdaterMap.put(AAUMachineState.FAILED, getMachineStateUpdaterListFromMap(failedMachineDnsData));
        }

        if (!succeededMachineDns.isEmpty()) {
            log.debug("Agent auto upgrade succeeded on machines {} ", succeededMachineDns);
            inProgressMachineDns.removeAll(succeededMachineDns);
            machineStateUpdaterMap.put(AAUMachineState.SUCCEEDED, succeededMachineDns);

        }

        // The failed count includes failures kept from earlier passes and in-progress machines no
        // longer in DesktopTracker. Cancelling runs only after failed and succeeded DNs were
        // removed above, so only still-running machines get a cancel.
        if (isFailureThresholdReached(failedMachineDnsData.size(), taskTrackerEntity)) {
            // Cancel in-progress machines
            cancelInProgressMachines(inProgressMachineDns, machineStateUpdaterMap, taskId);

            // Handle not started machines
            handleNotStartedMachines(taskTrackerEntity, skippedMachineDnsData, machineStateUpdaterMap);
        }

        // The task completes only when nothing is in progress and the entity's not-started list is
        // empty.
        final AAUTaskState taskState = inProgressMachineDns.isEmpty()
                && taskTrackerEntity.getNotStartedMachineOrRdsServerDns().isEmpty()
                ? AAUTaskState.COMPLETED : AAUTaskState.IN_PROGRESS;
        taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.AAU_TASK_STATE, taskState.toString());
        machineStateUpdaterMap.put(AAUMachineState.IN_PROGRESS, inProgressMachineDns);

        // Update the number of in-progress machines and current task state
        AgentAutoUpgradeTrackerHelper.getInstance().updateTaskTracker(taskId, taskTrackerUpdaterMap, machineStateUpdaterMap);
    }

    private boolean isFailureThresholdReached(int failureCount, AgentAutoUpgradeTaskTrackerEntity taskTrackerEntity) {
        // The failureCount > 0 guard stops a threshold that rounds to 0 from counting as reached
        // with no failures. For example, 2% of 10 is 0.2, which rounds to 0, while 25% of 10 is
        // 2.5, which rounds to 3 failures.
        return failureCount > 0 && failureCount >= getFailureThresholdCount(taskTrackerEntity.getAllMachineOrRdsServerDns().size(), taskTrackerEntity.getFailureThreshold());
    }

    /*
     * Get the number of machines to be updated in this batch
     */
    private int getBatchCount(int totalCount, float batchSize) {
        // batchSize is a percentage of all machines in the task, not of those still waiting, and
        // Math.round rounds half up. For example, 20% of 12 gives 2.4, which rounds to 2, and 5%
        // of 8 gives 0.4, which rounds to 0.
        return Math.round((batchSize / 100) * totalCount);
    }

    private int getFailureThresholdCount(int totalCount, float failureThreshold) {
        return Math.round((failureThreshold / 100) * totalCount);
    }

    private void cancelAnyExistingUpgradeOnMachine(MachineInformation machineInformation, String updateID) {
        // updateID is the key name "UPDATEID", so this looks up the update id the machine
        // currently reports. That id is the one cancelled, and nothing is sent if the machine
        // reports none.
        String currentUpgradeTaskOnMachine = (String) machineInformation.getAgentUpgradeStatusMap().get(updateID);
        if (currentUpgradeTaskOnMachine != null) {
            Element cancelAgentUpdateParams = getXmlParamsForCancelAgentUpdate(currentUpgradeTaskOnMachine);
            sendCancelAgentUpdateMessageToMachine(machineInformation, cancelAgentUpdateParams);
        }
    }

    private boolean isMachineUpgradeFailed(MachineInformation mInfo, String result, String state,
                                           String taskId) {

        // Only status entries reporting this task's UPDATEID count. Results left by an earlier
        // update on the same machine are ignored.
        if (!taskId.equals(mInfo.getAgentUpgradeStatusMap().get("UPDATEID"))) {
            return false;
        }

        String agentResult = (String) mInfo.getAgentUpgradeStatusMap().getOrDefault(result, "");
        String agentState = (String) mInfo.getAgentUpgradeStatusMap().getOrDefault(state, "");
        // A FAILURE or PREFLIGHTCHECK_FAILURE result counts only in the DOWNLOAD, UPDATING or DONE
        // states. In any other state the machine stays in progress.
        if (!AgentUpgradeResult.FAILURE.name().equals(agentResult) && !AgentUpgradeResult.PREFLIGHTCHECK_FAILURE.name().equals(agentResult)) {
            return false;
        } else {
            return AgentUpgradeState.DOWNLOAD.name().equals(agentState) ||
                    AgentUpgradeState.UPDATING.name().equals(agentState) ||
                    AgentUpgradeState.DONE.name().equals(agentState);
        }
    }

    private boolean isMachineUpgradeSucceeded(MachineInformation mInfo, String result, String state,
                                              String taskId) {
        // Success needs all three conditions: this task's UPDATEID, result OK, and state DONE.
        return taskId.equals(mInfo.getAgentUpgradeStatusMap().get("UPDATEID")) &&
                mInfo.getAgentUpgradeStatusMap().getOrDefault(result, "").equals(AgentUpgradeResult.OK.name())
                && mInfo.getAgentUpgradeStatusMap().getOrDefault(state, "").equals(AgentUpgradeState.DONE.name());
    }

    private String getMachineUpgradeFailureError(MachineInformation mInfo, String errorCode) {
        return (String) mInfo.getAgentUpgradeStatusMap().getOrDefault(errorCode, "");
    }

    private boolean isSkipRegistrationParameterRequired(PoolInformation poolInfo) {
        log.trace("Machine is from aws={}, farm={}, manual_farm={}, manual_pool={}, unmanaged_manual_pool={}", poolInfo.isAwsProvisioned(), poolInfo.isFarm(),
                poolInfo.isManualFarm(), poolInfo.isManualPool(), poolInfo.isUnmanagedManualPool());
        // Registration is skipped for AWS-provisioned pools, manual farms, manual pools and
        // unmanaged manual pools.
        return poolInfo.isAwsProvisioned() || (poolInfo.isFarm() && poolInfo.isManualFarm()) || poolInfo.isManualPool() || poolInfo.isUnmanagedManualPool();
    }

    /**
     * Determines from the machine's pool whether broker registration must be skipped and returns the appropriate AAU Agent installer flag.
     * @param machineInformation The machine information to check.
     * @return The AAU Agent installer flag to use.
     */
    private String determineDefaultParamsForHorizonAgent(MachineInformation machineInformation) {
        // Without a machine or pool to inspect, the plain AAU flag is used.
        if (machineInformation == null) {
            return AAU_AGENT_INSTALLER_FLAG;
        }
        
        PoolInformation poolInfo = machineInformation.getPoolInformation();
        if (poolInfo == null) {
            return AAU_AGENT_INSTALLER_FLAG;
        }
        
        try {
            if (isSkipRegistrationParameterRequired(poolInfo)) {
                return AAU_AGENT_AWS_RDS_INSTALLER_FLAG;
            }
        } catch (Exception e) {
            log.trace("Error while determining default params for machine: {}", machineInformation.getName(), e);
        }
        
        return AAU_AGENT_INSTALLER_FLAG;
    }
    
    /**
     * Configures the agent type and installer options in the XML root element.
     * If the agent type is not set, it defaults to HORIZON_AGENT.
     * If the agent type is DEEM, it adds the DEEM_AGENT_DEFAULT_INSTALLER_FLAG to the options.
     * If the agent type is HORIZON_AGENT, it adds the installer flag determined from the machine's pool to the options.
     *
     * @param rootElement            The root XML element to configure.
     * @param taskLdapEntity         The task LDAP entity containing installation parameters.
     * @param machineInformation     The machine information for determining installer flags.
     */
    private void configureAgentTypeAndOptions(Element rootElement, AgentAutoUpgradeTaskLdapEntity taskLdapEntity, MachineInformation machineInformation) {
        if (rootElement == null) {
            log.debug("Root element is null, cannot configure agent type and options.");
            return;
        }
        // Set agent type explicitly. If not agent type not found at installerMetadata then set default agent type as HORIZON_AGENT.
        Element agentType = rootElement.element("TYPE");
        if (agentType == null) {
            agentType = DocumentHelper.createElement("TYPE");
            rootElement.add(agentType);
        }
        String agentTypeText = agentType.getStringValue();
        if (agentTypeText == null || agentTypeText.isEmpty()) {
            // When the metadata gives no TYPE, HORIZON_AGENT is assumed and written back into the
            // element.
            agentTypeText = AAUAgentType.HORIZON_AGENT.getAgentType();
            agentType.setText(agentTypeText);
        }
        // check the custom installer parameters field for presence of PREFLIGHTCHECK_ENABLED=0
        // if found, it comes with the custom parameters, else add PREFLIGHTCHECK_ENABLED=2
        String customParams = Objects.toString(taskLdapEntity.getCustomInstallParameters(), "").trim();
        // This is a plain substring check. When the custom parameters already carry the disable
        // flag, the enable flag is left out so the installer never receives both.
        boolean preflightDisabled = customParams.contains(AAU_AGENT_PRE_FLIGHT_DISABLE_FLAG);
        StringBuilder defaultParams = new StringBuilder();
        if (!preflightDisabled) {
            defaultParams.append(AAU_AGENT_PRE_FLIGHT_ENABLE_FLAG);
        }
        // Agent types other than DEEM and HORIZON_AGENT get no type-specific flag, only the
        // preflight flag.
        if (AAUAgentType.DEEM.getAgentType().equals(agentTypeText)) {
            defaultParams.append(" ").append(DEEM_AGENT_DEFAULT_INSTALLER_FLAG);
        } else if (AAUAgentType.HORIZON_AGENT.getAgentType().equals(agentTypeText)) {
            // Determine the appropriate AAU Agent installer flag based on machine type
            String aauAgentFlag = determineDefaultParamsForHorizonAgent(machineInformation);
            defaultParams.append(" ").append(aauAgentFlag);
        }
        Element options = rootElement.element("OPTIONS");
        if (options == null) {
            options = DocumentHelper.createElement("OPTIONS");
            rootElement.add(options);
        }
        String metadataOptionsText = options.getStringValue();
        List<String> optionParts = new ArrayList<>();
        if (defaultParams.length() > 0) {
            optionParts.add(defaultParams.toString());
        }
        if (metadataOptionsText != null && !metadataOptionsText.trim().isEmpty()) {
            optionParts.add(metadataOptionsText.trim());
        }
        if (customParams != null && !customParams.trim().isEmpty()) {
            optionParts.add(customParams.trim());
        }
        // Parts are joined in this order: defaults, then the metadata OPTIONS, then the custom
        // parameters. For example, a non-manual Horizon pool with metadata "A=1" and custom "B=2"
        // gives "PREFLIGHTCHECK_ENABLED=2 HORIZON_AGENT_AAU=1 A=1 B=2".
        String finalOptions = String.join(" ", optionParts);
        options.setText(finalOptions);
    }

    private Element getXmlParamsForStartAgentUpdate(AgentAutoUpgradeTaskLdapEntity taskLdapEntity, MachineInformation machineInformation) {
        try {
            // parse the metadata from xml format to root, without DOCTYPE declarations or external entities
            String metadata = taskLdapEntity.getInstallerPackageMetadata();
            SAXReader reader = new SAXReader();
            // DOCTYPE declarations and external entities are turned off before parsing the stored
            // metadata.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Element rootElement = reader.read(new StringReader(metadata)).getRootElement();
            addTextElement(rootElement, "UPDATEID", taskLdapEntity.getId());
            // If agent type is DEEM, add DEEM_AGENT_DEFAULT_INSTALLER_FLAG to the OPTIONS in metadata
            // use the dynamic method to determine the appropriate HORIZON_AGENT flag based on machine information
            configureAgentTypeAndOptions(rootElement, taskLdapEntity, machineInformation);
            // add MAXDOWNLOADANDUPGRADERETRY to the xml params
            addTextElement(rootElement, "MAXDOWNLOADANDUPGRADERETRY", "2");
            return rootElement;
        } catch (DocumentException | SAXException e) {
            log.debug("Error occurred while parsing metadata", e);
            // On a parse failure no parameters are returned, and no machine is processed.
            return null;
        }
    }

    private static void addTextElement(Element rootElement, String name, String value) {
        Element element = DocumentHelper.createElement(name);
        element.setText(value);
        rootElement.add(element);
    }

    private boolean isMachineToBeSkippedForUpdate(MachineInformation machineInformation,
                                                  boolean skipLoggedInUsers) {
        // A held machine is always skipped, whatever skipLoggedInUsers says. Disconnected sessions
        // count as logged-in users.
        if (DesktopTracker.getInstance().isMachineHeld(machineInformation.getCn())) {
            return true;
        }
        if (skipLoggedInUsers) {
            return machineInformation.getActiveSessions() > 0 || machineInformation.getDisconnectedSessions() > 0;
        }
        return false;
    }

    private void sendStartAgentUpdateMessageToMachine(MachineInformation machineInformation,
                                                      Element startUpdateParams) {
        String normalizedMachineDn = machineInformation.getNormalizedItemDn();
        String serverGroupDn = machineInformation.getServerPoolDn();
		startUpdateParams = startUpdateParams.createCopy(); // work on a copy, the same element is shared by parallel callers
        log.trace("Sending start agent update message {} to machine {}", startUpdateParams.asXML(), normalizedMachineDn);
        SDMessageManager sdMessageManager = new SDMessageManager(normalizedMachineDn, AGENT_UPDATE_COMMAND_TIMEOUT, serverGroupDn);
        Map<String, Element> startAgentUpdateResponse = sdMessageManager.sendXmlMessage("StartAgentUpdate", startUpdateParams);
        log.trace("Started agent update, response {}", startAgentUpdateResponse);
    }

    public void sendCancelAgentUpdateMessageForTask(String taskId, ErrorType errorType) {
        final AgentAutoUpgradeTaskTrackerEntity taskTrackerEntity = AgentAutoUpgradeTrackerHelper.getInstance().getTaskTrackerEntity(taskId);
        Element cancelUpdateParams = getXmlParamsForCancelAgentUpdate(taskId);
        List<String>  machineDns = taskTrackerEntity.getInProgressMachineOrRdsServerDns();
        // With nothing in progress, this returns before any tracker update. The not-started
        // machines and the task state are then left as they were.
        if (machineDns == null || machineDns.isEmpty()) {
            return;
        }
        log.debug("Cancelling the upgrade task Id {} ", taskId);
        machineDns.stream()
                .map(this::getMachineInformationByDn)
                .filter(Objects::nonNull)
                .forEach(machineInformation -> {
                            sendCancelAgentUpdateMessageToMachine(machineInformation, cancelUpdateParams);
                            takeMachineOutOfMaintenanceMode(machineInformation);
                        }
                );
        Map<AAUTaskTrackerAttr, Object> taskTrackerUpdaterMap = taskTrackerEntity.toTaskTrackerMap();
        taskTrackerUpdaterMap.put(AAUTaskTrackerAttr.AAU_TASK_STATE, AAUTaskState.COMPLETED.toString());
        Map<AAUMachineState, Object> machineStateUpdaterMap = new EnumMap<>(AAUMachineState.class);

        // Every in-progress machine moves to CANCELLED and every not-started machine moves to
        // SKIPPED, both with the given errorType. Both source lists are therefore passed as null.
        machineStateUpdaterMap.put(AAUMachineState.IN_PROGRESS, null);
        Map<String, Object> cancelledMachineDnsData = new HashMap<>(taskTrackerEntity.getCancelledMachineOrRdsServerDnsData());
        // Existing cancelled entries are kept, and a DN already present takes the new errorType.
        cancelledMachineDnsData.putAll(machineDns.stream().collect(Collectors.toMap(dn -> dn, error -> errorType)));
        machineStateUpdaterMap.put(AAUMachineState.CANCELLED, getMachineStateUpdaterListFromMap(cancelledMachineDnsData));

        Map<String, Object> skippedMachineDnsData = new HashMap<>(taskTrackerEntity.getSkippedMachineOrRdsServerDnsData());
        skippedMachineDnsData.putAll(taskTrackerEntity.getNotStartedMachineOrRdsServerDns().stream().collect(Collectors.toMap(dn -> dn, error -> errorType)));
        machineStateUpdaterMap.put(AAUMachineState.SKIPPED, getMachineStateUpdaterListFromMap(skippedMachineDnsData));

        machineStateUpdaterMap.put(AAUMachineState.NOT_STARTED, null);
        AgentAutoUpgradeTrackerHelper.getInstance().updateTaskTracker(taskId, taskTrackerUpdaterMap, machineStateUpdaterMap);

    }

    private Element getXmlParamsForCancelAgentUpdate(String taskId) {
        Element rootElement = DocumentHelper.createElement("ROOT");
        Element updateIdElement = DocumentHelper.createElement("UPDATEID");
        updateIdElement.setText(taskId);
        rootElement.add(updateIdElement);
        return rootElement;
    }

    private void sendCancelAgentUpdateMessageToMachine(MachineInformation machineInformation,
                                                       Element cancelUpdateParams) {
        String normalizedMachineDn = machineInformation.getNormalizedItemDn();
        String serverGroupDn = machineInformation.getServerPoolDn();
		cancelUpdateParams = cancelUpdateParams.createCopy(); // work on a copy, the same element is shared by parallel callers
        log.trace("Sending cancel agent update message {} to machine {}", cancelUpdateParams.asXML(),
                normalizedMachineDn);
        SDMessageManager sdMessageManager = new SDMessageManager(normalizedMachineDn, AGENT_UPDATE_COMMAND_TIMEOUT, serverGroupDn);
        Map<String, Element> cancelAgentUpdateResponse = sdMessageManager.sendXmlMessage("CancelAgentUpdate",
                cancelUpdateParams);
        log.trace("Cancelled agent update, response {}", cancelAgentUpdateResponse);
    }

    private void putMachineInMaintenanceMode(MachineInformation machineInformation) {
        toggleMaintenanceModeForMachine(machineInformation, true);
    }

    private void takeMachineOutOfMaintenanceMode(MachineInformation machineInformation) {
        toggleMaintenanceModeForMachine(machineInformation, false);
    }

    private void toggleMaintenanceModeForMachine(MachineInformation machineInformation, boolean enter) {
        String vcDn = machineInformation.getPoolInformation().getVmVCDN();
        // Machines whose pool has no VC DN are never put into or taken out of maintenance mode.
        if (vcDn == null) {
            return;
        }
        try {
            ScheduledMaintenanceTask.ScheduledMaintenanceTaskBuilder.submit(machineInformation.getNormalizedItemDn(), vcDn, enter);
        } catch (ScheduledMaintenanceTask.ScheduledMaintenanceTaskException e) {
            log.debug("Could not toggle maintenance mode for machine {}", machineInformation.getNormalizedItemDn());
        }
    }   

    private MachineInformation getMachineInformationByDn(String machineDn) {
        return DesktopTracker.getInstance().getMachineInfoByNormalisedDn(machineDn);
    }
    
    /**
     * Returns the minutes from now until the given epoch-millisecond time, negative once that time
     * has passed. LocalDateTime.now() read as UTC gives epoch millis shifted by the local zone
     * offset, so the same offset is added to time before subtracting. TimeUnit.convert truncates
     * toward zero, so 60 minutes 59 seconds in the past yields -60.
     */
    private long getRemainingTimeInMinutes(long time) {
        long currentTime = LocalDateTime.now().toInstant(ZoneOffset.UTC).toEpochMilli();
        //Adding TimeZone offset to time, as currentTime is local time taken as UTC
        return TimeUnit.MINUTES.convert(time + TimeZone.getDefault().getOffset(time) - currentTime, TimeUnit.MILLISECONDS);
    }

}
