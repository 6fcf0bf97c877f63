package com.solbevo.vdi.provider.gdc.operations;

/**
 * Associates a power operation with its target state, an in-progress marker,
 * and a human-readable name used in log/error messages.
 */
public enum PowerOperationType {
    /**
     * targetState is compared with the VM's status state while polling; operationName appears in
     * log and timeout messages.
     */
    POWER_ON("Power on", "Running", "Starting"),
    POWER_OFF("Power off", "Stopped", "Stopping");

    final String operationName;
    final String targetState;
    final String transitioningState;

    PowerOperationType(String operationName, String targetState, String transitioningState) {
        this.operationName = operationName;
        this.targetState = targetState;
        this.transitioningState = transitioningState;
    }
}
