/*
 * Exposes the Nutanix discovery, VM and provider operation groups through the ProviderApi
 * interface. Each group is built once in the constructor from the same interface factory, and
 * every call returns that same instance.
 */
package com.solbevo.vdi.provider.nutanix;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.vdi.provider.api.ProviderApi;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.operations.ProviderOperations;
import com.solbevo.vdi.provider.api.operations.VmOperations;
import com.solbevo.vdi.provider.nutanix.operations.NutanixDiscoveryOperations;
import com.solbevo.vdi.provider.nutanix.operations.NutanixProviderOperations;
import com.solbevo.vdi.provider.nutanix.operations.NutanixVmOperations;

public class NutanixApi implements ProviderApi {
    private final DiscoveryOperations discoveryOperations;
    private final VmOperations vmOperations;
    private final ProviderOperations providerOperations;

    /**
     * All three operation objects get the one factory passed in, and the getters below always hand
     * out these fixed instances, so a different factory needs a new NutanixApi.
     */
    public NutanixApi(NutanixInterfaceFactory nutanixInterfaceFactory) {
        this.discoveryOperations = new NutanixDiscoveryOperations(nutanixInterfaceFactory);
        this.vmOperations = new NutanixVmOperations(nutanixInterfaceFactory);
        this.providerOperations = new NutanixProviderOperations(nutanixInterfaceFactory);
    }
    public DiscoveryOperations discovery() {
        return discoveryOperations;
    }

    public VmOperations vmOperations() {
        return vmOperations;
    }

    @Override
    public ProviderOperations providerOperations() {
        return providerOperations;
    }
}
