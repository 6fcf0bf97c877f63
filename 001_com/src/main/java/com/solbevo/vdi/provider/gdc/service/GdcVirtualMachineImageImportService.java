package com.solbevo.vdi.provider.gdc.service;

import com.solbevo.vdi.provider.gdc.exception.GdcException;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImageImport;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImageImportList;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.generic.GenericKubernetesApi;
import io.kubernetes.client.util.generic.options.CreateOptions;

/** Provides virtual machine image import operations for the GDC Kubernetes API. */
public class GdcVirtualMachineImageImportService {

    private static final String PLURAL = "virtualmachineimageimports";

    private final GenericKubernetesApi<GdcVirtualMachineImageImport, GdcVirtualMachineImageImportList> imageImportApi;

    /** Creates a new image import service backed by the given Kubernetes client. */
    public GdcVirtualMachineImageImportService(ApiClient k8sClient) {
        this.imageImportApi = new GenericKubernetesApi<>(
                GdcVirtualMachineImageImport.class,
                GdcVirtualMachineImageImportList.class,
                "virtualmachine.gdc.goog",
                "v1",
                PLURAL,
                k8sClient
        );
    }

    /** Creates a virtual machine image import in the given namespace. */
    public GdcVirtualMachineImageImport createImageImport(String namespace, GdcVirtualMachineImageImport imageImport) throws GdcException {
        // Unlike the disk and VM services, there is no conflict handling here, so an existing name
        // surfaces as a GdcException carrying the server's code.
        return GdcKubernetesResponseUtil.unwrap(imageImportApi.create(namespace, imageImport, new CreateOptions()));
    }

    /** Retrieves a virtual machine image import by namespace and name. */
    public GdcVirtualMachineImageImport getImageImport(String namespace, String name) throws GdcException {
        // Returns the server's current copy; nothing here waits for the import or inspects its
        // status.
        return GdcKubernetesResponseUtil.unwrap(imageImportApi.get(namespace, name));
    }
}
