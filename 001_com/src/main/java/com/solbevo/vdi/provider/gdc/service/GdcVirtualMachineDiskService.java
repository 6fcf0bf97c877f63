package com.solbevo.vdi.provider.gdc.service;

import com.solbevo.vdi.provider.gdc.exception.GdcException;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineDisk;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineDiskList;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.generic.GenericKubernetesApi;
import io.kubernetes.client.util.generic.options.CreateOptions;
import io.kubernetes.client.util.generic.options.DeleteOptions;

/** Provides namespace-scoped virtual machine disk operations for the GDC Kubernetes API. */
public class GdcVirtualMachineDiskService {

    /**
     * Package-visible, unlike the other services' plurals, so other classes in this package can
     * refer to this resource name.
     */
    static final String PLURAL = "virtualmachinedisks";

    private final GenericKubernetesApi<GdcVirtualMachineDisk, GdcVirtualMachineDiskList> diskApi;

    /** Creates a new virtual machine disk service backed by the given Kubernetes client. */
    public GdcVirtualMachineDiskService(ApiClient k8sClient) {
        this.diskApi = new GenericKubernetesApi<>(
                GdcVirtualMachineDisk.class, GdcVirtualMachineDiskList.class, "virtualmachine.gdc.goog", "v1", PLURAL, k8sClient);
    }

    /**
     * Creates a virtual machine disk, or confirms it already exists if managed by this provider.
     * Returns {@code true} if created, {@code false} if it already existed.
     *
     * @throws GdcException if the disk already exists and is not managed by this provider
     */
    public boolean createVirtualMachineDiskIfAbsent(String namespace, GdcVirtualMachineDisk disk) throws GdcException {
        // The name is read before creating because the conflict lookup needs it; a disk without
        // metadata throws NullPointerException here.
        var name = disk.getMetadata().getName();
        var created = GdcKubernetesResponseUtil.createdOrExisted(diskApi.create(namespace, disk, new CreateOptions()));
        if (!created) {
            // On conflict, fetch the existing disk to check the managed-by label; a same-named
            // unlabelled disk is reported as 409 and is never adopted.
            var existing = getVirtualMachineDisk(namespace, name);
            if (!GdcKubernetesResponseUtil.isManagedBySolbevo(existing.getMetadata())) {
                throw new GdcException("VirtualMachineDisk '" + name + "' already exists and is not managed by this provider", 409);
            }
        }
        // false means an existing managed disk is reused as-is; its spec is not compared with the
        // requested one.
        return created;
    }

    /** Retrieves a virtual machine disk by namespace and name. */
    public GdcVirtualMachineDisk getVirtualMachineDisk(String namespace, String name) throws GdcException {
        return GdcKubernetesResponseUtil.unwrap(diskApi.get(namespace, name));
    }

    /** Deletes a virtual machine disk by namespace and name. */
    public void deleteVirtualMachineDisk(String namespace, String name) throws GdcException {
        GdcKubernetesResponseUtil.unwrap(diskApi.delete(namespace, name, new DeleteOptions()));
    }
}
