package com.solbevo.daas.cloneprep.common.progress;

import com.solbevo.daas.cloneprep.service.CloneProgress;

/**
 * Translates the states tasks report into the progress states of the service API.
 */
public final class ProgressReportHandler {

    /** State of a clone while its task runs. */
    public enum CloneStatus {
        QUEUED,
        RUNNING,
        CUSTOMIZING
    }

    private ProgressReportHandler() {
    }

    public static CloneProgress.CloneProgressState toCloneProgressState(CloneStatus status) {
        if (status == null) {
            return CloneProgress.CloneProgressState.QUEUED;
        }
        return switch (status) {
            case QUEUED -> CloneProgress.CloneProgressState.QUEUED;
            case RUNNING -> CloneProgress.CloneProgressState.RUNNING;
            case CUSTOMIZING -> CloneProgress.CloneProgressState.CUSTOMIZING;
        };
    }
}
