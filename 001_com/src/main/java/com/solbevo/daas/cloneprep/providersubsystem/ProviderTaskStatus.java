package com.solbevo.daas.cloneprep.providersubsystem;

/**
 * Outcome of a provider task as reported to the action waiting for it.
 */
public enum ProviderTaskStatus {
    InProgress,
    Success,
    Error,
    TimedOut,
    /** No answer arrived from the provider within the callback timeout. */
    CallbackTimedOut
}
