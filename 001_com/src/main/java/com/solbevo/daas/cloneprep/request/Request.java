/*
 * Tracks one service request from creation through its workflow task to completion, and builds
 * progress snapshots for pollers and for a listener. A growing version, guarded by the object's
 * monitor, is bumped on start, on every progressChanged call and on completion; waitForProgress
 * blocks on that monitor until the version passes the one the caller has seen. start may be called
 * once; it hands the root task to the workflow engine, whose completion callback sets the final
 * state, fault and end time.
 */
package com.solbevo.daas.cloneprep.request;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.progress.PrimeResourceProgressUpdateable;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.service.PrimeResourcesProgress;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.RequestProgressListener;
import com.solbevo.daas.cloneprep.service.RequestType;
import com.solbevo.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.daas.cloneprep.workflowengine.WorkflowEngine;

/**
 * One call of a service operation, run as a task by the workflow engine. Its progress carries a
 * version that grows with every change.
 */
public class Request {
    private static final CPLogger logger = new CPLogger(Request.class);

    private final String requestId;
    private final String requestName;
    private final RequestType requestType;
    private final long createTime = System.currentTimeMillis();
    /**
     * Volatile so that getProgress and progressChanged can read these references without holding
     * the monitor.
     */
    private volatile Task rootTask;
    private volatile ProgressRegisterableTask progressTask;
    private volatile RequestProgressListener listener;
    /**
     * Starts at 1 and only grows; pollers pass back the last version they saw in order to wait for
     * a newer one.
     */
    private int version = 1;
    private RequestProgress.RequestProgressState state = RequestProgress.RequestProgressState.QUEUED;
    private Fault fault;
    /**
     * Zero until start and completion set them; isCompleted and request purging treat a zero
     * endTime as still running.
     */
    private long startTime;
    private long endTime;

    public Request(String requestId, String requestName, RequestType requestType) {
        this.requestId = requestId;
        this.requestName = requestName;
        this.requestType = requestType;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRequestName() {
        return requestName;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public Task getRootTask() {
        return rootTask;
    }

    public synchronized boolean isCompleted() {
        return endTime != 0;
    }

    synchronized long getEndTime() {
        return endTime;
    }

    long getCreateTime() {
        return createTime;
    }

    /**
     * Makes the task the source of this request's progress report.
     */
    public void registerProgressTask(ProgressRegisterableTask task) {
        // Only the first registered task is kept; later registrations are ignored.
        if (progressTask == null) {
            progressTask = task;
        }
    }

    /**
     * Runs the task as this request's work.
     */
    void start(Task task, RequestProgressListener progressListener) {
        synchronized (this) {
            // A request runs at most one root task; a second start is rejected before any state
            // changes.
            if (rootTask != null) {
                throw new IllegalStateException("Request " + requestId + " is already running");
            }
            rootTask = task;
            listener = progressListener;
            state = RequestProgress.RequestProgressState.RUNNING;
            startTime = System.currentTimeMillis();
            version++;
            // Wakes threads blocked in waitForProgress, because the version just changed.
            notifyAll();
        }
        logger.debug("Request {} ({}) started", requestId, requestName);
        // Called outside the monitor so that starting the engine does not block progress readers;
        // rootTaskCompleted runs when the task finishes.
        WorkflowEngine.getInstance().startTask(task, this::rootTaskCompleted);
    }

    private void rootTaskCompleted(Task task) {
        synchronized (this) {
            // Success maps to SUCCEEDED, Canceled to CANCELLED, and any other result, null
            // included, to FAILED with a fault.
            TaskStateDo.CompletionResult result = task.getResult();
            if (result == TaskStateDo.CompletionResult.Success) {
                state = RequestProgress.RequestProgressState.SUCCEEDED;
            } else if (result == TaskStateDo.CompletionResult.Canceled) {
                state = RequestProgress.RequestProgressState.CANCELLED;
            } else {
                state = RequestProgress.RequestProgressState.FAILED;
                // The fault copies the failure's type, message and stack trace; when no failure is
                // recorded it is a GENERAL fault.
                fault = task.getFailure() != null
                        ? new Fault(task.getFailure().getFaultType(), task.getFailure().getMessage(), stackTraceOf(task.getFailure()))
                        : new Fault(Fault.FaultType.GENERAL, "Request failed", null);
            }
            // endTime is set in the same locked block as the final state, so isCompleted is never
            // true while the state still says RUNNING.
            endTime = System.currentTimeMillis();
        }
        logger.info("Request {} ({}) completed: {}", requestId, requestName, state);
        progressChanged();
    }

    private static String stackTraceOf(Throwable t) {
        java.io.StringWriter writer = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Records a change of progress: the version grows, waiting readers wake up and the listener is
     * told.
     */
    public void progressChanged() {
        synchronized (this) {
            version++;
            notifyAll();
        }
        RequestProgressListener progressListener = listener;
        if (progressListener != null) {
            try {
                progressListener.onProgressUpdate(getProgress());
            } catch (RuntimeException e) {
                logger.warn("Progress listener of request {} failed", requestId, e);
            }
        }
    }

    /**
     * Current progress.
     */
    public RequestProgress getProgress() {
        RequestProgress progress = new RequestProgress();
        // The state fields are copied together under the monitor so the snapshot is consistent;
        // the task queries below run without it.
        synchronized (this) {
            progress.requestId = requestId;
            progress.requestName = requestName;
            progress.requestType = requestType;
            progress.version = version;
            progress.state = state;
            progress.fault = fault;
            progress.startTime = startTime;
            progress.endTime = endTime;
        }
        Task root = rootTask;
        // A succeeded request always reports 100 percent, whatever the root task says; before
        // start, with no root task, the percentage keeps its default.
        if (progress.state == RequestProgress.RequestProgressState.SUCCEEDED) {
            progress.overallPercentage = 100;
        } else if (root != null) {
            progress.overallPercentage = root.getPercentage();
        }
        ProgressRegisterableTask registered = progressTask;
        if (registered != null) {
            progress.cloneProgress = registered.getCloneProgress();
        }
        if (root instanceof PrimeResourceProgressUpdateable primeTask) {
            PrimeResourcesProgress primeProgress = new PrimeResourcesProgress();
            primeProgress.resourceContext = primeTask.getResourceContext();
            // For prime tasks a terminal request state overrides the task's own state: SUCCEEDED
            // stays SUCCEEDED, and FAILED and CANCELLED both become FAILED.
            if (progress.state == RequestProgress.RequestProgressState.SUCCEEDED) {
                primeProgress.resourceProgressState = PrimeResourcesProgress.ResourceProgressState.SUCCEEDED;
            } else if (progress.state == RequestProgress.RequestProgressState.FAILED
                    || progress.state == RequestProgress.RequestProgressState.CANCELLED) {
                primeProgress.resourceProgressState = PrimeResourcesProgress.ResourceProgressState.FAILED;
            } else {
                primeProgress.resourceProgressState = primeTask.getProgressState();
            }
            progress.primeResourcesProgress = primeProgress;
        }
        return progress;
    }

    /**
     * Returns the progress once its version is newer than knownVersion, waiting up to
     * waitTimeSecs for that.
     *
     * @throws ClonePrepProgressTimeoutFault when no newer version came within the wait time
     */
    public RequestProgress waitForProgress(int knownVersion, int waitTimeSecs) throws ClonePrepProgressTimeoutFault {
        // A negative wait counts as zero, which throws at once unless a newer version already
        // exists; waitTimeSecs 30 puts the deadline 30000 ms ahead.
        long deadline = System.currentTimeMillis() + Math.max(0, waitTimeSecs) * 1000L;
        synchronized (this) {
            // The loop checks the version again after every wake-up, spurious ones included, and
            // recomputes the time left.
            while (version <= knownVersion) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    throw new ClonePrepProgressTimeoutFault("No progress update for request " + requestId
                            + " within " + waitTimeSecs + " seconds");
                }
                try {
                    // wait releases the monitor, so start, progressChanged and completion can bump
                    // the version in the meantime.
                    wait(remaining);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is reported as a
                    // timeout fault.
                    Thread.currentThread().interrupt();
                    throw new ClonePrepProgressTimeoutFault("Interrupted waiting for progress of request " + requestId);
                }
            }
        }
        // Built after leaving the monitor, so the returned version may already be higher than the
        // one that ended the wait.
        return getProgress();
    }

    @Override
    public String toString() {
        return "Request[" + requestId + ", " + requestName + "]";
    }
}
