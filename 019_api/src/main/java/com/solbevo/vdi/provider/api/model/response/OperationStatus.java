package com.solbevo.vdi.provider.api.model.response;

/** Possible statuses for async operations. */
public enum OperationStatus {
  /** The operation is still in progress. */
  RUNNING,

  /** The operation is complete and was successful. */
  SUCCEEDED,

  /** The operation is complete, but some (but not all items) failed. */
  PARTIALLY_SUCCEEDED,

  /** The operation is complete, but all items failed. */
  FAILED,

  /** The operation was aborted. */
  CANCELLED,

  /** The operation was aborted as it exceeded the timeout. */
  TIMEOUT
}
