/*
 * Two disk kinds, FULL and LINKED; their names are the allowed clone disk type values.
 */
package com.solbevo.vdi.provider.api.enums;

public enum DiskType {
    FULL,
    LINKED;
}
