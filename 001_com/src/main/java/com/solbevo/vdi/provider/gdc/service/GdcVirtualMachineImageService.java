package com.solbevo.vdi.provider.gdc.service;

import com.solbevo.vdi.provider.gdc.exception.GdcException;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImage;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImageList;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.generic.GenericKubernetesApi;
import io.kubernetes.client.util.generic.options.DeleteOptions;

/** Provides virtual machine image operations for the GDC Kubernetes API. */
public class GdcVirtualMachineImageService {

    private static final String PLURAL = "virtualmachineimages";

    private final GenericKubernetesApi<GdcVirtualMachineImage, GdcVirtualMachineImageList> virtualMachineImageApi;

    /** Creates a new image service backed by the given Kubernetes client. */
    public GdcVirtualMachineImageService(ApiClient k8sClient) {
        this.virtualMachineImageApi = new GenericKubernetesApi<>(
                GdcVirtualMachineImage.class,
                GdcVirtualMachineImageList.class,
                "virtualmachine.gdc.goog",
                "v1",
                PLURAL,
                k8sClient
        );
    }

    /** Lists virtual machine images in the given namespace. */
    public GdcVirtualMachineImageList listVirtualMachineImages(String namespace) throws GdcException {
        // Images are namespaced, so only the given namespace is listed, not the whole cluster.
        return GdcKubernetesResponseUtil.unwrap(virtualMachineImageApi.list(namespace));
    }

    /** Retrieves a virtual machine image by namespace and name. */
    public GdcVirtualMachineImage getVirtualMachineImage(String namespace, String name) throws GdcException {
        // A missing image throws GdcException carrying the server's HTTP code rather than
        // returning null.
        return GdcKubernetesResponseUtil.unwrap(virtualMachineImageApi.get(namespace, name));
    }

    /** Deletes a virtual machine image by namespace and name. */
    public void deleteVirtualMachineImage(String namespace, String name) throws GdcException {
        GdcKubernetesResponseUtil.unwrap(virtualMachineImageApi.delete(namespace, name, new DeleteOptions()));
    }
}
