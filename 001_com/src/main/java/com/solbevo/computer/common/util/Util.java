/*
 * Sleeps for a linearly growing delay between retry attempts.
 */
package com.solbevo.computer.common.util;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Util {
    private static final Logger log = LogManager.getLogger();

    public static void waitBetweenRetries(int currentTry, int increaseStep) {
        // The first try waits 0 seconds; try 3 with step 5 waits (3 - 1) * 5 = 10 seconds. A delay
        // of zero or less skips sleeping.
        int delay = (currentTry - 1) * increaseStep;
        log.debug("Delay step is {} seconds. Will retry after {} seconds. The retry number is {}.", increaseStep, delay, currentTry);
        if (delay > 0) {
            try {
                TimeUnit.SECONDS.sleep(delay);
            } catch (InterruptedException e) {
               // On interruption the method returns early without throwing, so callers see only
               // the restored interrupt flag.
               log.debug("waitBetweenRetries interrupted. Continuing");
                Thread.currentThread().interrupt(); // propagate the interrupted state
            }
        }
    }
}
