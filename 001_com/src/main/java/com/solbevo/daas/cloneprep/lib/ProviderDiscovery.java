/*
 * Declares the inventory queries a caller runs against one capacity provider. initialize is given
 * a DiscoveryServiceInitSpec that holds a single provider connection. Each later query returns a
 * wrapper object whose list holds the hosts, networks, storage containers, images, resource
 * containers or GPU profiles found. Every query declares ClonePrepFault for provider-side
 * failures, and those that take an argument also declare ClonePrepInvalidParamFault.
 */
package com.solbevo.daas.cloneprep.lib;

import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.discovery.DiscoveryServiceInitSpec;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Hosts;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Images;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Networks;
import com.solbevo.daas.cloneprep.model.cpe.discovery.PhysicalGpuProfiles;
import com.solbevo.daas.cloneprep.model.cpe.discovery.ResourceContainers;
import com.solbevo.daas.cloneprep.model.cpe.discovery.StorageContainers;
import com.solbevo.daas.cloneprep.model.cpe.discovery.VirtualGpuProfiles;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.daas.cloneprep.service.InitializationFault;
import com.solbevo.daas.cloneprep.service.TemplateSpec;

import java.util.List;

/**
 * Inventory of a capacity provider.
 */
public interface ProviderDiscovery {

    /**
     * InitializationFault is declared apart from ClonePrepInvalidParamFault, so a bad spec and a
     * failed connection can be told apart.
     */
    void initialize(DiscoveryServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault;

    /**
     * Takes no argument, so it cannot be narrowed by cluster or container, and declares no
     * invalid-parameter fault.
     */
    ResourceContainers listResourceContainers() throws ClonePrepFault;

    Hosts getHosts() throws ClonePrepFault;

    Networks getNetworks() throws ClonePrepFault;

    StorageContainers getStorageContainers() throws ClonePrepFault;

    Images getImages() throws ClonePrepFault;

    /**
     * Unlike the other queries, returns a plain List of VmInfo, scoped by the container that the
     * TemplateSpec describes.
     */
    List<VmInfo> getVirtualMachines(TemplateSpec templateSpec) throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * Scoped to one cluster by clusterId; an unusable id is reported through
     * ClonePrepInvalidParamFault.
     */
    VirtualGpuProfiles getVirtualGpuProfiles(String clusterId) throws ClonePrepInvalidParamFault, ClonePrepFault;

    /**
     * Takes the same cluster argument as getVirtualGpuProfiles but returns physical profiles.
     */
    PhysicalGpuProfiles getPhysicalGpuProfiles(String clusterId) throws ClonePrepInvalidParamFault, ClonePrepFault;
}
