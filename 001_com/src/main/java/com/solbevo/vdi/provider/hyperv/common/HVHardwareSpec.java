/*
 * Holds a CPU count and a memory value, both 0 when built with no arguments. Lombok's @Getter adds
 * read-only accessors for them.
 */
package com.solbevo.vdi.provider.hyperv.common;

import lombok.Getter;

@Getter
public class HVHardwareSpec {
    private int noofCPUs = 0;
    private int memoryInMB = 0;

    public HVHardwareSpec() {
        this.noofCPUs = 0;
        this.memoryInMB = 0;
    }

    public HVHardwareSpec(int noofCPUs, int memoryInMB) {
        this.noofCPUs = noofCPUs;
        this.memoryInMB = memoryInMB;

    }

}
