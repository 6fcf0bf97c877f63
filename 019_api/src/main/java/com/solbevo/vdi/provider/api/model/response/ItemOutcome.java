package com.solbevo.vdi.provider.api.model.response;

import com.solbevo.vdi.provider.api.exception.ProviderException;

import lombok.Getter;
import lombok.Setter;

/**
 * Information about an item included as part of a BulkOutcome.
 *
 * <p>Note here that "item" refers to a particular outcome set within a child BulkOutcome, as
 * opposed to objects.
 *
 * @param <T> the type of the result.
 */
public class ItemOutcome<T> {

  /**
   * Information for the provider resource. Use {@code success()} to create a successful outcome
   * with this set.
   */
  @Getter @Setter private ProviderResourceInfo resourceInfo;

  /**
   * Status, result and exception are fixed at construction; only resourceInfo can change
   * afterwards.
   */
  @Getter private final OperationStatus status;

  @Getter private final T result;

  @Getter private final ProviderException exception;

  /**
   * Creates an item outcome with a successful status. An exception cannot be specified for a
   * successful outcome.
   *
   * @param status the status. Must be {@code OperationStatus.SUCCEEDED}.
   */
  public ItemOutcome(OperationStatus status) {
    // A null status also fails this check.
    if (status != OperationStatus.SUCCEEDED) {
      throw new IllegalArgumentException("Cannot create failed outcome without exception");
    }
    this.status = OperationStatus.SUCCEEDED;
    this.result = null;
    this.exception = null;
  }

  /**
   * Creates an item outcome with status {@link OperationStatus#SUCCEEDED} and a single value for
   * result.
   *
   * @param result the result value.
   */
  public ItemOutcome(T result) {
    // The result is not checked, so null is a valid successful result.
    this.status = OperationStatus.SUCCEEDED;
    this.result = result;
    this.exception = null;
  }

  /**
   * Create an item outcome with a non-successful status. The status cannot be
   * OperationStatus.SUCCEEDED, as this requires no exception.
   *
   * @param status the status of the operation.
   * @param exception the exception value.
   */
  public ItemOutcome(OperationStatus status, ProviderException exception) {
    // Any other status, including RUNNING and PARTIALLY_SUCCEEDED, is accepted as long as an
    // exception is given.
    if (status == OperationStatus.SUCCEEDED) {
      throw new IllegalArgumentException(
          "status cannot be SUCCEEDED when exception is provided");
    }
    if (exception == null) {
      throw new IllegalArgumentException("exception cannot be null when status is not SUCCEEDED");
    }
    this.status = status;
    this.result = null;
    this.exception = exception;
  }

  /**
   * Same as the result constructor plus resourceInfo; a null resourceInfo is allowed and leaves it
   * unset.
   */
  public static <T> ItemOutcome<T> success(T result, ProviderResourceInfo resourceInfo) {
    var outcome = new ItemOutcome<T>(result);
    outcome.setResourceInfo(resourceInfo);
    return outcome;
  }

  /**
   * Shows the exception by message only, and the resource id and name only when resourceInfo is
   * set, e.g. ItemOutcome{status=SUCCEEDED, result=null, exception=null}.
   */
  @Override
  public String toString() {
    final var sb = new StringBuilder();
    sb.append("ItemOutcome{");
    if (resourceInfo != null) {
      sb.append("resourceId=").append(resourceInfo.getId());
      sb.append(", resourceName=").append(resourceInfo.getName());
      sb.append(", ");
    }
    sb.append("status=").append(status);
    sb.append(", result=").append(result != null ? result.toString() : "null");
    sb.append(", exception=").append(exception != null ? exception.getMessage() : "null");
    sb.append('}');
    return sb.toString();
  }
}
