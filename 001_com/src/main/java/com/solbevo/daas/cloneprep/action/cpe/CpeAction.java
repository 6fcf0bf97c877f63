/*
 * Runs a workflow action whose work is done by a cloud provider connection and whose result
 * arrives later through a callback. The constructor prepares the service endpoint, the shares
 * helper, a zero retry count and one ProviderCompletionCallback that is reused for every attempt.
 * A provider reply goes through invoke(ProviderTaskResult), then onSuccess or onFailure, into the
 * synchronized three-argument invoke. That method asks handleProviderResult, which subclasses
 * override, for the final status and a retry decision. It then either asks the WorkflowEngine to
 * run the action again or records success or failure and puts the parent task back in the ready
 * queue.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.profiling.ProfileEntry;
import com.solbevo.daas.cloneprep.common.profiling.ProviderApiProfileEntry;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderActionShares;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskCompletionCallback;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskResult;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Action;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.daas.cloneprep.workflowengine.WorkflowEngine;

/**
 * Generic action for actions executing on the Cloud Provider Engine.
 */
public abstract class CpeAction extends Action {
    private static final CPLogger logger = new CPLogger(CpeAction.class);

    /**
     * Subclasses issue their provider calls through this connection; it also gives the service URL
     * for API profiling and picks the shares helper.
     */
    protected final IProviderConnection providerConnection;

    /** The providerCallback which will be invoked on completion for provider API response. */
    protected ProviderCompletionCallback providerCallback;

    /**CPE Action Shares */
    protected final IProviderActionShares cpeActionShares;

    /** Current retry count */
    protected int currentRetryCount;

    /** Class used to decide error handling and retry control */
    public static class RetryOperation {
        /**
         * A new instance has retry false, so an attempt is retried only when handleProviderResult
         * sets retry to true. With maxRetries 5, retries happen while currentRetryCount is 0 to 4,
         * which allows at most five retries after the first attempt.
         */
        public boolean retry = false;
        public boolean hasFixedDelay = false;
        public int maxRetries = 5;
        /**
         * Passed with hasFixedDelay and the attempt number to Util.waitBetweenRetries before each
         * retry.
         */
        public int delayInSeconds = 7;
    }

    /**
     * Completion provider callback for the CpeAction.
     */
    public class ProviderCompletionCallback implements ProviderTaskCompletionCallback {
        private final CpeAction cpeAction;
        private final String actionName;
        private ProviderApiProfileEntry apiProfile;
        /**
         * Becomes true only after a final result has been recorded, so retries never set it and
         * any later call is ignored.
         */
        private boolean isActionComplete;

        protected ProviderCompletionCallback(CpeAction cpeAction) {
            this.cpeAction = cpeAction;
            // The concrete subclass name, for example CreateCloneAction, used in log and error
            // messages.
            this.actionName = cpeAction.getClass().getSimpleName();
            this.isActionComplete = false;
        }

        public String getActionName() {
            return actionName;
        }

        @Override
        public void invoke(ProviderTaskResult taskResult) {
            // A missing result is reported as an Error with its own exception, so the path below
            // never dereferences null.
            if (taskResult == null) {
                onFailure(ProviderTaskStatus.Error, new CPException("Null taskResult from provider for action " + actionName));
                return;
            }

            if (taskResult.status.equals(ProviderTaskStatus.Success)) {
                onSuccess(taskResult.data);
            } else {
                CPException cpexception;
                // The provider's own exception is kept when present; otherwise its message is
                // wrapped so Error and TimedOut always carry an exception.
                if (taskResult.exception != null) {
                    cpexception = taskResult.exception;
                } else {
                    cpexception = new CPException(taskResult.message);
                }

                onFailure(taskResult.status, cpexception);
            }
        }

        public void onSuccess() {
            this.invoke(ProviderTaskStatus.Success, null, null);
        }

        public void onSuccess(Object data) {
            this.invoke(ProviderTaskStatus.Success, data, null);
        }

        public void onFailure(ProviderTaskStatus taskStatus, CPException cpException) {
            this.invoke(taskStatus, null, cpException);
        }

        /**
         * Synchronized together with the isActionComplete check, so only one call records a result
         * even when calls come from several threads.
         */
        @Override
        public synchronized void invoke(ProviderTaskStatus taskStatus, Object data, CPException cpException) {
            if (isActionComplete) {
                logger.debug("The action {} result is already notified.", actionName);
                return;
            }

            Assert.notNull(taskStatus, "Invalid taskStatus: null");

            // Ends the timing of the API profile, which exists only if getProfileEntry was called.
            if (ProfileEntry.isEnabled() && apiProfile != null) {
                apiProfile.end();
                logger.debug(apiProfile.getProfile());
            }

            // A new RetryOperation each time, so every attempt is decided from the defaults and
            // not from an earlier decision.
            RetryOperation retryOperation = new RetryOperation();

            // CallbackTimedOut skips handleProviderResult, so it is never retried; the switch has
            // no case for it and records it as an unknown status failure.
            if( ! taskStatus.equals(ProviderTaskStatus.CallbackTimedOut)) {
                try {
                    taskStatus = handleProviderResult(taskStatus, data, cpException, retryOperation);
                } catch (CPException ce) {
                    logger.error("Error occurred in handleProviderResult", ce);
                    taskStatus = ProviderTaskStatus.Error;
                    // An exception the provider already reported takes precedence over the one
                    // thrown by the handler.
                    if (cpException == null) {
                        cpException = ce;
                    }
                }
            }

            // For example, with currentRetryCount 4 and maxRetries 5 one more retry runs and the
            // count becomes 5; the next failure then reaches the switch below.
            if (retryOperation.retry && currentRetryCount < retryOperation.maxRetries) {
                if (cpException != null) {
                    logger.warn("Action {} failed with error: {}. Retrying...", actionName, cpException.getMessage());
                }
                // Returns without notifying the task or setting isActionComplete, so the callback
                // of the retried attempt is still processed.
                retryAction(retryOperation);
            } else {
                try {
                    switch(taskStatus) {
                    case Success:
                        logger.debug("Provider operation completed successfully");
                        setSuccessResult();
                        break;

                    case Error:
                        // If this assertion throws, the catch block below records a generic
                        // failure that wraps it.
                        Assert.notNull(cpException, "Provider operation failed but there is no exception object.");
                        logger.error("Provider operation failed with error: {}", cpException.getMessage());
                        setFailedResult(cpException);
                        break;

                    case TimedOut:
                        logger.error("Provider Operation timed-out");
                        Assert.notNull(cpException, "Provider operation timed out but there is no exception object.");
                        setFailedResult(cpException);
                        break;

                    default:
                        logger.error("Unknown ProviderTaskStatus: {}", taskStatus.name());
                        setFailedResult(new CPException("Unknown ProviderTaskStatus: " + taskStatus.name()));
                        break;
                    }

                    // retry is true here only when the retry limit stopped further attempts,
                    // because otherwise the branch above would have retried.
                    if (retryOperation.retry && !ProviderTaskStatus.Success.equals(taskStatus)) {
                        logger.warn("Action {} failed with maximum {} retries.", actionName, currentRetryCount);
                    }
                    if (ProfileEntry.isEnabled() && (cpeAction.getProfileEntry() != null)) {
                        cpeAction.getProfileEntry().addProfileDetail(ProfileEntry.ProfileField.RETRY_COUNT, "" + currentRetryCount);
                    }
                } catch (Exception e) {
                    logger.error("Failed completing action {}.", actionName, e);
                    setFailedResult(new CPException("Failed completing action " + actionName, e));
                } finally {
                    // Put the parent task back in the ready queue for processing
                    notifyTaskReady();
                    // Set in finally after notifyTaskReady, so any exception while recording the
                    // result still completes the action exactly once.
                    isActionComplete = true;
                }
            }
        }

        /**
         * This method is called to retry the current action
         */
        private void retryAction(RetryOperation retryOperation) {
            // Marks the action's profile as waiting during the delay before the retry.
            if (ProfileEntry.isEnabled() && (cpeAction.getProfileEntry() != null)) {
                cpeAction.getProfileEntry().goWait();
            }
            // The count is raised before the delay, so the first retry waits as attempt 1.
            currentRetryCount++;
            // Runs on the thread that called invoke, while it still holds this callback's lock.
            Util.waitBetweenRetries(currentRetryCount, retryOperation.hasFixedDelay, retryOperation.delayInSeconds);
            logger.info("Retrying action {}. Retry attempt: {}/{}", actionName, currentRetryCount, retryOperation.maxRetries);
            try {
                // The engine runs this action again for the same parent task, and the result comes
                // back to this same callback.
                WorkflowEngine.getInstance().retryCurrentAction(getParentTask());
            }
            catch (CPException ce) {
                logger.error("Hit unexpected error while retrying action {}." +
                             "Treat current retry as a failure", actionName, ce);
                // Goes back through invoke on the same thread; the lock is reentrant, and a
                // retryable fault in ce can cause another retry.
                onFailure(ProviderTaskStatus.Error, ce);
            }
        }

        @Override
        public ProviderApiProfileEntry getProfileEntry() {
            // Created on first use from the connection's service URL and the action's profile
            // entry; later calls return the same instance.
            if (apiProfile == null) {
                apiProfile = new ProviderApiProfileEntry(providerConnection.getServiceUrl(), cpeAction.getProfileEntry());
            }
            return apiProfile;
        }

        @Override
        public CpeAction getAction() {
            return cpeAction;
        }
    }

    /**
     * Creation
     * @param parentTask containing the action
     * @param providerConnection action execution needs provider connection
     */
    public CpeAction(Task parentTask, IProviderConnection providerConnection) {
        super(parentTask);
        Assert.notNull(parentTask, "Null param: parentTask");
        Assert.notNull(providerConnection, "Null param: providerConnection");
        // An endpoint already set by the Action superclass is kept; only a missing one is built
        // from the connection spec.
        if (mSrvEndPoint==null){
            mSrvEndPoint = new ServiceEndPoint(providerConnection.getProviderConnectionSpec());
        }
        this.providerConnection = providerConnection;
        // The shares implementation depends on the connection's provider type.
        this.cpeActionShares = CpeActionShares.create(providerConnection);
        this.currentRetryCount = 0;
        // Created last, after the fields the callback reads have been set.
        this.providerCallback = new ProviderCompletionCallback(this);
    }

    /*
     * This method is the place where we handle the CloudProvider result for a specific action.
     * @returns ProviderTaskStatus
     * @retryAction - on input should be empty instance of RetryOperation class and object will return the retry decision if the action should be retried
     */
    protected ProviderTaskStatus handleProviderResult(ProviderTaskStatus taskStatus, Object data, CPException cpException, RetryOperation retryAction) throws CPException{
        // The default logic marks an attempt for retry only when its exception's fault type is
        // retryable, and it returns the status unchanged. Overrides may check data and throw
        // CPException, which invoke turns into an Error result.
        Assert.notNull(retryAction,"retryAction param is null");

        //basic automatic retry based on the exception object.
        if (cpException != null && cpException.getFaultType().isRetryable()) {
            retryAction.retry = true;
        }
        else {
            retryAction.retry = false;
        }

        return taskStatus;
    }
}
