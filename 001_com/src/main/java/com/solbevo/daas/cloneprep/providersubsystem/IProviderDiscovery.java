/*
 * Defines inventory queries against a connected provider, mirroring the service-level
 * ProviderDiscovery. Here no method takes an init spec or declares checked faults.
 * IProviderConnection extends this interface and can also hand out a separate instance through
 * getProviderDiscovery.
 */
package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Hosts;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Images;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Networks;
import com.solbevo.daas.cloneprep.model.cpe.discovery.PhysicalGpuProfiles;
import com.solbevo.daas.cloneprep.model.cpe.discovery.ResourceContainers;
import com.solbevo.daas.cloneprep.model.cpe.discovery.StorageContainers;
import com.solbevo.daas.cloneprep.model.cpe.discovery.VirtualGpuProfiles;
import com.solbevo.daas.cloneprep.service.TemplateSpec;

import java.util.List;

/**
 * Inventory queries against a provider.
 */
public interface IProviderDiscovery {
    ResourceContainers listResourceContainers();

    Hosts getHosts();

    Networks getNetworks();

    StorageContainers getStorageContainers();

    Images getImages();

    /**
     * Scoped by the container that the TemplateSpec describes, and returns VmInfo values.
     */
    List<VmInfo> getVirtualMachines(TemplateSpec templateSpec);

    VirtualGpuProfiles getVirtualGpuProfiles(String clusterId);

    PhysicalGpuProfiles getPhysicalGpuProfiles(String clusterId);
}
