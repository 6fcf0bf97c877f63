package com.solbevo.vdi.provider.gdc.util;

import com.solbevo.vdi.provider.api.enums.VmPowerState;
import com.solbevo.vdi.provider.api.model.ObjectValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.response.ComputeProfileInfo;
import com.solbevo.vdi.provider.api.model.response.GoldenImageInfo;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.api.model.response.WorkloadContainerInfo;
import com.solbevo.vdi.provider.api.query.Page;
import com.solbevo.vdi.provider.api.query.ResourceQuery;
import com.solbevo.vdi.provider.gdc.model.GdcProject;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachine;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImage;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineImageSpec;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineNetworkInterface;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineType;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineTypeSpec;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import java.util.List;

/**
 * Private utility for composing GDC discovery responses.
 */
public final class GdcDiscoveryHelper {

    /** Default discovery page size. */
    private static final int DEFAULT_PAGE_SIZE = 1000;

    private GdcDiscoveryHelper() {
    }

    /**
     * Returns null instead of throwing when metadata is absent, so every projection below may set
     * a null id and name.
     */
    private static String metadataName(KubernetesObject source) {
        V1ObjectMeta metadata = source.getMetadata();
        return metadata != null ? metadata.getName() : null;
    }

    /**
     * Paginates a full result list in memory according to the request page boundaries.
     *
     * @param allItems Complete result list from GDC; must not be {@code null}.
     * @param query    Page request with {@code pageNumber} and {@code pageSize}; may be {@code null}.
     * @param <T>      Response element type.
     * @return Page containing the requested slice and the total count; never {@code null}.
     */
    public static <T> Page<T> paginate(List<T> allItems, ResourceQuery query) {
        // With no query or no page request, the defaults are page 0 and 1000 items. A negative
        // page number is clamped to 0, and a zero or negative size falls back to the default.
        int pageNumber = 0;
        int pageSize = DEFAULT_PAGE_SIZE;
        if (query != null && query.getPageRequest() != null) {
            pageNumber = Math.max(query.getPageRequest().getPageNumber(), 0);
            int requestedPageSize = query.getPageRequest().getPageSize();
            if (requestedPageSize > 0) {
                pageSize = requestedPageSize;
            }
        }

        int total = allItems.size();
        // Both bounds are clamped to the total, so a page past the end gives an empty slice
        // instead of an IndexOutOfBoundsException. For example, 25 items at page 3, size 10, gives
        // from = min(30, 25) = 25 and to = 25, which is empty.
        int from = Math.min(pageNumber * pageSize, total);
        int to = Math.min(from + pageSize, total);
        // copyOf detaches the result from the subList view of the caller's list. It throws
        // NullPointerException if any element in the slice is null.
        List<T> items = List.copyOf(allItems.subList(from, to));

        // The effective page number and size are reported, and these can differ from the request
        // after clamping or defaulting.
        return Page.<T>builder()
                .items(items)
                .totalElements(total)
                .pageNumber(pageNumber)
                .pageSize(pageSize)
                .build();
    }

    /**
     * Projects a GDC namespace into a {@link WorkloadContainerInfo}.
     *
     * @param source GDC project/namespace; must not be {@code null}.
     * @return Mapped project info.
     */
    public static WorkloadContainerInfo toProjectInfo(GdcProject source) {
        WorkloadContainerInfo info = new WorkloadContainerInfo();
        String name = metadataName(source);
        // The namespace name is used as both the id and the display name.
        info.setId(name);
        info.setName(name);
        return info;
    }

    /**
     * Projects a GDC compute profile into a {@link ComputeProfileInfo}.
     *
     * @param source GDC machine type; must not be {@code null}.
     * @return Mapped compute profile info.
     */
    public static ComputeProfileInfo toVirtualMachineTypeInfo(GdcVirtualMachineType source) {
        ComputeProfileInfo info = new ComputeProfileInfo();
        String name = metadataName(source);
        info.setId(name);
        info.setName(name);

        GdcVirtualMachineTypeSpec spec = source.getSpec();
        // When spec is null, both keys are still present with null values rather than omitted.
        info.setAdditionalData(new ObjectValue("additional_data", List.of(
                new PrimitiveValue("cpu", spec != null ? spec.getVcpus() : null),
                new PrimitiveValue("memory", spec != null ? spec.getMemory() : null))));
        return info;
    }

    /**
     * Projects a GDC image into a {@link GoldenImageInfo}.
     *
     * @param source GDC image; must not be {@code null}.
     * @return Mapped golden image info.
     */
    public static GoldenImageInfo toVirtualMachineImageInfo(GdcVirtualMachineImage source) {
        GoldenImageInfo info = new GoldenImageInfo();
        String name = metadataName(source);
        info.setId(name);
        info.setName(name);

        GdcVirtualMachineImageSpec spec = source.getSpec();
        // osType is null when either the spec or its operating system is missing.
        info.setAdditionalData(new ObjectValue("additional_data", List.of(
                new PrimitiveValue("osType", spec != null && spec.getOperatingSystem() != null
                        ? spec.getOperatingSystem().getName() : null))));
        return info;
    }

    /**
     * Projects a GDC VM into a {@link VmInfo}.
     *
     * @param source GDC VM; must not be {@code null}.
     * @return Mapped VM info.
     */
    public static VmInfo toVirtualMachineInfo(GdcVirtualMachine source) {
        VmInfo info = new VmInfo();
        String name = metadataName(source);
        info.setId(name);
        info.setName(name);
        // The metadata name serves as id, display name and computer name alike.
        info.setComputerName(name);

        // Power state is left unset, not UNKNOWN, when status or state is missing. This check also
        // keeps a null state out of the switch below, which would throw.
        if (source.getStatus() != null && source.getStatus().getState() != null) {
            info.setPowerState(toEffectivePowerState(source));
        }

        // Networks are left unset unless every link of status.network.interfaces is present.
        if (source.getStatus() != null && source.getStatus().getNetwork() != null
                && source.getStatus().getNetwork().getInterfaces() != null) {
            info.setNetworks(source.getStatus().getNetwork().getInterfaces().stream()
                    .map(GdcDiscoveryHelper::toVmNetwork)
                    .toList());
        }

        // Attributes are always set, even when status is missing.
        VmInfo.VmAttributes attributes = new VmInfo.VmAttributes();
        attributes.setVTpmEnabled(source.isVtpmEnabled());
        attributes.setTags(source.getUserLabelTags());
        info.setVmAttributes(attributes);
        return info;
    }

    /**
     * The interface name is used as both the network id and name.
     */
    static VmInfo.Network toVmNetwork(GdcVirtualMachineNetworkInterface source) {
        VmInfo.Network network = new VmInfo.Network();
        network.setId(source.getName());
        network.setName(source.getName());
        network.setMac(source.getMacAddress());
        return network;
    }

    private static VmPowerState toEffectivePowerState(GdcVirtualMachine vm) {
        // When this returns true, STOPPED is reported regardless of the state string GDC reports.
        if (vm.hasSelfShutdownAfterRunning()) {
            return VmPowerState.STOPPED;
        }
        return toVmPowerState(vm.getStatus().getState());
    }

    private static VmPowerState toVmPowerState(String state) {
        // The match is exact and case-sensitive. Only the four power states map directly.
        // ErrorConfiguration, ErrorUnschedulable, DiskError and any unrecognized string become
        // UNKNOWN.
        return switch (state) {
            case GdcConstants.VM_STATE_STARTING -> VmPowerState.STARTING;
            case GdcConstants.VM_STATE_STOPPING -> VmPowerState.STOPPING;
            case GdcConstants.VM_STATE_RUNNING -> VmPowerState.RUNNING;
            case GdcConstants.VM_STATE_STOPPED -> VmPowerState.STOPPED;
            default -> VmPowerState.UNKNOWN;
        };
    }
}
