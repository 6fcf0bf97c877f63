/*
 * Closed set of desktop operations: reset, restart, or INVALID.
 */
package com.solbevo.vdi.sessionclientapi;

public enum DesktopOperationType {
    RESET, RESTART, INVALID
}
