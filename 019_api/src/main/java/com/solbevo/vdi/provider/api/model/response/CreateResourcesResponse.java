package com.solbevo.vdi.provider.api.model.response;

import com.solbevo.vdi.provider.api.exception.ProviderException;

import java.util.List;

/**
 * The response to a create Compute Resource request. Produces a list of resources managed by the
 * provider.
 */
public class CreateResourcesResponse extends BulkOutcome<String> {

  /**
   * Creates a bulk outcome with status {@link OperationStatus#SUCCEEDED} and a single value of type
   * T in items.
   *
   * @param result the result of the single item.
   */
  public CreateResourcesResponse(String result) {
    // The result is not checked, so a null string still yields one SUCCEEDED item.
    super(new ItemOutcome<>(result));
  }

  /**
   * Creates a bulk outcome with status {@link OperationStatus#SUCCEEDED} and the specified list of
   * items.
   *
   * @param items the list of items. Cannot be null.
   */
  public CreateResourcesResponse(List<ItemOutcome<String>> items) {
    // A null list is rejected in BulkOutcome with IllegalArgumentException; an empty list still
    // gives SUCCEEDED.
    super(items);
  }

  /**
   * Primary constructor for bulk outcome.
   *
   * @param status the status of the operation. Cannot be null.
   * @param items the items. Cannot be null.
   * @param exception the exception. Cannot be null for non-successful outcomes.
   */
  public CreateResourcesResponse(
      OperationStatus status, List<ItemOutcome<String>> items, ProviderException exception) {
    // Any status but SUCCEEDED needs a non-null exception; the items list is kept as passed.
    super(status, items, exception);
  }

  /**
   * Creates a bulk outcome with the specified status and exception and an empty list of items.
   *
   * @param status the status of the operation. Cannot be null or SUCCEEDED or PARTIALLY_SUCCEEDED.
   * @param exception the exception value. Cannot be null.
   */
  public CreateResourcesResponse(OperationStatus status, ProviderException exception) {
    // Yields an empty item list; a null, SUCCEEDED or PARTIALLY_SUCCEEDED status throws.
    super(status, exception);
  }
}
