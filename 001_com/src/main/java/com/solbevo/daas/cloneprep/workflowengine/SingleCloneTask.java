package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.progress.ProgressReportHandler;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneProgress;
import com.solbevo.daas.cloneprep.service.Fault;

/**
 * A task working on one clone; its progress is reported per clone.
 */
public class SingleCloneTask extends Task {

    protected final String cloneUuid;

    public SingleCloneTask(Request request, String cloneUuid) {
        super(request);
        this.cloneUuid = cloneUuid;
    }

    public String getCloneUuid() {
        return cloneUuid;
    }

    /**
     * State of the clone while the task runs: QUEUED until it starts, then RUNNING. Tasks with
     * finer states override this.
     */
    public ProgressReportHandler.CloneStatus getProgressState() {
        return isStarted() ? ProgressReportHandler.CloneStatus.RUNNING : ProgressReportHandler.CloneStatus.QUEUED;
    }

    /**
     * What the task learned about the clone; null when it reports nothing.
     */
    public CloneProgress.CloneContext getCloneContext() {
        return null;
    }

    /**
     * Progress entry of the clone for the request's progress report.
     */
    public CloneProgress getCloneProgress() {
        CloneProgress progress = new CloneProgress();
        progress.cloneUUID = cloneUuid;
        progress.percentage = getPercentage();
        progress.cloneContext = getCloneContext();
        TaskStateDo.CompletionResult result = getResult();
        if (result == null) {
            progress.status = ProgressReportHandler.toCloneProgressState(getProgressState());
        } else if (result == TaskStateDo.CompletionResult.Success) {
            progress.status = CloneProgress.CloneProgressState.SUCCEEDED;
        } else {
            progress.status = result == TaskStateDo.CompletionResult.Canceled
                    ? CloneProgress.CloneProgressState.CANCELLED : CloneProgress.CloneProgressState.FAILED;
            if (getFailure() != null) {
                progress.fault = new Fault(getFailure().getFaultType(), getFailure().getMessage(), null);
            }
        }
        return progress;
    }
}
