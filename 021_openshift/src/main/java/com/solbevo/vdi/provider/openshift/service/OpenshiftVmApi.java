/*
 * Declares Retrofit calls that act on single KubeVirt resources by namespace and name. These cover
 * reading, deleting and patching virtual machines, and triggering start, stop, restart and reset
 * through the subresources API group. They also create and read clone, snapshot and restore
 * resources. Create calls POST to a namespace collection and return the object the server
 * accepted; the matching get method reads it back by name so its status can be checked later. Each
 * method returns an unexecuted Call, so nothing reaches the cluster until the caller executes or
 * enqueues it.
 */
package com.solbevo.vdi.provider.openshift.service;

import com.solbevo.vdi.provider.openshift.model.custom.Patch;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachine;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachineInstance;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineClone;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineRestore;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineSnapshot;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineSnapshotList;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Retrofit interface for OpenShift VM lifecycle and related resource operations.
 */
public interface OpenshiftVmApi {

    /**
     * The {ns} placeholder takes the namespace argument and {name} the VM name.
     */
    @GET("apis/kubevirt.io/v1/namespaces/{ns}/virtualmachines/{name}")
    Call<VirtualMachine> getVirtualMachine(@Path("ns") String namespace, @Path("name") String name);

    /**
     * Returns the raw ResponseBody rather than a typed model, so callers see only the status and
     * untyped content.
     */
    @DELETE("apis/kubevirt.io/v1/namespaces/{ns}/virtualmachines/{name}")
    Call<ResponseBody> deleteVirtualMachine(@Path("ns") String namespace, @Path("name") String name);

    /**
     * Sends a JSON Patch: the list is serialized as an ordered array of operations that the server
     * applies in sequence. If any operation fails, the whole patch is rejected.
     */
    @PATCH("apis/kubevirt.io/v1/namespaces/{ns}/virtualmachines/{name}")
    @Headers("Content-Type: application/json-patch+json")
    Call<VirtualMachine> patchVirtualMachine(@Path("ns") String namespace, @Path("name") String name,
        @Body List<Patch> patches);

    /**
     * Shares the path of patchVirtualMachine; only the Content-Type differs, and that header
     * decides whether the server reads the body as a merge patch or an operation list.
     */
    @PATCH("apis/kubevirt.io/v1/namespaces/{ns}/virtualmachines/{name}")
    @Headers("Content-Type: application/merge-patch+json")
    Call<VirtualMachine> mergeVirtualMachine(@Path("ns") String namespace, @Path("name") String name,
        @Body RequestBody patch);

    /**
     * The options body is passed through as-is, so the caller controls its exact JSON.
     */
    @PUT("apis/subresources.kubevirt.io/v1/namespaces/{ns}/virtualmachines/{name}/start")
    Call<ResponseBody> startVirtualMachine(@Path("ns") String namespace, @Path("name") String name,
        @Body RequestBody optionsRequestBody);

    /**
     * Uses the same subresource pattern as start, with the verb in the last path segment.
     */
    @PUT("apis/subresources.kubevirt.io/v1/namespaces/{ns}/virtualmachines/{name}/stop")
    Call<ResponseBody> stopVirtualMachine(@Path("ns") String namespace, @Path("name") String name,
        @Body RequestBody optionsRequestBody);

    /**
     * Unlike the other lifecycle verbs this targets virtualmachineinstances, so the name must
     * match an existing instance rather than only a VM definition.
     */
    @PUT("apis/subresources.kubevirt.io/v1/namespaces/{ns}/virtualmachineinstances/{name}/reset")
    Call<ResponseBody> resetVirtualMachineInstance(@Path("ns") String namespace, @Path("name") String name,
        @Body RequestBody optionsRequestBody);

    /**
     * Uses the same subresource pattern as start and stop.
     */
    @PUT("apis/subresources.kubevirt.io/v1/namespaces/{ns}/virtualmachines/{name}/restart")
    Call<ResponseBody> restartVirtualMachine(@Path("ns") String namespace, @Path("name") String name,
        @Body RequestBody optionsRequestBody);

    /**
     * Reads the instance object, which exists separately from the VM definition fetched by
     * getVirtualMachine.
     */
    @GET("apis/kubevirt.io/v1/namespaces/{ns}/virtualmachineinstances/{name}")
    Call<VirtualMachineInstance> getVirtualMachineInstance(@Path("ns") String namespace,
        @Path("name") String name);

    /**
     * The cloneName argument fills the {name} path segment.
     */
    @GET("apis/clone.kubevirt.io/v1beta1/namespaces/{ns}/virtualmachineclones/{name}")
    Call<VirtualMachineClone> getVirtualMachineClone(@Path("ns") String namespace,
        @Path("name") String cloneName);

    /**
     * Posts to the collection path, so the new clone's name comes from the request body's
     * metadata.
     */
    @POST("apis/clone.kubevirt.io/v1beta1/namespaces/{ns}/virtualmachineclones")
    Call<VirtualMachineClone> createVirtualMachineClone(@Path("ns") String namespace,
        @Body VirtualMachineClone cloneRequest);

    /**
     * Posts to the collection path as with clones, so the snapshot name comes from the request
     * body.
     */
    @POST("apis/snapshot.kubevirt.io/v1beta1/namespaces/{ns}/virtualmachinesnapshots")
    Call<VirtualMachineSnapshot> createVirtualMachineSnapshot(@Path("ns") String namespace,
        @Body VirtualMachineSnapshot snapshotRequest);

    /**
     * Returns every snapshot in the namespace; there is no selector parameter.
     */
    @GET("apis/snapshot.kubevirt.io/v1beta1/namespaces/{ns}/virtualmachinesnapshots")
    Call<VirtualMachineSnapshotList> getVirtualMachineSnapshots(@Path("ns") String namespace);

    /**
     * Reads one snapshot by name, which lets its status be checked after creation.
     */
    @GET("apis/snapshot.kubevirt.io/v1beta1/namespaces/{ns}/virtualmachinesnapshots/{name}")
    Call<VirtualMachineSnapshot> getVirtualMachineSnapshot(@Path("ns") String namespace,
        @Path("name") String name);

    /**
     * Returns the raw ResponseBody, as the VM delete does.
     */
    @DELETE("apis/snapshot.kubevirt.io/v1beta1/namespaces/{ns}/virtualmachinesnapshots/{name}")
    Call<ResponseBody> deleteVirtualMachineSnapshot(@Path("ns") String namespace,
        @Path("name") String name);

    /**
     * Creates a restore object in the namespace; which snapshot and VM it uses comes from the
     * request body.
     */
    @POST("apis/snapshot.kubevirt.io/v1beta1/namespaces/{ns}/virtualmachinerestores")
    Call<VirtualMachineRestore> createVirtualMachineRestore(@Path("ns") String namespace,
        @Body VirtualMachineRestore restoreRequest);

    /**
     * Reads a restore by name so its status can be checked after createVirtualMachineRestore.
     */
    @GET("apis/snapshot.kubevirt.io/v1beta1/namespaces/{ns}/virtualmachinerestores/{name}")
    Call<VirtualMachineRestore> getVirtualMachineRestore(@Path("ns") String namespace,
        @Path("name") String name);
}
