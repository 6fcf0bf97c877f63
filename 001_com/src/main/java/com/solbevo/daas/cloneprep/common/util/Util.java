package com.solbevo.daas.cloneprep.common.util;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.workflowengine.Action;

import java.util.List;
import java.util.UUID;

/**
 * Helpers of the workflow: shares, retry waits and generated names.
 */
public final class Util {
    private static final CPLogger logger = new CPLogger(Util.class);

    /** Shares a task starts with when its actions are only known while it runs. */
    public static final int INITIAL_SHARES_FOR_DYNAMIC_TASK = 100;

    /** Longest wait between retries, in seconds. */
    public static final int MAX_RETRY_DELAY_SECONDS = 300;

    private Util() {
    }

    public static int getTotalShares(List<Action> actions) {
        int total = 0;
        if (actions != null) {
            for (Action action : actions) {
                total += action.getShares();
            }
        }
        return total;
    }

    public static int getInitialSharesForDynamicTask() {
        return INITIAL_SHARES_FOR_DYNAMIC_TASK;
    }

    /**
     * Sleeps before a retry. With a fixed delay every retry waits delayInSeconds; otherwise the
     * wait grows with the retry count (delay times count), up to MAX_RETRY_DELAY_SECONDS.
     */
    public static void waitBetweenRetries(int retryCount, boolean hasFixedDelay, int delayInSeconds) {
        long seconds = hasFixedDelay ? delayInSeconds : (long) delayInSeconds * Math.max(1, retryCount);
        seconds = Math.min(seconds, MAX_RETRY_DELAY_SECONDS);
        if (seconds <= 0) {
            return;
        }
        try {
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.debug("Wait before retry {} interrupted", retryCount);
        }
    }

    /**
     * Name of a new internal template VM: "it-" and a random part, 15 characters in all.
     */
    public static String generateInternalTemplateName() {
        return ("it-" + UUID.randomUUID().toString().replace("-", "")).substring(0, 15);
    }
}
