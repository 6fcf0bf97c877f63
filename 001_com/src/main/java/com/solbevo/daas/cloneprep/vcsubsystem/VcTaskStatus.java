package com.solbevo.daas.cloneprep.vcsubsystem;

/**
 * Outcome of a vCenter task.
 */
public enum VcTaskStatus {
    Success,
    Error,
    TimedOut
}
