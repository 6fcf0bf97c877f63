package com.solbevo.vdi.provider.gdc.service;

import com.solbevo.vdi.provider.gdc.exception.GdcException;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineType;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineTypeList;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.generic.GenericKubernetesApi;

/** Provides virtual machine type operations for the GDC Kubernetes API. */
public class GdcVirtualMachineTypeService {

    private static final String PLURAL = "virtualmachinetypes";
    /**
     * VM types live in this fixed namespace rather than a caller's project namespace, so the list
     * method takes no namespace argument.
     */
    private static final String NAMESPACE = "vm-system";

    private final GenericKubernetesApi<GdcVirtualMachineType, GdcVirtualMachineTypeList> virtualMachineTypeApi;

    /** Creates a new VM type service backed by the given Kubernetes client. */
    public GdcVirtualMachineTypeService(ApiClient k8sClient) {
        this.virtualMachineTypeApi = new GenericKubernetesApi<>(
                GdcVirtualMachineType.class, GdcVirtualMachineTypeList.class, "virtualmachine.gdc.goog", "v1", PLURAL, k8sClient);
    }

    /** Lists all available virtual machine types in the {@code vm-system} namespace. */
    public GdcVirtualMachineTypeList listVirtualMachineTypes() throws GdcException {
        // A server rejection throws GdcException with its HTTP code; an empty list only means the
        // namespace holds no types.
        return GdcKubernetesResponseUtil.unwrap(virtualMachineTypeApi.list(NAMESPACE));
    }
}
