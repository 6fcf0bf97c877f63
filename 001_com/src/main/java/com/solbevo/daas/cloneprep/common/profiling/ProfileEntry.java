package com.solbevo.daas.cloneprep.common.profiling;

import java.util.EnumMap;
import java.util.Map;

/**
 * Timing profile of one unit of work (an action). Profiling is on when the system property
 * "cloneprep.profiling" is "true". Time spent waiting (for example between retries) is counted
 * apart from running time.
 */
public class ProfileEntry {

    /** Details recorded with a profile. */
    public enum ProfileField {
        RETRY_COUNT,
        RESULT
    }

    private final String name;
    private final ProfileEntry parent;
    private final long startTime;
    private long endTime;
    private long waitStart;
    private long waitTimeMs;
    private final Map<ProfileField, String> details = new EnumMap<>(ProfileField.class);

    public ProfileEntry(String name, ProfileEntry parent) {
        this.name = name;
        this.parent = parent;
        this.startTime = System.currentTimeMillis();
    }

    public static boolean isEnabled() {
        return Boolean.getBoolean("cloneprep.profiling");
    }

    public String getName() {
        return name;
    }

    public ProfileEntry getParent() {
        return parent;
    }

    public synchronized void addProfileDetail(ProfileField field, String value) {
        details.put(field, value);
    }

    /** Starts a wait; the wait lasts until goRun or end. */
    public synchronized void goWait() {
        if (waitStart == 0) {
            waitStart = System.currentTimeMillis();
        }
    }

    /** Ends a wait started by goWait. */
    public synchronized void goRun() {
        if (waitStart != 0) {
            waitTimeMs += System.currentTimeMillis() - waitStart;
            waitStart = 0;
        }
    }

    public synchronized void end() {
        goRun();
        endTime = System.currentTimeMillis();
    }

    public synchronized long getElapsedMs() {
        return (endTime != 0 ? endTime : System.currentTimeMillis()) - startTime;
    }

    public synchronized long getWaitTimeMs() {
        return waitTimeMs;
    }

    public synchronized String getProfile() {
        StringBuilder sb = new StringBuilder();
        if (parent != null) {
            sb.append(parent.getName()).append('/');
        }
        sb.append(name).append(": elapsed=").append(getElapsedMs()).append("ms, wait=").append(waitTimeMs).append("ms");
        for (Map.Entry<ProfileField, String> detail : details.entrySet()) {
            sb.append(", ").append(detail.getKey()).append('=').append(detail.getValue());
        }
        return sb.toString();
    }
}
