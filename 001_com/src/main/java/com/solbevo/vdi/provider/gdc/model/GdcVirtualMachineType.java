package com.solbevo.vdi.provider.gdc.model;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Getter;
import lombok.Setter;

/**
 * GDC VirtualMachineType resource model used for compute profile discovery.
 * A virtual machine type defines a blueprint for resource allocation.
 *
 */
public class GdcVirtualMachineType implements KubernetesObject {

    @Getter
    @Setter
    private String apiVersion;

    @Getter
    @Setter
    private String kind;

    @Getter
    @Setter
    private V1ObjectMeta metadata;

    @Getter
    @Setter
    private GdcVirtualMachineTypeSpec spec;

    @Getter
    @Setter
    private GdcVirtualMachineTypeStatus status;

    /**
     * Determines whether this machine type is supported in the current cluster.
     *
     * @return {@code true} when status.supported is explicitly set to {@code true}
     */
    public boolean isSupported() {
        // A missing status or a null supported flag counts as unsupported, so listComputeProfiles
        // hides any type whose status has not been reported.
        return status != null && Boolean.TRUE.equals(status.getSupported());
    }
}
