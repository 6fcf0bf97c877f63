/*
 * Lists Nutanix resources for the DiscoveryOperations contract by wrapping lists from
 * NutanixDiscoveryOpsImpl in Page objects. Five of the nine methods call the impl directly in the
 * caller's thread, with no task manager involved. The other four (workload containers, storage
 * containers, compute profiles, policies) throw a not-supported exception before touching the
 * impl. Every page it builds holds the whole returned list, and its totalElements equals that
 * list's size.
 */
package com.solbevo.vdi.provider.nutanix.operations;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.vdi.provider.api.model.response.ComputeContainerInfo;
import com.solbevo.vdi.provider.api.model.response.ComputeProfileInfo;
import com.solbevo.vdi.provider.api.model.response.GoldenImageInfo;
import com.solbevo.vdi.provider.api.model.response.ImageSnapshotInfo;
import com.solbevo.vdi.provider.api.model.response.NetworkInfo;
import com.solbevo.vdi.provider.api.model.response.PolicyInfo;
import com.solbevo.vdi.provider.api.model.response.StorageContainerInfo;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.api.model.response.WorkloadContainerInfo;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.query.Page;
import com.solbevo.vdi.provider.api.query.ResourceQuery;
import com.solbevo.vdi.provider.nutanix.common.NutanixException;
import com.solbevo.vdi.provider.nutanix.operations.impl.NutanixDiscoveryOpsImpl;

import java.util.List;

public class NutanixDiscoveryOperations implements DiscoveryOperations {

    /**
     * Created once per instance from the factory given to the constructor; all five supported
     * listings go through it.
     */
    NutanixDiscoveryOpsImpl nutanixDiscoveryOpsImpl;

    public NutanixDiscoveryOperations(NutanixInterfaceFactory nutanixInterfaceFactory){
        this.nutanixDiscoveryOpsImpl = new NutanixDiscoveryOpsImpl(nutanixInterfaceFactory);
    }

    @Override
    public Page<WorkloadContainerInfo> listWorkloadContainers(ResourceQuery query) {
        // operationNotSupported returns the exception that is thrown here. It must be unchecked,
        // since the method declares no throws clause; the query is never read.
        throw NutanixException.operationNotSupported("Workload containers are not supported for Nutanix");
    }

    @Override
    public Page<ComputeContainerInfo> listComputeContainers(ResourceQuery query) {
        // The query is not passed on, so the page holds whatever list the impl returns for compute
        // containers.
        List<ComputeContainerInfo> computeContainers = nutanixDiscoveryOpsImpl.listComputeContainers();
        // totalElements is the size of the returned list, so 4 containers give a page of 4 items
        // and totalElements 4. A null list would fail at size().
        return Page.<ComputeContainerInfo>builder().items(computeContainers).totalElements(computeContainers.size()).build();
    }

    @Override
    public Page<NetworkInfo> listNetworks(ResourceQuery query) {
        // Here the query is passed to the impl, so any filtering it does shows in both the items
        // and the count.
        List<NetworkInfo> networks = nutanixDiscoveryOpsImpl.listNetworks(query);
        return Page.<NetworkInfo>builder().items(networks).totalElements(networks.size()).build();
    }

    @Override
    public Page<StorageContainerInfo> listStorageContainers(ResourceQuery query) {
        throw NutanixException.operationNotSupported("Storage containers are not supported for Nutanix");
    }

    @Override
    public Page<ComputeProfileInfo> listComputeProfiles(ResourceQuery query) {
        throw NutanixException.operationNotSupported("Compute profiles are not supported for Nutanix");
    }

    @Override
    public Page<VmInfo> listVMs(ResourceQuery query) {
        // The query goes to the impl. The page count is the size of what comes back, not a total
        // from the server.
        List<VmInfo> vms = nutanixDiscoveryOpsImpl.listVMs(query);
        return Page.<VmInfo>builder().items(vms).totalElements(vms.size()).build();
    }

    @Override
    public Page<GoldenImageInfo> listGoldenImages(ResourceQuery query) {
        // As with compute containers, no query reaches the impl.
        List<GoldenImageInfo> goldenImages = nutanixDiscoveryOpsImpl.listGoldenImages();
        return Page.<GoldenImageInfo>builder().items(goldenImages).totalElements(goldenImages.size()).build();
    }

    @Override
    public Page<ImageSnapshotInfo> listImageSnapshots(ResourceQuery query) {
        // The query is passed through; totalElements again comes from the returned list's size.
        List<ImageSnapshotInfo> imageSnapshots = nutanixDiscoveryOpsImpl.listImageSnapshots(query);
        return Page.<ImageSnapshotInfo>builder().items(imageSnapshots).totalElements(imageSnapshots.size()).build();
    }

    @Override
    public Page<PolicyInfo> listPolicies(ResourceQuery query) {
        throw NutanixException.operationNotSupported("Policies are not supported for Nutanix");
    }
}
