/*
 * Holds a page of GdcVirtualMachineType resources as a Kubernetes list object, with Lombok
 * generating getters and setters for all four fields.
 */
package com.solbevo.vdi.provider.gdc.model;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Kubernetes list wrapper for {@link GdcVirtualMachineType} resources.
 *
 */
public class GdcVirtualMachineTypeList implements KubernetesListObject {

    @Getter
    @Setter
    private String apiVersion;

    @Getter
    @Setter
    private String kind;

    @Getter
    @Setter
    private V1ListMeta metadata;

    /**
     * Includes unsupported types as well; listComputeProfiles drops those by calling isSupported
     * on each item.
     */
    @Getter
    @Setter
    private List<GdcVirtualMachineType> items;
}
