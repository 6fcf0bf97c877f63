package com.solbevo.vdi.provider.common.util;

import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.common.task.TaskException;
import com.solbevo.vdi.provider.common.task.TaskOutcome;

public final class OutcomeBuilderHelper {
    
   private OutcomeBuilderHelper() {
    }
    
    /**
     * Determines the OperationStatus based on the TaskStatus from the provided TaskOutcome.
     * @param taskOutcome the task outcome, may be null
     * @return the matching OperationStatus, FAILED when the outcome is null
     */
    public static OperationStatus getOperationStatus(TaskOutcome<?> taskOutcome) {
      if(taskOutcome == null) {
        return OperationStatus.FAILED;
      }
      // PENDING, RUNNING and RETRYING all report RUNNING. Every other status, including ones not
      // listed, reports FAILED.
      return switch (taskOutcome.getStatus()) {
        case PENDING, RUNNING, RETRYING -> OperationStatus.RUNNING;
        case SUCCEEDED -> OperationStatus.SUCCEEDED;
        case CANCELLED -> OperationStatus.CANCELLED;
        default -> OperationStatus.FAILED;
      };
    }
    
    /**
     * Extracts and transforms the exception from the TaskOutcome or Throwable into a ProviderException.
     * @param taskOutcome the task outcome, may be null
     * @param throwable the exception the task completed with, may be null
     * @return the resulting ProviderException
     */
    public static ProviderException getProviderException(TaskOutcome<?> taskOutcome, Throwable throwable) {
      final ProviderException exception;
      // The task's own exception takes precedence over the throwable the future completed with.
      if(taskOutcome != null && taskOutcome.getException() != null) {   
         TaskException tException = taskOutcome.getException();
         // A ProviderException cause is unwrapped so its original error type survives. Any other
         // cause is reported as UNKNOWN_ERROR.
         if (tException.getCause() instanceof ProviderException) {
           exception = (ProviderException) tException.getCause();
         } else {
           //Convert task exception to provider exception. Exception type unknown. 
           exception =  new ProviderException(ProviderErrorType.UNKNOWN_ERROR, 
               tException.getMessage(), tException); 
         }
      } else if (throwable != null) {
        if(throwable instanceof ProviderException pException) {
          exception = pException;
        } else {
          // A non-provider throwable from the future becomes INTERNAL_ERROR, unlike a task
          // exception, which becomes UNKNOWN_ERROR.
          exception = new ProviderException(ProviderErrorType.INTERNAL_ERROR, throwable.getMessage(), throwable);
        }
      } else {
        // With neither source available, a generic exception is still returned, so this method
        // never returns null.
        exception = new ProviderException("Task failed without exception details");
        exception.setErrorType(ProviderErrorType.INTERNAL_ERROR);
      }
      return exception;
    }
}
