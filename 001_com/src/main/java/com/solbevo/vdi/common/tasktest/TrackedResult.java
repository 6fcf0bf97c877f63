package com.solbevo.vdi.common.tasktest;

import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of one task framework test. A test records each failure through failed and calls
 * ok when it is done; ok does not undo an earlier failure.
 */
public class TrackedResult {

    private static final Logger log = Logger.getLogger("com.solbevo.vdi.common.TaskTests");

    private final String name;
    private final String description;
    private final List<String> failures = new ArrayList<String>();
    private boolean done;

    public TrackedResult(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public synchronized void failed(String reason) {
        failures.add(reason);
        log.error("Test " + name + " failed: " + reason);
    }

    public synchronized void failed(String reason, Exception e) {
        failures.add(reason + ": " + e);
        log.error("Test " + name + " failed: " + reason, e);
    }

    public synchronized void ok() {
        done = true;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return true once ok was called and nothing failed
     */
    public synchronized boolean isPassed() {
        return done && failures.isEmpty();
    }

    public synchronized List<String> getFailures() {
        return Collections.unmodifiableList(new ArrayList<String>(failures));
    }

    @Override
    public synchronized String toString() {
        return name + (isPassed() ? " passed" : " failed " + failures) + " (" + description + ")";
    }
}
