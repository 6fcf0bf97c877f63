/*
 * Starts, stops or restarts one machine's AWS workspace, chosen by operationType ("StartAWS",
 * "StopAWS" or "RestartAWS"). runTheOp marks the machine in transition and calls
 * initiatePowerOperation, which makes up to three attempts. Each attempt looks up the workspace,
 * skips the power call if it is already in the target state, issues the SDK call and then uses
 * waitForDesiredState to poll for the target state. Afterwards a start on a provisioned-no-spare
 * machine publishes READY or ERROR, and any failure goes to handleFailure. finishOperation always
 * runs.
 */
package com.solbevo.vdi.pendingoperations;

import com.solbevo.vdi.aws.sdk.handler.AwsSdkHandler;
import com.solbevo.vdi.aws.sdk.handler.WorkspacesClientSettings;
import com.solbevo.vdi.aws.sdk.model.AwsWorkspace;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import software.amazon.awssdk.services.workspaces.model.WorkspaceState;

public class AwsWorkspacePowerPO extends PendingOperation {

    private static final Logger log = Logger.getLogger(AwsWorkspacePowerPO.class);
    private static final Logger profilingLog = ProfilingLog.getLogger(AwsWorkspacePowerPO.class);

    private final AwsSdkHandler awsSdkHandler;

    private static final EventLogger events = new EventLogger();
    /**
     * Timeout passed both to waitForAvailableState and to waitForStoppedState.
     */
    private static final int AWS_QUERY_TIMEOUT_IN_SEC = 600;
    public static final int SESSION_REQUEST_TIMEOUT = 25000;

    public AwsWorkspacePowerPO(Driver driver) {
        super(driver);
        awsSdkHandler = AwsSdkHandler.getAwsSdkHandler(new WorkspacesClientSettings(driver.getRegion(),
                driver.getProviderId(), driver.getProviderKey()));
    }

    @Override
    protected void runTheOp() {
        try {
            NDC.push("AWSCore");
            prePowerOpActions();
            initiatePowerOperation();
        } catch (Exception e) {
            // Per-attempt errors are handled inside initiatePowerOperation. Anything that reaches
            // here is only logged, with no event and no state change.
            log.error("Failed to execute {} power operation on machine {}", operationType, vmInfo.getName(), e);
        } finally {
            finishOperation();
            NDC.pop();
        }
    }

    private void prePowerOpActions() {
        vmInfo.setInTransition(true);
    }

    /**
     * Turns the type into the verb used in messages; for example, "StopAWS" becomes "stop". Any
     * other type is returned unchanged.
     */
    private String getOperationName() {
        String operationName = operationType;
        switch (operationType) {
            case "StartAWS":
                operationName = "start";
                break;

            case "StopAWS":
                operationName = "stop";
                break;

            case "RestartAWS":
                operationName = "restart";
                break;
        }
        return operationName;
    }

    private final static int AWS_POWER_OPERATION_MAX_TRIES = 3;

    private void initiatePowerOperation() {
        String error = null;
        boolean opSucceeded = false;
        // The moid is the workspace id. It is wrapped in a one-element list because the SDK calls
        // take lists.
        String wsId = vmInfo.getMoid();
        List<String> workspaceIds = new ArrayList<>();
        workspaceIds.add(wsId);

        log.debug("Initiating operation {} on machine {} from pool {}. wsId:{}", operationType,
                vmInfo.getName(), poolInfo.getName(), workspaceIds.toString());

        // The profiling time covers all attempts together, including the polling waits.
        long taskStarted = TimeUtil.getElapsedTimeMillis();
        // The label lets the idle-skip case leave the loop from inside the switch. A plain break
        // there would only leave the switch.
        retryLoop:
        for (int i = 0; i < AWS_POWER_OPERATION_MAX_TRIES; i++) {
            try {
                List<AwsWorkspace> awsWorkspaces = awsSdkHandler.getWorkspaces(workspaceIds);

                // A missing workspace ends the loop at once without retrying, and leaves
                // opSucceeded false so the failure path runs.
                if (awsWorkspaces.isEmpty()) {
                    log.debug("AWS workspace not found. workspaceIds:{}", workspaceIds);
                    error = String.format("Failed to %s machine %s with workspaceId %s. Workspace not found.",
                            getOperationName(), vmInfo.getName(), wsId);
                    break;
                }

                // Check the current state; if it's already the desired state, skip the operation
                String wsState = awsWorkspaces.get(0).state;
                boolean succeeded = false;
                switch (operationType) {
                    case "StartAWS":
                        // An already AVAILABLE workspace skips the start call but still goes
                        // through waitForDesiredState, with its 45 second pause.
                        if (WorkspaceState.AVAILABLE.toString().equals(wsState)) {
                            log.debug("AWS workspace {} is already AVAILABLE", wsId);
                            succeeded = true;
                            break;
                        }
                        succeeded = awsSdkHandler.startWorkspaces(workspaceIds);

                        // POWERING_ON is published only for provisioned-no-spare machines, and
                        // only when the start request itself succeeded.
                        if (succeeded && vmInfo.isAwsProvisionedNoSpare()) {
                            vmInfo.publishStateChange(VmInformation.VmState.POWERING_ON);
                        }
                        break;
                    case "StopAWS":
                        if (WorkspaceState.STOPPED.toString().equals(wsState)) {
                            log.debug("AWS workspace {} is already STOPPED", wsId);
                            succeeded = true;
                            break;
                        }

                        // Skip stopping the workspace if the idle machine has become active again
                        if ("vmControlProvider".equals(taskInfo) &&
                                poolInfo.isAwsManualRunningMode() && !vmInfo.hasExceededIdleTimeout()) {
                            log.debug("Idle VM {} is now active, Skipping suspend", vmInfo.getName());
                            opSucceeded = true;
                            break retryLoop;
                        }

                        succeeded = awsSdkHandler.stopWorkspaces(workspaceIds);
                        break;
                    case "RestartAWS":
                        List<AwsWorkspace> workspaces = awsSdkHandler.rebootWorkspaces(workspaceIds);
                        // A restart succeeds when AWS returns a non-empty result whose first entry
                        // reports no failures. No state polling follows.
                        if (!workspaces.isEmpty() && !workspaces.get(0).hasFailures) {
                            succeeded = true;
                        }
                        break;
                    default:
                        // The exception is caught by the catch below and recorded as the error, so
                        // an unknown type is retried up to three times.
                        throw new IllegalArgumentException("Unknown operation type: " + operationType);
                }

                if (succeeded) {
                    log.debug("Successfully initiated operation {} on machine {}. workspaceId: {} ", operationType,
                            vmInfo.getName(), wsId);
                    if (waitForDesiredState()) {
                        opSucceeded = true;
                        break;
                    }
                }

                // Reached when the call or the wait did not succeed; for example, a second failed
                // attempt gives "... in 2/3 attempts.". The next attempt follows with no delay.
                error = String.format("Failed to %s machine %s with workspaceId %s in %s/%s attempts.", getOperationName(), vmInfo.getName(), wsId,
                        i + 1, AWS_POWER_OPERATION_MAX_TRIES);
            } catch (Exception e) {
                error = String.format("Failed to %s machine %s with workspaceId %s. Error: %s", getOperationName(), vmInfo.getName(), wsId,
                        e.getMessage());
                // waitForDesiredState restores the interrupt flag before rethrowing, so an
                // interrupted wait stops any further attempts.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }

            // Errors from all attempts except the last are logged as warnings. The last one is
            // logged by handleFailure.
            if (i < AWS_POWER_OPERATION_MAX_TRIES - 1) {
                log.warn(error);
            }
        }

        if (profilingLog.isDebugEnabled()) {
            profilingLog.debug(ProfilingLog.message(operationType, "VmPath", vmPath,
                    TimeUtil.getElapsedTimeMillis() - taskStarted));
        }

        // Only starts on provisioned-no-spare machines publish a final READY or ERROR state. A
        // failed publish is only warned about.
        if ("StartAWS".equals(operationType) && vmInfo.isAwsProvisionedNoSpare()) {
            try {
                if (opSucceeded) {
                    vmInfo.publishStateChange(VmInformation.VmState.READY);
                } else {
                    vmInfo.publishStateChange(VmInformation.VmState.ERROR, error);
                }
            } catch (Exception e) {
                log.warn("Could not publish state change for VM: {}", vmInfo.getName(), e);
            }
        }

        if (!opSucceeded) {
            handleFailure(error);
        }
    }

    private boolean waitForDesiredState() {
        // Restart success is decided by the reboot result alone, so no waiting is done.
        if (operationType.equals("RestartAWS"))
            return true;

        try {
            // Wait for a short time before polling
            Thread.sleep(45 * 1000);

            if (operationType.equals("StartAWS")) {
                List<String> failed = awsSdkHandler.getAwsSdkHelper().waitForAvailableState(
                        Arrays.asList(vmInfo.getMoid()), AWS_QUERY_TIMEOUT_IN_SEC);
                // A null or empty list of failed ids means the workspace reached AVAILABLE.
                if (failed == null || failed.isEmpty()) {
                    vmInfo.setVmSuspended(false);
                    vmInfo.setPoweredOn(true);
                    log.debug("Workspace {} powered on. workspaceId: {}", vmInfo.getName(), vmInfo.getMoid());
                    return true;
                } else {
                    // Sleeps 15 seconds on each of 8 checks where isAlive is false, at most 120
                    // seconds in all. A start then continues to the check below, which returns
                    // false.
                    int ISSUE_PROPAGATION_TIMEOUT = 8;
                    int TIME_INTERVAL_IN_SEC = 15;
                    for (int i = 0; i < ISSUE_PROPAGATION_TIMEOUT; i++) {
                        if (!vmInfo.isAlive())
                            Thread.sleep(TIME_INTERVAL_IN_SEC * 1000);
                    }
                }
            }

            // Only a stop goes on to wait for the STOPPED state.
            if (!operationType.equals("StopAWS")) {
                return false;
            }

            List<String> failed = awsSdkHandler.getAwsSdkHelper().waitForStoppedState(
                    Arrays.asList(vmInfo.getMoid()), AWS_QUERY_TIMEOUT_IN_SEC);
            // A null or empty failed list means the workspace reached STOPPED. The machine is then
            // marked suspended and powered off.
            if (failed == null || failed.isEmpty()) {
                vmInfo.setVmSuspended(true);
                vmInfo.setPoweredOn(false);
                log.debug("Workspace {} powered off. workspaceId: {}", vmInfo.getName(), vmInfo.getMoid());
                return true;
            } else {
                return false;
            }
        } catch (InterruptedException e) {
            // Rethrown unchecked with the interrupt flag restored. The retry loop's catch records
            // its message and stops retrying.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Every failure is logged. Only a failed restart also sends an ADMIN_RESTART_VM_FAIL event
     * with the machine's cn, name and error text.
     */
    private void handleFailure(String error) {
        log.error(error);
        if (operationType.equals("RestartAWS")) {
            Event event = events.create(EventType.ADMIN_RESTART_VM_FAIL);
            event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
            event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
            event.put(EventAttribute.PROP_EVENT_TEXT, error);
            events.send(event);
        }
    }
}
