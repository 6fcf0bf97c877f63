/*
 * Mutable holder for a provider task's outcome: id, status, message, optional data and exception.
 */
package com.solbevo.daas.cloneprep.providersubsystem;

public class ProviderTaskResult {
    public String id;
    public ProviderTaskStatus status;
    public String message;
    public Object data;
    public ProviderException exception;

    public ProviderTaskResult() {
    }

    /**
     * Any field a constructor leaves unset stays null.
     */
    public ProviderTaskResult(ProviderTaskStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public ProviderTaskResult(String id, ProviderTaskStatus status, String message, Object data) {
        this.id = id;
        this.status = status;
        this.message = message;
        this.data = data;
    }
}
