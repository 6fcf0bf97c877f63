/*
 * Runs queued Hyper-V operations one at a time on a daemon worker thread. submit adds an operation
 * to an unbounded blocking queue, and the worker takes each one and runs its script through the
 * connector with the operation's timeout. It then reads the JSON reply: a failure returns an error
 * with its code, a success without job IDs completes at once, and a success with job IDs hands the
 * operation to the job poller. The volatile closed flag is shared by submit, the worker loop and
 * close, which interrupts the worker and fails whatever is still queued.
 */
package com.solbevo.vdi.provider.hyperv.powershell.impl;

import com.google.gson.JsonElement;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVJsonHelper;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVAsyncExecutorQueue;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVConnector;
import com.solbevo.vdi.provider.hyperv.powershell.api.IHVJobPoller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Serial script executor that runs queued scripts one at a time on a single worker thread.
 * 
 * Uses IHVConnector for low-level PowerShell execution and hands returned job IDs
 * to the job poller for status monitoring.
 */
public class HVAsyncExecutorQueue implements IHVAsyncExecutorQueue, AutoCloseable {
    
    private final IHVConnector connector;
    private final IHVJobPoller jobPoller;
    private final BlockingQueue<HVOperationSpecs> requestQueue;
    private final Thread workerThread;
    /**
     * Volatile so submitters and the worker see close() without locking.
     */
    private volatile boolean closed = false;
    
    private static final Logger log = Logger.getLogger(HVAsyncExecutorQueue.class);
    
    public HVAsyncExecutorQueue(HVExecutors context) {
        this.connector = context.getConnector();
        this.jobPoller = context.getJobPoller();
        this.requestQueue = new LinkedBlockingQueue<>();
        
        this.workerThread = new Thread(this::processQueue, "HVAsyncExecutorQueue-Worker");
        // As a daemon the worker does not keep the JVM alive if close() is never called.
        this.workerThread.setDaemon(true);
        this.workerThread.start();
        
        log.info("HVAsyncExecutorQueue initialized with injected connector and jobPoller from HVExecutors");
    }
    
    @Override
    public void submit(HVOperationSpecs operationSpecs) {
        if (closed) {
            log.error("SerialScriptExecutor is closed, cannot submit request");
            operationSpecs.complete(HVOperationSpecs.JobStatus.FAILED, "Operation queue is closed.");
            return;
        }
        
        requestQueue.add(operationSpecs);
        // Re-checks after adding in case close() ran between the first check and add and its drain
        // missed this item. remove returns true only if the item is still queued, so exactly one
        // of close() or this branch fails it, never both.
        if (closed && requestQueue.remove(operationSpecs)) {
            operationSpecs.complete(HVOperationSpecs.JobStatus.FAILED, "Operation queue is closed.");
        }
    }
    
    private void processQueue() {
        while (!closed) {
            HVOperationSpecs operationSpecs = null;
            try {
                // Block until a request is available
                operationSpecs = requestQueue.take();

                // Process request
                processAsyncRequest(operationSpecs);
                
            } catch (InterruptedException ie) {
                // Only take can throw InterruptedException here, so operationSpecs is still null
                // and just the log runs before the loop ends.
                completeWithError(operationSpecs, "SerialScriptExecutor worker thread interrupted", ie.getMessage());
                break;
            } catch (Exception ex) {
                // Any other exception fails the current operation, but the loop keeps serving
                // later requests.
                completeWithError(operationSpecs, "Unexpected error in SerialScriptExecutor worker thread", ex.getMessage());
            }
        }
    }

    private void completeWithError(HVOperationSpecs operationSpecs, String logMessage, String errorMsg) {
        log.error(logMessage, errorMsg);
        // Skips operations already completed, so an operation is not completed a second time.
        if (operationSpecs != null && !operationSpecs.getOperationContext().isCompleted()) {
            operationSpecs.complete(HVOperationSpecs.JobStatus.FAILED, errorMsg); 
        }
    }

    private void processAsyncRequest(HVOperationSpecs operationSpecs) {
        log.info("Processing operation: {}", operationSpecs.getOperation());

        JsonElement result = executeScript(operationSpecs);
        // A null result usually means executeScript already failed the operation in its catch. The
        // isCompleted check then avoids completing it twice, while a null returned by the
        // connector itself still gets failed here.
        if (result == null) {
            log.error("Script execution returned null result for operation: {}", operationSpecs.getOperation());
            if (!operationSpecs.getOperationContext().isCompleted()) {
                operationSpecs.complete(HVOperationSpecs.JobStatus.FAILED, "Script execution returned null result");
            }
            return;
        }
        
        handleResult(operationSpecs, result);
    }
    
    private JsonElement executeScript(HVOperationSpecs operationSpecs) {
        try {
            JsonElement result = connector.executeScript(operationSpecs.getScript(), operationSpecs.getTimeoutInMiliSecs());
            return result;
            
        } catch (Exception e) {
            log.error("Exception during script execution for operation: {}",
                     operationSpecs.getOperation(), e.getMessage());
            // Completes the operation here, which is why processAsyncRequest checks isCompleted
            // before failing it again.
            operationSpecs.complete(HVOperationSpecs.JobStatus.FAILED, "Script execution failed: " + e.getMessage());
            return null;
        }
    }

    private void handleResult(HVOperationSpecs operationSpecs, JsonElement result) {
        if (!HVJsonHelper.isSuccessResponse(result)) {
            String errorMessage = HVJsonHelper.getJsonValue(result, "message");
            String errorCode = HVJsonHelper.getJsonValue(result, "errorCode");
            log.error("Operation failed [{}]: {} (errorCode: {})", 
                    operationSpecs.getOperation(), errorMessage, errorCode);
            // Script-level failures go through returnErrorWithErrorCode rather than complete, so
            // the errorCode from the reply reaches the caller.
            operationSpecs.getOperationContext().returnErrorWithErrorCode(errorMessage, errorCode);
            return;
        }
        
        String jobIdsStr = HVJsonHelper.getJsonValue(result, "jobIds");
        String targetId = HVJsonHelper.getJsonValue(result, "targetId");
        
        // No job IDs means the script finished its work in this call, so nothing is left for the
        // poller.
        if (HVCommon.isStringEmpty(jobIdsStr)) {
            // synchronous completion
            String message = HVJsonHelper.getJsonValue(result, "message");
            log.info("Operation completed immediately (no job IDs returned) message = {}", message);
            operationSpecs.complete(HVOperationSpecs.JobStatus.SUCCEEDED);
        } else {
            log.info("Script executed successfully: {}", operationSpecs.getOperation());
            handleAsynchronousCompletion(operationSpecs, jobIdsStr, targetId);
        }
    }

    private void handleAsynchronousCompletion(HVOperationSpecs operationSpecs, String jobIdsStr, String targetId) {
        // Support both single and multiple job IDs (comma-separated)
        List<String> jobIdsList = parseJobIds(jobIdsStr);
        // Job IDs and target ID are set on the operation before registration, so the poller can
        // read them from the operation.
        operationSpecs.setJobIds(jobIdsList);
        operationSpecs.setTargetId(targetId);

        log.info("Async script started with job ID(s): {}, registering with poller", jobIdsStr);
        jobPoller.registerCallback(operationSpecs);
    }
    
    /**
     * Parses comma-separated job IDs into a list.
     * 
     * @param commaSeparatedJobIds String containing one or more job IDs separated by commas
     * @return List of trimmed, non-empty job ID strings
     */
    private List<String> parseJobIds(String commaSeparatedJobIds) {
        List<String> jobIds = new ArrayList<>();
        // For example " 12, ,34 " yields ["12", "34"]. A string of only commas yields an empty
        // list, which is still handed to the poller.
        for (String jobId : commaSeparatedJobIds.split(",")) {
            String trimmed = jobId.trim();
            if (!trimmed.isEmpty()) {
                jobIds.add(trimmed);
            }
        }
        return jobIds;
    }

    @Override
    public void close() {
        // Setting closed first makes submit reject new work and stops the worker loop. The
        // interrupt then wakes the worker if it is blocked in take.
        closed = true;
        workerThread.interrupt();
        List<HVOperationSpecs> pending = new ArrayList<>();
        // Only operations still queued are failed here; one the worker is already running is left
        // to finish or fail on its own path.
        requestQueue.drainTo(pending);
        for (HVOperationSpecs pendingSpecs : pending) {
            pendingSpecs.complete(HVOperationSpecs.JobStatus.FAILED, "Operation queue is closed.");
        }
    }
}
