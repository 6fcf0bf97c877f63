/*
 * Discovery contract for a Nutanix provider: it lists resource containers, networks, images,
 * clusters, storage containers and GPU profiles, and looks up virtual machines by template, id or
 * category and subnets by id, each call returning its result directly rather than through a task.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation;

import com.solbevo.horizon.sg.xpe.lib.model.V4.V4VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.ClustersResponse;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.GpuProfilesResponse;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.StorageConfig;
import com.solbevo.horizon.sg.xpe.model.Subnet.SubnetDetail;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.vmware.horizon.sg.clouddriver.base.model.ImageConfig;
import com.vmware.horizon.sg.clouddriver.base.model.NetworkConfig;
import com.vmware.horizon.sg.clouddriver.base.model.ResourceContainerConfig;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;

import java.util.List;

public interface DiscoveryInterface {
    List<? extends ResourceContainerConfig> listResourceContainers();
    List<? extends NetworkConfig> getNetworkConfig();
    List<? extends ImageConfig> getImageConfig();
    List<? extends VirtualMachine> getVirtualMachines(VmTemplateNutanix template);
    V4VirtualMachine getVirtualMachineById(String id);
    /**
     * Returns a concrete V4VirtualMachine list, unlike getVirtualMachines, which returns a
     * wildcard list of the base VirtualMachine type.
     */
    List<V4VirtualMachine> getVirtualMachinesByCategory(String categoryType);
    ClustersResponse getClusters();
    SubnetDetail getSubnetById(String clusterId);
    StorageConfig getStorageContainers();
    GpuProfilesResponse getAllGpuProfiles(VmTemplateNutanix template);
}
