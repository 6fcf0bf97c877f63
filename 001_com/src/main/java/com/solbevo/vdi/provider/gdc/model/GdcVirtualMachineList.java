/*
 * Holds a page of GdcVirtualMachine resources as a Kubernetes list object, with Lombok generating
 * getters and setters for all four fields.
 */
package com.solbevo.vdi.provider.gdc.model;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Kubernetes list wrapper for {@link GdcVirtualMachine} resources.
 *
 */
public class GdcVirtualMachineList implements KubernetesListObject {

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
     * Stays null until set; no empty-list default is given here.
     */
    @Getter
    @Setter
    private List<GdcVirtualMachine> items;
}
