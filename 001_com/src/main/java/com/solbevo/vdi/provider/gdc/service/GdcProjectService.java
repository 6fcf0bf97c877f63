package com.solbevo.vdi.provider.gdc.service;

import com.solbevo.vdi.provider.gdc.exception.GdcException;
import com.solbevo.vdi.provider.gdc.model.GdcProject;
import com.solbevo.vdi.provider.gdc.model.GdcProjectList;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.generic.GenericKubernetesApi;

/** Provides cluster-scoped project operations for the GDC Kubernetes API. */
public class GdcProjectService {

    private static final String GROUP = "resourcemanagerview.gdc.goog";
    private static final String VERSION = "v1";
    /**
     * The group and plural must match the server's resource path exactly. The list call passes no
     * namespace, so the request is cluster-wide.
     */
    private static final String PLURAL = "projectviews";

    private final GenericKubernetesApi<GdcProject, GdcProjectList> projectApi;

    /** Creates a new project service backed by the given Kubernetes client. */
    public GdcProjectService(ApiClient k8sClient) {
        this.projectApi = new GenericKubernetesApi<>(
                GdcProject.class, GdcProjectList.class, GROUP, VERSION, PLURAL, k8sClient);
    }

    /** Lists all projects. */
    public GdcProjectList listProjects() throws GdcException {
        // A rejected request throws GdcException instead of returning an empty list.
        return GdcKubernetesResponseUtil.unwrap(projectApi.list());
    }
}
