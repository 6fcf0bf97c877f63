package com.solbevo.daas.cloneprep.workflowengine;

/**
 * Power operation applied to clones.
 */
public enum ClonePowerOperationType {
    POWERON,
    POWEROFF,
    SHUTDOWN,
    REBOOT,
    RESET
}
