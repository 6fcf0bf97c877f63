/*
 * Checks that buildVmCustomization keeps every CPU when coresPerSocket does not divide numCPU.
 * With 6 CPUs and 4 cores per socket, sockets times vCPUs per socket must still equal 6, as 3 × 2
 * or 6 × 1 would, and not 1 × 4 = 4.
 */
package com.solbevo.vdi.provider.nutanix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solbevo.vdi.provider.api.model.spec.ComputeProfileSpec;
import com.vmware.horizon.sg.clouddriver.base.model.VmCustomization;

import org.junit.jupiter.api.Test;

class NutanixParamBuilderTest {

    @Test
    void everyCpuIsKeptWhenCoresPerSocketDoesNotDivideThem() {
        ComputeProfileSpec profile = new ComputeProfileSpec();
        profile.setNumCPU(6);
        profile.setCoresPerSocket(4);
        profile.setMemoryInMB(4096);

        VmCustomization vm = NutanixParamBuilder.buildVmCustomization(profile);

        assertEquals(6, vm.getNumSockets() * vm.getNumVcpusPerSocket());
    }
}
