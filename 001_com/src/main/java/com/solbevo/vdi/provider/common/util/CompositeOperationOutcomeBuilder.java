package com.solbevo.vdi.provider.common.util;

import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.OperationOutcome;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.common.task.CompositeResult;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskOutcome;

import java.util.Map;

/**
 * Utility class for handling composite operations.
 * Validates result from downstream task and returns appropriate outcome.
 */
public class CompositeOperationOutcomeBuilder {

    private CompositeOperationOutcomeBuilder() {

    }

    /**
     * Builds an OperationOutcome from a completed composite TaskHandle.
     * 
     * @param taskHandle The TaskHandle containing CompositeResult
     * @param finalTaskName The name of the task whose result should be in the final outcome
     * @param outcomeClass The expected outcome type to be returned on success or completeExceptionally on failure.
     * @return OperationHandle for external consumption
     */
    public static <T extends OperationOutcome> OperationHandle<T> buildOperationHandle(
            TaskHandle<CompositeResult> taskHandle, String finalTaskName, Class<T> outcomeClass) {
        // The handle reuses the task's request and task IDs, so callers can link it to the
        // underlying composite task. It is returned before the task finishes.
        OperationHandle<T> operationHandle = new OperationHandle<>(taskHandle.getRequestId(), taskHandle.getTaskId());
        // whenComplete runs whether the task future succeeds or fails. On failure ex is set and
        // taskOutcome may be null; both paths end in completeOperation.
        taskHandle.getOutcome().whenComplete((taskOutcome, ex) -> completeOperation(operationHandle, finalTaskName, outcomeClass,
               taskOutcome, ex));
        return operationHandle;
    }
    
    private static <T extends OperationOutcome> void completeOperation(OperationHandle<T> operationHandle, String finalTaskName, Class<T> outcomeClass, TaskOutcome<CompositeResult> taskOutcome, Throwable ex) {
        // Any failure while building the outcome completes the handle exceptionally.
        try {
        T operationOutcome = buildOperationOutcome(finalTaskName, outcomeClass, taskOutcome, ex);
        operationHandle.getOutcome().complete(operationOutcome);
        } catch (Exception e) {
          operationHandle.getOutcome().completeExceptionally(e);
        }
    }

    
    /** 
    * This method processes composite task results and:
    * <ul>
    *   <li><b>For Error case:</b> If errors exist, constructs an outcome containing the first error.</li>
    *   <li><b>For Success case:</b> If no errors exist, retrieves the result of the final step from the provided task
    *   name and casts it to the specified outcome type.</li>
    * </ul>
    * 
    * @param finalTaskName The name of the task whose result should be extracted (used only in success path)
    * @param outcomeClass The expected outcome type to be returned 
    * @param taskOutcome The TaskOutcome containing CompositeResult
    * @param throwable The exception thrown by the composite task, if any
    * @return OperationOutcome from the specified task or error outcome
    * @throws ProviderException if the final result has an unexpected type or the outcome cannot be constructed
    */
   private static <T extends OperationOutcome> T buildOperationOutcome(String finalTaskName, Class<T> outcomeClass, TaskOutcome<CompositeResult> taskOutcome, Throwable throwable)
            throws ProviderException {
        // A null outcome or a null result takes the generic failure path below. That path reports
        // FAILED when the outcome itself is null.
        if (taskOutcome != null && taskOutcome.getResult() != null) {
            final CompositeResult compositeResult = taskOutcome.getResult();
            
            // Check for errors first
            Map<String, Throwable> stepNameToErrors = compositeResult.getStepNameToErrors();
            // Only an empty error map counts as success. Any step error produces an error outcome,
            // even if the final step stored a result.
            if (stepNameToErrors.isEmpty()) {
                // Success case: extract result from the specified final task
                final Map<String, Object> stepNameToResults = compositeResult.getStepNameToResults();
                // A missing entry gives null, which fails isInstance. A missing or mistyped final
                // step therefore throws ProviderException rather than returning null.
                Object result = stepNameToResults.get(finalTaskName);
                if(outcomeClass.isInstance(result)) {
                  return outcomeClass.cast(result);
                }
                throw new ProviderException("Final composite task %s does not return the expected outcome type: %s".formatted(finalTaskName, outcomeClass.getSimpleName()));
            }

            // Error case: build error outcome from first error
            final Map.Entry<String, Throwable> errorStep = stepNameToErrors.entrySet().stream().findFirst().get();
            
            // The status reflects the whole composite task, not the failing step alone.
            OperationStatus status = OutcomeBuilderHelper.getOperationStatus(taskOutcome);
            Throwable stepError = errorStep.getValue();
            // For example, step "clone" failing with "disk full" gives "Error in composite task
            // step: clone: disk full". A null message drops the ": ..." suffix.
            String detailSuffix = stepError.getMessage() != null ? String.format(": %s", stepError.getMessage())
                    : "";
            final String pMessage = String.format("Error in composite task step: %s%s", errorStep.getKey(), detailSuffix);
            ProviderException pException = new ProviderException(pMessage, stepError);
            try {
               // outcomeClass must declare an (OperationStatus, ProviderException) constructor.
               // Any reflection failure is wrapped and ends up completing the handle
               // exceptionally.
               return outcomeClass.getDeclaredConstructor(OperationStatus.class, ProviderException.class).newInstance(status, pException);
            } catch (Exception e) {
              throw new ProviderException("Failed to build operation outcome instance %s".formatted(outcomeClass.getSimpleName()), e);
            }
        }
        
        // Task execution failed in some way. 
        final OperationStatus status = OutcomeBuilderHelper.getOperationStatus(taskOutcome);
        // Exception precedence is decided by OutcomeBuilderHelper: the task's own exception, then
        // ex, then a generic INTERNAL_ERROR.
        final ProviderException pException = OutcomeBuilderHelper.getProviderException(taskOutcome, throwable);
       try {
         return outcomeClass.getDeclaredConstructor(OperationStatus.class, ProviderException.class).newInstance(status, pException);
       } catch (Exception e) {
         throw new ProviderException("Failed to build operation outcome instance %s".formatted(outcomeClass.getSimpleName()), e);
       }
    }
      
}
