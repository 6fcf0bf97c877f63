package com.solbevo.vdi.provider.api.model.response;

import com.solbevo.vdi.provider.api.exception.ProviderException;

import java.util.List;

/**
 * The response to a VmOperation such as PowerOn, PowerOff, Save, etc. Does not contain
 * any actual data payload but can have a status value, individual item outcomes, and exceptions.
 */
public class VmOpsResponse extends BulkOutcome<Void> {

  /**
   * Creates a bulk outcome with a single successful item.
   *
   * @param status the status of the item. Must be SUCCEEDED.
   */
  public VmOpsResponse(OperationStatus status) {
    // The explicit Void type argument keeps this call on the status constructor; a status other
    // than SUCCEEDED throws IllegalArgumentException there.
    super(new ItemOutcome<Void>(status));
  }

  /**
   * Creates a bulk outcome with status {@link OperationStatus#SUCCEEDED} and the specified list of
   * items.
   *
   * @param items the list of items. Cannot be null.
   */
  public VmOpsResponse(List<ItemOutcome<Void>> items) {
    // A null list throws IllegalArgumentException; an empty list still gives SUCCEEDED.
    super(items);
  }

  /**
   * Primary constructor for bulk outcome.
   *
   * @param status the status of the operation. Cannot be null.
   * @param items the items. Cannot be null.
   * @param exception the exception. Cannot be null for non-successful outcomes.
   */
  public VmOpsResponse(
      OperationStatus status, List<ItemOutcome<Void>> items, ProviderException exception) {
    // Any status but SUCCEEDED needs a non-null exception.
    super(status, items, exception);
  }

  /**
   * Creates a bulk outcome with the specified status and exception and an empty list of items.
   *
   * @param status the status of the operation. Cannot be null or SUCCEEDED or PARTIALLY_SUCCEEDED.
   * @param exception the exception value. Cannot be null.
   */
  public VmOpsResponse(OperationStatus status, ProviderException exception) {
    // The item list is always empty; only RUNNING, FAILED, CANCELLED or TIMEOUT are accepted.
    super(status, exception);
  }
}
