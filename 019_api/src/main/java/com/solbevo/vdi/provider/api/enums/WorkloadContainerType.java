/*
 * Lists two workload container kinds: virtual datacenter and namespace.
 */
package com.solbevo.vdi.provider.api.enums;

public enum WorkloadContainerType {
    VIRTUAL_DATACENTER,
    NAMESPACE
}
