package com.solbevo.vdi.provider.api.model.response;

import com.solbevo.vdi.provider.api.exception.ProviderException;

/**
 * Cross-cutting fields for operation outputs indicating success or failure.
 *
 * @see BulkOutcome for top-level operation outcomes that have finished.
 * @see OperationHandle for temporary outcomes for currently executing operations.
 */
public interface OperationOutcome {

  /**
   * Status of the operation.
   *
   * @return status
   */
  OperationStatus getStatus();

  /**
   * The exception resulting from the operation, if it did not succeed.
   *
   * @return exception if any.
   */
  ProviderException getException();
}
