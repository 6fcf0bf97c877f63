/*
 * Holds one process-wide set of enabled background tasks behind a singleton. enableTasks and
 * disableTasks add and remove tasks, and isEnabled reads the set; all three synchronize on that
 * single instance, so each change is seen by callers on other threads.
 */
package com.solbevo.daas.cloneprep.common;

import java.util.EnumSet;
import java.util.Set;

/**
 * Which background tasks may run. All may run until a client disables them.
 */
public final class BackgroundJobsConfig {
    private static final CPLogger logger = new CPLogger(BackgroundJobsConfig.class);

    private static final BackgroundJobsConfig INSTANCE = new BackgroundJobsConfig();

    /**
     * Starts with every BackgroundTask constant. Enabling a task already present, or disabling one
     * already absent, leaves the set unchanged.
     */
    private final Set<BackgroundTask> enabled = EnumSet.allOf(BackgroundTask.class);

    private BackgroundJobsConfig() {
    }

    public static BackgroundJobsConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void enableTasks(Set<BackgroundTask> tasks) {
        enabled.addAll(tasks);
        logger.info("Background tasks enabled: {}", tasks);
    }

    public synchronized void disableTasks(Set<BackgroundTask> tasks) {
        enabled.removeAll(tasks);
        logger.info("Background tasks disabled: {}", tasks);
    }

    public synchronized boolean isEnabled(BackgroundTask task) {
        return enabled.contains(task);
    }
}
