package com.solbevo.daas.cloneprep.common;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Work the clone prep service does on its own, outside any request, that a client may switch off
 * while it cannot serve a vCenter.
 */
public enum BackgroundTask {
    /** Removal of parent VMs no clone uses any more. */
    PARENT_CLEANUP,
    /** Forgetting completed requests once they are kept long enough. */
    REQUEST_PURGE;

    /**
     * The tasks named in a comma separated list (names as the constants, any case); a null or
     * empty list names all of them.
     *
     * @throws CPInvalidParameterException for a name that is no background task
     */
    public static Set<BackgroundTask> getBackgroundTasks(String tasks) {
        if (tasks == null || tasks.isBlank()) {
            return EnumSet.allOf(BackgroundTask.class);
        }
        Set<BackgroundTask> result = EnumSet.noneOf(BackgroundTask.class);
        for (String name : tasks.split(",")) {
            String trimmed = name.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                result.add(valueOf(trimmed.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                throw new CPInvalidParameterException("Unknown background task: " + trimmed, "tasks",
                        CPInvalidParameterException.Reason.ValidationFailure);
            }
        }
        return result;
    }
}
