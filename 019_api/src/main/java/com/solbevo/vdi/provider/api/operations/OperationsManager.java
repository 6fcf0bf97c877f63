/*
 * Looks up an operation's outcome, or asks to cancel it, using its string id.
 */
package com.solbevo.vdi.provider.api.operations;

import com.solbevo.vdi.provider.api.model.response.OperationOutcome;

public interface OperationsManager {

  OperationOutcome getOperationOutcome(String operationId);

  boolean cancelOperation(String operationId);

}
