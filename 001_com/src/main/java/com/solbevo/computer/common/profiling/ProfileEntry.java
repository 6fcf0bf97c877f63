package com.solbevo.computer.common.profiling;

import com.jaldetro.directory.config.GlobalPropertyCache;
import com.jaldetro.directory.constants.GlobalPropertyConstants;
import com.solbevo.computer.common.util.Assert;
import com.solbevo.computer.common.util.StopWatch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The basic unit of profiling. A profile is composed of one or more
 * profileEntries of same or any level depending upon what is being profiled.
 *
 */
public class ProfileEntry {
    /**
     * The fields are filled only by toJsonEntry; nothing in this file reads them.
     */
    @SuppressWarnings("unused")
    public static class JsonProfileEntry {
        public ProfileLevel level;
        public Map<ProfileField, String> profileDetails;

        public String formattedStartTime;
        public String formattedEndTime;
        public long end2endTime;

        public long runningTime;
        public long waitTime;
    }

    public static final String SYS_PROFILE_ID = "system";

    /**
     * RUN_ON_CREATE starts measuring running time, WAIT_ON_CREATE starts
     * measuring waiting time and NO_OP_ON_CREATE starts nothing. isMeasuring()
     * can be used to check if a timer is running or not.
     */
    public enum ProfileBehavior {
        RUN_ON_CREATE,
        WAIT_ON_CREATE,
        NO_OP_ON_CREATE
    }

    /**
     *
     * levels for different scopes; not required, but suggestive of a good
     * practice
     */
    public enum ProfileLevel {
        REQUEST,
        TASK,
        ACTION,
        VC_API,
        AD_API
    }

    /**
     * field of information that are to be profiled. Add new fields here as you
     * need.
     */
    public enum ProfileField {
        REQUEST_ID,
        REQUEST_NAME,
        TASK_ID,
        TASK_NAME,
        ACTION_NAME,
        VC_URL,
        API_NAME,
        API_VARIANT,
        AD_FQDN,
        CLONE_UUID,
        RETRY_COUNT
    }

    /**
     * Representation of what is being profiled Basically a key-value; can be
     * changed to a list depending on how complex the profiling has to be and if
     * values have to be merged or summed or supported for same keys etc.
     */
    private static class ProfileDetails {
        /**
         * HashMap, so details come out in no set order. Adding a key twice keeps the last value.
         */
        private final Map<ProfileField, String> profileDetails = new HashMap<ProfileField, String>();

        private String getDetail(ProfileField key) {
            return profileDetails.get(key);
        }

        private final void addDetails(ProfileField key, String profileValue) {
            // Null keys are rejected; null values are stored as given.
            Assert.notNull(key, "PROFILE_CONSTANTS cannot be null");
            profileDetails.put(key, profileValue);
        }

        @Override
        public String toString() {
            final StringBuffer strb = new StringBuffer();
            for (Map.Entry<ProfileField, String> e : profileDetails.entrySet()) {
                strb.append(e.getKey().name() + "=" + e.getValue() + " ");
            }
            return strb.toString();
        }
    }

    private static final Logger logger = LogManager.getLogger();

    private ProfileLevel level;
    private ProfileDetails profileDetails;

    private final StopWatch runningTime = new StopWatch();
    private final StopWatch waitingTime = new StopWatch();
    /**
     * Set when the first stopwatch starts, not at construction. It stays NOT_SET until then.
     */
    private long startTime = -1;
    private long endTime = -1;

    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final long NOT_SET = -1;

    public ProfileEntry(ProfileLevel profileLevel, ProfileBehavior behavior) {
        Assert.notNull(profileLevel, "PROFILE_LEVEL cannot be null");
        level = profileLevel;
        profileDetails = new ProfileDetails();
        // A null behavior throws NullPointerException here, because switching on a null enum
        // throws.
        switch (behavior) {
        case RUN_ON_CREATE:
            goRun();
            break;
        case WAIT_ON_CREATE:
            goWait();
            break;
        case NO_OP_ON_CREATE:
        default:
            break;
        }
    }

    /**
     * Create a perfileEntry with a profileLevel and a behavior. Additionally,
     * if the parent profile entry is passed, then bring in the information
     * about the parent profile. This helps while tracing the profile entries
     * created across levels and threads.
     *
     * @param profileLevel
     * @param behavior
     * @param parentEntry
     */
    public ProfileEntry(ProfileLevel profileLevel, ProfileBehavior behavior,
            ProfileEntry parentEntry) {
        this(profileLevel, behavior);
        // Only these three fields are inherited. With profiling disabled, getProfileDetail returns
        // null, so nothing is copied.
        if (parentEntry != null) {
            // check if there is a parent, and bring in the info.
            // this is useful in tracing the run times from the parent
            // in case of profiling log.
            if (parentEntry.getProfileDetail(ProfileField.REQUEST_ID) != null) {
                addProfileDetail(ProfileField.REQUEST_ID,
                        parentEntry.getProfileDetail(ProfileField.REQUEST_ID));
            }
            if (parentEntry.getProfileDetail(ProfileField.TASK_ID) != null) {
                addProfileDetail(ProfileField.TASK_ID,
                        parentEntry.getProfileDetail(ProfileField.TASK_ID));
            }
            if (parentEntry.getProfileDetail(ProfileField.ACTION_NAME) != null) {
                addProfileDetail(ProfileField.ACTION_NAME,
                        parentEntry.getProfileDetail(ProfileField.ACTION_NAME));
            }
        }
    }

    public ProfileLevel getLevel() {
        return level;
    }

    public String getProfileDetail(ProfileField key) {
        // Every public method re-reads the property on each call, so turning profiling off midway
        // can leave an entry with timers still running.
        if (!isEnabled()) {
            return null;
        }
        return profileDetails.getDetail(key);
    }

    public void addProfileDetail(ProfileField key, String value) {
        if (!isEnabled()) {
            return;
        }
        profileDetails.addDetails(key, value);
    }

    public static boolean isEnabled() {
        return GlobalPropertyCache.getInstance()
                .getValue("ad.enable.profiling",
                        GlobalPropertyConstants.DEFAULT_AD_ENABLE_PROFILING_VALUE)
                .booleanValue();
    }

    /**
     * startTime is recorded only on the first start of either watch, so it marks whichever of run
     * or wait began first.
     */
    private void startOrResume(StopWatch sw) {
        if (!isEnabled()) {
            return;
        }

        // careful: Stopwatch startStopWatch does NOT double as
        // resume (as sort of the semantics imply).
        // Instead use resume/or the !unstarted() stateCondition
        if (sw.unstarted()) {
            sw.start();
            if (startTime == NOT_SET) {
                startTime = System.currentTimeMillis();
            }
        } else if (sw.paused()) {
            sw.resume();
        }
    }

    private void pause(StopWatch sw) {
        if (!isEnabled()) {
            return;
        }

        // An unstarted watch is left unstarted. Calling goRun on a fresh entry therefore never
        // starts the wait watch.
        if (sw.running() && !sw.paused()) {
            sw.pause();
        }
    }

    /**
     * goWait and goRun switch which watch is active and pause the other, so running and waiting
     * time never accumulate together.
     */
    public void goWait() {
        if (!isEnabled()) {
            return;
        }
        try {
            startOrResume(waitingTime);
            pause(runningTime);
        } catch (IllegalStateException e) {
            logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
        }
    }

    public void goRun() {
        if (!isEnabled()) {
            return;
        }
        try {
            startOrResume(runningTime);
            pause(waitingTime);
        } catch (IllegalStateException e) {
            logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
        }
    }

    public boolean isMeasuring() {
        if (!isEnabled()) {
            return false;
        }
        return runningTime.running() || waitingTime.running();
    }

    public boolean hasEnded() {
        if (!isEnabled()) {
            return true;
        }
        // Reports true when profiling is disabled, so callers skip any ending logic.
        return endTime != NOT_SET;
    }

    public void end() {
        if (!isEnabled()) {
            return;
        }

        try {
            // Stopwatch errors are only logged, and endTime is still set afterwards.
            runningTime.forceStop();
            waitingTime.forceStop();
        } catch (IllegalStateException e) {
            logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
        }
        endTime = System.currentTimeMillis();
    }

    public String getFormattedTime(String pattern, long timeStamp) {
        if (!isEnabled()) {
            return null;
        }
        // A new formatter is created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat prettyPrintFormat = new SimpleDateFormat(pattern);
        return prettyPrintFormat.format(new Date(timeStamp));
    }

    public long getStartTime() {
        if (!isEnabled()) {
            // -1 means both disabled and never started; callers cannot tell the two apart.
            return -1;
        }
        return startTime;
    }

    public long getEndTime() {
        if (!isEnabled()) {
            return -1;
        }
        return endTime;
    }

    public long getRunningTime() {
        if (!isEnabled()) {
            return -1;
        }
        try {
            return runningTime.getElapsedMillis();
        } catch (IllegalStateException e) {
            logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
        }
        return -1;
    }

    public long getWaitTime() {
        if (!isEnabled()) {
            return -1;
        }

        try {
            return waitingTime.getElapsedMillis();
        } catch (IllegalStateException e) {
            logger.warn("Stopwatch throw IllegalStateException: " + e.getMessage());
        }
        return -1;
    }

    public long getEndToEndTime() {
        if (!isEnabled()) {
            return -1;
        }
        // Example: start 1000 and end 1750 give 750 ms. If end was never called, endTime is -1 and
        // the result is negative.
        return getEndTime() - getStartTime();
    }

    public JsonProfileEntry toJsonEntry() {
        final JsonProfileEntry jentry = new JsonProfileEntry();
        jentry.level = this.level;
        // This is the same map, not a copy, so details added later show up in the JSON entry too.
        jentry.profileDetails = this.profileDetails.profileDetails;

        // The time stamps are formatted with DEFAULT_DATE_PATTERN
        jentry.formattedStartTime =
                getFormattedTime(DEFAULT_DATE_PATTERN, getStartTime());
        jentry.formattedEndTime =
                getFormattedTime(DEFAULT_DATE_PATTERN, getEndTime());

        jentry.end2endTime = getEndToEndTime();

        jentry.runningTime = getRunningTime();
        jentry.waitTime = getWaitTime();

        return jentry;
    }

    public String getProfile() {
        if (!isEnabled()) {
            return "No Profiling Information available since Profiling is disabled.";
        }

        final StringBuffer strb = new StringBuffer();
        strb.append("$Profile: ");
        // The full report is produced only after end() has stopped both watches; otherwise the
        // warning text is returned.
        if (runningTime.stopped() && waitingTime.stopped()) {
            strb.append("@LEVEL = " + level);
            strb.append(" & " + "@START_TIME = "
                    + getFormattedTime(DEFAULT_DATE_PATTERN, getStartTime()));
            strb.append(" & " + "@END_TIME = "
                    + getFormattedTime(DEFAULT_DATE_PATTERN, getEndTime()));
            strb.append(" & " + "@END2END_MS = " + getEndToEndTime());
            strb.append(" & " + "@RUNNING_MS = " + getRunningTime());
            strb.append(" & " + "@WAITING_MS = " + getWaitTime());
            strb.append(" & " + "@DETAILS = " + profileDetails.toString());
            return strb.toString();
        }

        final String message = "ProfileEntry must be stopped before report can be generated.";
        logger.warn(message);
        strb.append(message);
        return strb.toString();
    }
}
