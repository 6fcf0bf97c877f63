package com.solbevo.vdi.aws.sdk.handler;

import com.solbevo.vdi.aws.sdk.exception.AwsSdkException;
import com.solbevo.vdi.aws.sdk.model.AwsWorkspace;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import software.amazon.awssdk.services.workspaces.model.WorkspaceState;

/**
 * Polling helpers over AwsSdkHandler.getWorkspaces. Wait times are in seconds and are randomized,
 * so the total wait can overshoot or undershoot the timeout by up to one interval.
 */
public class AwsSdkHelper {

    private static final Logger logger = Logger.getLogger(AwsSdkHelper.class);

    private final AwsSdkHandler handler;

    public AwsSdkHelper(AwsSdkHandler handler) {
        this.handler = handler;
    }

    /**
     * Returns IDs whose reported state text equals the enum's string form. IDs the service does
     * not return are simply absent, and duplicates collapse. Errors from getWorkspaces propagate.
     */
    public Set<String> getWorkspacesInState(List<String> workspaceIds, WorkspaceState state) throws AwsSdkException {

        Set<String> matchedIds = new HashSet<>();

        List<AwsWorkspace> workspaces = handler.getWorkspaces(workspaceIds);

        for (AwsWorkspace aws : workspaces) {
            if (state.toString().equals(aws.state)) {
                matchedIds.add(aws.workspaceId);
            }
        }

        return matchedIds;
    }

    /**
     * Waits until workspaces have reached available state or timeout
     *
     * @param workspaceIds list of workspaces
     * @param timeout timeout in seconds
     * @return list of workspaces unavailable after timeout
     */
    public List<String> waitForAvailableState(final List<String> workspaceIds, final long timeout) {
        return waitForWorkspaceState(workspaceIds, WorkspaceState.AVAILABLE, timeout);
    }

    /**
     * Waits until workspaces have reached stopped state or timeout
     *
     * @param workspaceIds list of workspaces
     * @param timeout timeout in seconds
     * @return list of workspaces not stopped after timeout
     */
    public List<String> waitForStoppedState(final List<String> workspaceIds, final long timeout) {
        return waitForWorkspaceState(workspaceIds, WorkspaceState.STOPPED, timeout);
    }

    /**
     * Waits until all workspaces have reached the target state. Returns list of
     * ids for workspaces not reached target state within timeout.
     *
     * @param workspaceIds list of workspaces
     * @param targetState terminating state
     * @param timeoutInSeconds timeout in seconds
     * @return list of workspaces with unknown or unmatched status
     */
    public List<String> waitForWorkspaceState(List<String> workspaceIds, WorkspaceState targetState, long timeoutInSeconds) {

        // List of pending workspace IDs
        final List<String> pendingWorkspaceIds = new ArrayList<>(workspaceIds);
        long timeWaited = 0;

        do {
            List<AwsWorkspace> statuses = new ArrayList<>();
            boolean lookupFailed = false;
            try {
                statuses = handler.getWorkspaces(pendingWorkspaceIds);
            } catch (AwsSdkException ex) {
                lookupFailed = true;
                logger.debug("getWorkspaces failed for workspaceIds:{} with error:{}. Waiting {}/{} seconds.", pendingWorkspaceIds, ex.getMessage(), timeWaited, timeoutInSeconds);
            }

            // A failed call also leaves this list empty but is polled again next round; only no
            // workspace found ends the wait at once, with every ID still pending.
            if (statuses.isEmpty() && !lookupFailed) {
                logger.debug("Failed to find workspaces:{}", pendingWorkspaceIds);
                break;
            }

            for (AwsWorkspace status : statuses) {
                // A workspace with no state stays pending and is checked again next round.
                if (status.state == null) {
                    logger.trace("Failed to get workspace state for ID {}. Waiting {}/{} seconds", status.workspaceId, timeWaited, timeoutInSeconds);
                    continue;
                }

                // An unrecognized state string maps to the SDK's unknown value, so it never
                // matches and the workspace stays pending.
                if (targetState.equals(WorkspaceState.fromValue(status.state))) {
                    logger.debug("Workspace is in desired state: {}. workspaceId:{}", targetState, status.workspaceId);
                    pendingWorkspaceIds.remove(status.workspaceId);
                } else {
                    logger.trace("Workspace {} is in {} state. Waiting {}/{} seconds", status.workspaceId, status.state, timeWaited, timeoutInSeconds);
                }
            }

            if (pendingWorkspaceIds.isEmpty()) {
                break;
            }

            // Sleeps 15 to 29 seconds: half of 30, plus a random share of the other half,
            // truncated.
            long waitInterval = getRandomizedDelay(30L);
            try {
                long sleepTime = waitInterval * 1000;
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag for the caller. The IDs still pending are returned.
                Thread.currentThread().interrupt();
                logger.error("Thread interrupted", ex);
                break;
            }
            timeWaited += waitInterval;
        } while (timeWaited < timeoutInSeconds);

        // Only the timeout check needs elapsed time; a zero timeout still polls once before this
        // check.
        if (!pendingWorkspaceIds.isEmpty() || timeWaited >= timeoutInSeconds) {
            logger.error("Failed to reach {} state after {} seconds for {}/{} workspaces. workspaceIds:{}", targetState.toString(), timeWaited, pendingWorkspaceIds.size(), workspaceIds.size(), pendingWorkspaceIds);
        }

        return pendingWorkspaceIds;
    }

    /**
     * Waits until workspace has been terminated or timeout
     *
     * @param workspaceId workspace id
     * @param timeoutInSeconds timeout in seconds
     * @return true if workspace has been terminated
     */
    public boolean waitForWorkspaceTermination(String workspaceId, long timeoutInSeconds) {
        boolean terminated = false;
        final long pollingIntervalInSeconds = 30L;
        long timeWaited = 0;
        do {
            try {
                List<AwsWorkspace> statuses = handler.getWorkspaces(Arrays.asList(workspaceId));
                if (statuses.isEmpty()) {
                    logger.debug("Workspace not found. workspaceId:{}", workspaceId);
                    terminated = true;
                    break;
                } else {
                    // Only the first returned entry is logged; one ID was requested.
                    logger.trace("Workspace {} is in {} state. Waiting {}/{} seconds", workspaceId, statuses.get(0).state, timeWaited, timeoutInSeconds);
                }
            } catch (AwsSdkException ex) {
                logger.debug("getWorkspaces failed for workspaceId:{} with error:{}. Waiting {}/{} seconds.", workspaceId, ex.getMessage(), timeWaited, timeoutInSeconds);
            }

            long waitInterval = getRandomizedDelay(pollingIntervalInSeconds);
            try {
                Thread.sleep(waitInterval * 1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                logger.error("Thread interrupted. workspaceId:{}", workspaceId, ex);
                break;
            }
            timeWaited += waitInterval;
        } while (timeWaited < timeoutInSeconds);

        if (timeWaited >= timeoutInSeconds) {
            logger.error("AWS Workspace failed to terminate after {} seconds. workspaceId:{}", timeWaited, workspaceId);
        }

        return terminated;
    }

    /**
     * Sleeps with an exponentially growing, randomized delay capped at the
     * maximum wait.
     *
     * @param waitCounter number of retries
     */
    public static void exponentialBackoffWait(long waitCounter) {
        long maxWait = 30 * 1000;
        long sleepTime = maxWait;

        if (waitCounter < AwsSdkHandler.getAwsMaxRetryLimit()) {
            sleepTime = Math.min(getRandomizedDelay((long) Math.pow(2, waitCounter) * 1000), maxWait);
        }
        logger.debug("exponentialBackoffWait for attempt {}: {}", waitCounter, sleepTime);
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException ex) {
            // Keeps the interrupt flag set and returns early without rethrowing.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns a random delay.
     *
     * @param max max number
     * @return random number between (0.5 * max) and max
     */
    public static long getRandomizedDelay(long max) {
        double halfWindow = max * 1.0d / 2.0d;
        return (long) (halfWindow + Math.random() * halfWindow);
    }
}
