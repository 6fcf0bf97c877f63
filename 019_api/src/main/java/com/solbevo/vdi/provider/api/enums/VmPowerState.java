/*
 * Lists VM power states, including transitional ones and an UNKNOWN fallback.
 */
package com.solbevo.vdi.provider.api.enums;

public enum VmPowerState {
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED,
    SUSPENDED,
    PAUSED_TRANSIENT,
    UNKNOWN
}
