/*
 * Has one policy kind, storage policy.
 */
package com.solbevo.vdi.provider.api.enums;

public enum PolicyType {
    STORAGE_POLICY;
}
