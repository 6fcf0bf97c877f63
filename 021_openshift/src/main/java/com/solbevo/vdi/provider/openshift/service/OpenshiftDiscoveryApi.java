/*
 * Declares Retrofit read-only listing calls used to discover what a cluster offers: namespaces,
 * secondary network definitions, cluster network config, virtual machines in a namespace and their
 * snapshots. Each method only builds a Call that the caller must execute. Paths have no leading
 * slash, so Retrofit resolves them against the base URL the client was built with.
 */
package com.solbevo.vdi.provider.openshift.service;

import com.solbevo.vdi.provider.openshift.model.config.openshift.io.v1.Network.NetworkList;
import com.solbevo.vdi.provider.openshift.model.k8s.cni.cncf.io.v1.NetworkAttachmentDefinitionList;
import com.solbevo.vdi.provider.openshift.model.k8s.io.api.core.v1.NamespaceList;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachineList;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineSnapshotList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface for OpenShift discovery, configuration, and snapshot-related resource listing operations.
 */
public interface OpenshiftDiscoveryApi {

    /**
     * Lists the cluster namespaces.
     *
     * @param fieldSelector the field selector to filter namespaces
     * @return the list of namespaces
     */
    @GET("api/v1/namespaces")
    Call<NamespaceList> listNamespaces(@Query("fieldSelector") String fieldSelector);

    /**
     * The path has no namespace segment, so this lists definitions across all namespaces and
     * relies on fieldSelector to narrow the result.
     */
    @GET("apis/k8s.cni.cncf.io/v1/network-attachment-definitions")
    Call<NetworkAttachmentDefinitionList> listNetworkAttachmentDefinitions(
        @Query("fieldSelector") String fieldSelector);

    /**
     * Cluster-scoped and unfiltered, so the whole config network list comes back in one response.
     */
    @GET("apis/config.openshift.io/v1/networks")
    Call<NetworkList> listConfigNetworks();

    /**
     * The namespace fills the path segment, while labelSelector narrows the virtual machines by
     * label within that namespace.
     */
    @GET("apis/kubevirt.io/v1/namespaces/{namespace}/virtualmachines")
    Call<VirtualMachineList> listVirtualMachinesInNamespace(@Path("namespace") String namespace,
        @Query("labelSelector") String labelSelector);

    /**
     * Uses the same path as getVirtualMachineSnapshots in OpenshiftVmApi and returns every
     * snapshot in the namespace without filtering.
     */
    @GET("apis/snapshot.kubevirt.io/v1beta1/namespaces/{namespace}/virtualmachinesnapshots")
    Call<VirtualMachineSnapshotList> listVirtualMachineSnapshots(@Path("namespace") String namespace);
}
