package com.solbevo.vdi.provider.api.model.response;

import com.solbevo.vdi.provider.api.exception.ProviderException;

import java.util.List;

import lombok.Getter;

/**
 * The result of a bulk operation.
 *
 * @param <T> the type of the item results.
 */
public abstract class BulkOutcome<T> implements OperationOutcome {

  @Getter private final OperationStatus status;

  @Getter private final List<ItemOutcome<T>> items;

  private final ProviderException exception;

  /**
   * Creates a bulk outcome with status {@link OperationStatus#SUCCEEDED} and a single value of type
   * T in items.
   *
   * @param item the item. Cannot be null.
   */
  public BulkOutcome(ItemOutcome<T> item) {
    // Checked here so callers get IllegalArgumentException; List.of would throw
    // NullPointerException for a null element instead.
    if (item == null) {
      throw new IllegalArgumentException("item cannot be null");
    }
    status = OperationStatus.SUCCEEDED;
    items = List.of(item);
    exception = null;
  }

  /**
   * Creates a bulk outcome with status {@link OperationStatus#SUCCEEDED} and the specified list of
   * items.
   *
   * @param items the list of items. Cannot be null.
   */
  public BulkOutcome(List<ItemOutcome<T>> items) {
    if (items == null) {
      throw new IllegalArgumentException("items cannot be null");
    }
    status = OperationStatus.SUCCEEDED;
    // The list is stored as given, not copied, so later changes made by the caller show in
    // getItems.
    this.items = items;
    exception = null;
  }

  /**
   * Primary constructor for bulk outcome.
   *
   * @param status the status of the operation. Cannot be null.
   * @param items the items. Cannot be null.
   * @param exception the exception. Cannot be null for non-successful outcomes.
   */
  public BulkOutcome(
      OperationStatus status, List<ItemOutcome<T>> items, ProviderException exception) {
    if (status == null) {
      throw new IllegalArgumentException("status cannot be null");
    }
    // Every status other than SUCCEEDED, including RUNNING and PARTIALLY_SUCCEEDED, needs an
    // exception; SUCCEEDED may still carry one.
    if (status != OperationStatus.SUCCEEDED && exception == null) {
      throw new IllegalArgumentException("must have exception for failed outcomes");
    }
    if (items == null) {
      throw new IllegalArgumentException("items cannot be null");
    }
    this.status = status;
    this.items = items;
    this.exception = exception;
  }

  /**
   * Creates a bulk outcome with the specified status and exception and an empty list of items.
   *
   * @param status the status of the operation. Cannot be null or SUCCEEDED or PARTIALLY_SUCCEEDED.
   * @param exception the exception value. Cannot be null.
   */
  public BulkOutcome(OperationStatus status, ProviderException exception) {
    // Only RUNNING, FAILED, CANCELLED and TIMEOUT pass, since this form always has no items.
    if (status == null
        || status == OperationStatus.SUCCEEDED
        || status == OperationStatus.PARTIALLY_SUCCEEDED) {
      throw new IllegalArgumentException("status cannot be SUCCEEDED with exception");
    }
    if (exception == null) {
      throw new IllegalArgumentException("exception cannot be null for failed operation");
    }
    this.status = status;
    // Immutable empty list, so getItems never returns null here.
    items = List.of();
    this.exception = exception;
  }

  /**
   * Null for outcomes built by the two success constructors.
   */
  @Override
  public ProviderException getException() {
    return exception;
  }
}
