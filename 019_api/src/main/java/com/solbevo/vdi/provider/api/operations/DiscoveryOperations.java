/*
 * Declares listing calls for nine kinds of provider resources: workload, compute and storage
 * containers, networks, compute profiles, VMs, golden images, image snapshots and policies. Every
 * call takes the same ResourceQuery, which carries an optional Filter and optional paging, and
 * returns one Page of the matching info type. ResourceQuery reads page number and size as 1 and 10
 * when no paging was set.
 */
package com.solbevo.vdi.provider.api.operations;

import com.solbevo.vdi.provider.api.model.response.ComputeContainerInfo;
import com.solbevo.vdi.provider.api.model.response.ComputeProfileInfo;
import com.solbevo.vdi.provider.api.model.response.GoldenImageInfo;
import com.solbevo.vdi.provider.api.model.response.ImageSnapshotInfo;
import com.solbevo.vdi.provider.api.model.response.NetworkInfo;
import com.solbevo.vdi.provider.api.model.response.PolicyInfo;
import com.solbevo.vdi.provider.api.model.response.StorageContainerInfo;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.api.model.response.WorkloadContainerInfo;
import com.solbevo.vdi.provider.api.query.Page;
import com.solbevo.vdi.provider.api.query.ResourceQuery;

public interface DiscoveryOperations {
  Page<WorkloadContainerInfo> listWorkloadContainers(ResourceQuery query);

  Page<ComputeContainerInfo> listComputeContainers(ResourceQuery query);

  Page<NetworkInfo> listNetworks(ResourceQuery query);

  Page<StorageContainerInfo> listStorageContainers(ResourceQuery query);

  Page<ComputeProfileInfo> listComputeProfiles(ResourceQuery query);

  Page<VmInfo> listVMs(ResourceQuery query);

  Page<GoldenImageInfo> listGoldenImages(ResourceQuery query);

  Page<ImageSnapshotInfo> listImageSnapshots(ResourceQuery query);

  Page<PolicyInfo> listPolicies(ResourceQuery query);
}
