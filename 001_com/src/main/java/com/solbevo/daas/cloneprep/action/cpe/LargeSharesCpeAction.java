/*
 * Reports progress for share-weighted actions by time, counting each whole second since the last
 * report as one completed share. Until a subclass calls markExecutionStartTime,
 * advanceActionProgressIncrementally does nothing. After that, each call sends the newly counted
 * seconds to the parent task and the running total to setSharesDone.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import java.util.concurrent.TimeUnit;

public abstract class LargeSharesCpeAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(LargeSharesCpeAction.class);
    private final Task parentTask;
    private long lastUpdateTime;
    private int totalSharesCompleted;
    protected long startTime = 0L;

    public LargeSharesCpeAction(final Task parentTask, final IProviderConnection providerConnection) {

        super(parentTask, providerConnection);
        Assert.notNull(providerConnection, "providerConnection is null.");
        this.parentTask = parentTask;
        Assert.notNull(parentTask, "parentTask is null.");

    }

    public void advanceActionProgressIncrementally() throws CPException {
        // Without this return, lastUpdateTime would still be 0 and the interval would be counted
        // from the epoch.
        if (startTime == 0L) {
            // Action has not started execution, skip progress update
            logger.trace("Action has not started execution; skipping incremental progress update for task: {}", parentTask.getTaskId());
            return;
        }

        final long currTime = System.currentTimeMillis();
        long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(currTime - startTime);

        // Only while the elapsed time is below mSharesNum is it worth updating progress based on time
        if (elapsedSeconds < mSharesNum) {
            // Example with mSharesNum 20 and a start at t: a call at t+8s reports 8. At t+12s only
            // 4 seconds have passed since the last report, so nothing is sent. At t+15s it reports
            // 7, for a total of 15. At t+21s elapsed is no longer below 20, so nothing more is
            // added.
            int sharesCompleted = (int) TimeUnit.MILLISECONDS.toSeconds(currTime - lastUpdateTime);

            if (sharesCompleted > 5) { // Shares should be big enough in order to progress incrementally.
                parentTask.updateIncrementalProgress(sharesCompleted);
                totalSharesCompleted += sharesCompleted;
                setSharesDone(totalSharesCompleted);
                lastUpdateTime = currTime;
                logger.debug("Advancing shares incrementally {}/{} for task: {}", totalSharesCompleted,
                        getShares(), parentTask.getTaskId());

            }
        }

    }

    /**
     * Both timestamps are set together so the first increment is counted from the start of
     * execution.
     */
    protected void markExecutionStartTime() {
        startTime = System.currentTimeMillis();
        lastUpdateTime = startTime;
    }

}
