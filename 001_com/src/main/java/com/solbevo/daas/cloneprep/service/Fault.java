/*
 * Carries a failure as a type, a message and a stack trace for progress reports. The type enum
 * marks each kind as retryable or not. Constants declared without an argument default to false, so
 * only CAPACITY_PROVIDER_FAULT_RETRYABLE and AD_FAULT_CONNECTION are retryable.
 */
package com.solbevo.daas.cloneprep.service;

/**
 * Describes why a request or a clone operation failed, as reported in RequestProgress.
 */
public class Fault {

    /**
     * Kind of failure. Retryable kinds are transient: the failed step may succeed when run again.
     */
    public enum FaultType {
        GENERAL,
        SERVER_FAULT_FATAL,
        ENTITY_NOT_FOUND,
        GENERIC_PARAM_VALIDATION_FAULT,
        INVALID_STATE,
        UNSUPPORTED_OPERATION,
        CAPACITY_PROVIDER_FAULT,
        CAPACITY_PROVIDER_FAULT_RETRYABLE(true),
        CAPACITY_PROVIDER_FAULT_CLEANUP_REQ,
        AD_FAULT_GENERAL,
        AD_FAULT_CONNECTION(true),
        AD_FAULT_AUTHENTICATION,
        AD_FAULT_CANNOT_MOVE_MACHINE_ACCT,
        AD_FAULT_CONSTRAINT_VIOLATION,
        AD_FAULT_INSUFFICIENT_ACCESS_RIGHTS,
        VC_FAULT_GENERAL,
        VC_FAULT_INSUFFICIENT_VGPU;

        private final boolean retryable;

        /**
         * Delegates to the flag constructor so that every constant declared without an argument is
         * not retryable.
         */
        FaultType() {
            this(false);
        }

        FaultType(boolean retryable) {
            this.retryable = retryable;
        }

        public boolean isRetryable() {
            return retryable;
        }
    }

    public FaultType type;
    public String message;
    public String stackTrace;

    /**
     * Leaves every field null, for callers that fill the public fields one by one.
     */
    public Fault() {
    }

    public Fault(FaultType type, String message, String stackTrace) {
        this.type = type;
        this.message = message;
        this.stackTrace = stackTrace;
    }

    /**
     * The stack trace is left out, so the string shows only the type and the message.
     */
    @Override
    public String toString() {
        return "Fault{type=" + type + ", message=" + message + "}";
    }
}
