package com.solbevo.vdi.common.tasktest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The results of a run of task framework tests, in the order they were pushed.
 */
public class TrackedResults {

    private final List<TrackedResult> results = new ArrayList<TrackedResult>();

    public synchronized void push(TrackedResult result) {
        results.add(result);
    }

    public synchronized List<TrackedResult> getResults() {
        return Collections.unmodifiableList(new ArrayList<TrackedResult>(results));
    }

    /**
     * @return true when every pushed result passed
     */
    public synchronized boolean allPassed() {
        for (TrackedResult r : results) {
            if (!r.isPassed()) {
                return false;
            }
        }
        return true;
    }
}
