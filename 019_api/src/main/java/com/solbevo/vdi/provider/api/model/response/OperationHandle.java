package com.solbevo.vdi.provider.api.model.response;

import java.util.concurrent.CompletableFuture;

import lombok.Getter;

/**
 * Temporary results of a running operation.
 *
 * @param <T> the type of outcome that will be set.
 */
public class OperationHandle<T extends OperationOutcome> {
  @Getter private final String requestId;

  @Getter private final String operationId;

  /**
   * Created incomplete; this class never completes it, so the future is completed through the
   * getter.
   */
  @Getter private final CompletableFuture<T> outcome;

  /**
   * Neither id is checked, so either may be null.
   */
  public OperationHandle(String requestId, String operationId) {
    this.requestId = requestId;
    this.operationId = operationId;
    outcome = new CompletableFuture<>();
  }

  @Override
  public String toString() {
    final var sb = new StringBuilder();
    sb.append("OperationHandle{");
    sb.append("requestId=").append(requestId);
    sb.append(", operationId=").append(operationId);
    // Shows the outcome only if it is already complete, without blocking.
    sb.append(", outcome=").append(outcome.isCompletedExceptionally() ? outcome : outcome.getNow(null));
    sb.append('}');
    return sb.toString();
  }
}
