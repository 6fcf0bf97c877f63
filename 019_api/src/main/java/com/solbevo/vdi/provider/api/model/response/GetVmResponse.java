package com.solbevo.vdi.provider.api.model.response;

import com.solbevo.vdi.provider.api.exception.ProviderException;

import java.util.List;

/** The response to a get VM request. */
public class GetVmResponse extends BulkOutcome<VmInfo> {

  /**
   * Creates a bulk outcome with status {@link OperationStatus#SUCCEEDED} and a single value of type
   * T in items.
   *
   * @param vmInfo the result of the single item.
   */
  public GetVmResponse(VmInfo vmInfo) {
    // vmInfo is not checked, so null gives a SUCCEEDED item with a null result.
    super(new ItemOutcome<>(vmInfo));
  }

  /**
   * Creates a bulk outcome with status {@link OperationStatus#SUCCEEDED} and the specified list of
   * items.
   *
   * @param items the list of items. Cannot be null.
   */
  public GetVmResponse(List<ItemOutcome<VmInfo>> items) {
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
  public GetVmResponse(
      OperationStatus status, List<ItemOutcome<VmInfo>> items, ProviderException exception) {
    // Any status but SUCCEEDED needs a non-null exception.
    super(status, items, exception);
  }

  /**
   * Creates a bulk outcome with the specified status and exception and an empty list of items.
   *
   * @param status the status of the operation. Cannot be null or SUCCEEDED or PARTIALLY_SUCCEEDED.
   * @param exception the exception value. Cannot be null.
   */
  public GetVmResponse(OperationStatus status, ProviderException exception) {
    // Yields an empty item list; a null, SUCCEEDED or PARTIALLY_SUCCEEDED status throws.
    super(status, exception);
  }
}
