package com.solbevo.vdi.provider.api.model.response;

import com.solbevo.vdi.provider.api.exception.ProviderException;

import lombok.Getter;

/**
 * A specialized outcome for when an operation configures only a single resource.
 *
 * @param <T> the type of the result.
 */
public abstract class SingleOutcome<T> implements OperationOutcome {

  /** The item being operated on, typically with no other items involved. */
  @Getter private final ItemOutcome<T> item;

  /**
   * item is not checked; a null item makes getStatus and getException throw NullPointerException.
   */
  public SingleOutcome(ItemOutcome<T> item) {
    this.item = item;
  }

  /**
   * Validation is left to ItemOutcome, so a SUCCEEDED status or null exception throws
   * IllegalArgumentException.
   */
  public SingleOutcome(OperationStatus status, ProviderException exception) {
    item = new ItemOutcome<T>(status, exception);
  }

  @Override
  public OperationStatus getStatus() {
    return item.getStatus();
  }

  @Override
  public ProviderException getException() {
    return item.getException();
  }
}
